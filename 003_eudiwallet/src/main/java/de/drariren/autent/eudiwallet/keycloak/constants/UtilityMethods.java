/*
 * Shared helpers: lenient date parsing, choosing a realm signing key and the algorithms offered
 * for a client scope, YAML-to-object mapping, and small name and key builders. The key helpers
 * read the realm from the session's current context and rely on StaticContext, whose algorithm
 * lists must already be filled, or their fallbacks find nothing. @UtilityClass makes every method
 * static, including those declared without the keyword.
 */
package de.drariren.autent.eudiwallet.keycloak.constants;

import de.drariren.autent.eudiwallet.keycloak.constants.Constants.ClientScopeAttributes;

import jakarta.persistence.EntityManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.jose.jwk.JWK;
import org.keycloak.jose.jwk.JWKParser;
import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.util.JsonSerialization;
import org.yaml.snakeyaml.Yaml;

@UtilityClass
@Slf4j
public class UtilityMethods
{

  /**
   * Returns the first reading that succeeds: epoch milliseconds, ISO instant, ISO local date, then
   * the forms of tryToParseToLocalDate. Because the number comes first, any all-digit input, even
   * yyyymmdd, becomes epoch milliseconds, so the last step is reached only by input with dashes
   * such as yyyy-mm. Null fails every step and gives an empty result.
   */
  public static Optional<Instant> parseDateTime(String value)
  {
    // epoch milliseconds
    try
    {
      return Optional.of(Instant.ofEpochMilli(Long.parseLong(value)));
    }
    catch (Exception ex)
    {
      log.trace(ex.getMessage(), ex);
      // then we try to parse it as an instant with a timezone
      try
      {
        return Optional.of(Instant.parse(value));
      }
      catch (Exception ex1)
      {
        log.trace(ex1.getMessage(), ex1);
        // A date becomes the start of its day in the JVM default zone, so hosts in different zones
        // get different instants.
        try
        {
          // next we try to parse it as a local date
          return Optional.of(LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        catch (Exception ex2)
        {
          log.trace(ex2.getMessage(), ex2);
          try
          {
            // LocalDate.parse may still throw here, for example on letters of an accepted length;
            // the catch turns that into an empty result.
            return tryToParseToLocalDate(value).map(localDateValue -> {
              return LocalDate.parse(localDateValue)
                .atStartOfDay(ZoneId.systemDefault()).toInstant();
            });
          }
          catch (Exception ex3)
          {
            log.trace(ex3.getMessage(), ex3);
            return Optional.empty();
          }
        }
      }
    }
  }

  /**
   * Removes all dashes and accepts only lengths 4, 6 and 8; digits are not checked. A 6-character
   * yyyymm gets -01 appended and a dash at index 4, giving yyyy-mm-01, and a 4-character yyyy
   * becomes yyyy-01-01.
   */
  private static Optional<String> tryToParseToLocalDate(String value)
  {
    // value may only be yyyy-mm ... yyyy-mm-dd ... yyyy ...yyyymmdd..
    // yyyymm...yyyy
    var newValue = value.replaceAll("-", "");
    if (newValue.length() != 4 && newValue.length() != 6 && newValue.length() != 8)
    {
      return Optional.empty();
    }
    if (newValue.length() == 8)
    {
      // nothing to add
      newValue = new StringBuilder(newValue).insert(4, "-").insert(6, "-").toString();
    }
    else if (newValue.length() == 6)
    {
      // add day
      newValue += "-01";
      newValue = new StringBuilder(newValue).insert(4, "-").toString();
    }
    else
    {
      // add day-month
      newValue += "-01-01";
    }
    return Optional.of(newValue);
  }

  public static KeyWrapper getPidProviderSigningKey(KeycloakSession keycloakSession,
    ClientScopeModel clientScopeModel)
  {
    return getPidProviderSigningKey(keycloakSession, clientScopeModel, null);
  }

  public static KeyWrapper getPidProviderSigningKey(KeycloakSession keycloakSession,
    ClientScopeModel clientScopeModel,
    String clientSelectedSignatureAlgorithm)
  {
    // The scope's attribute wins; the client's choice is used only when the scope is null or lacks
    // the attribute, since map turns a null attribute into empty.
    final var signatureAlgorithm = Optional.ofNullable(clientScopeModel)
      .map(scope -> scope.getAttribute(ClientScopeAttributes.SIGNATURE_ALGORITHM))
      .orElse(clientSelectedSignatureAlgorithm);
    final RealmModel realm = keycloakSession.getContext().getRealm();
    final List<KeyWrapper> nonPreferredSignatureKeys = new ArrayList<>();
    // This first match takes any realm key with exactly that algorithm, with no issuance filter;
    // with no algorithm at all it matches only a key whose algorithm is null.
    return keycloakSession.keys()
      .getKeysStream(realm)
      // try to find a key that uses the signature algorithm that was defined
      // by the scope
      .filter(keyWrapper -> StringUtils.equals(signatureAlgorithm, keyWrapper.getAlgorithm()))
      .findAny()
      .orElseGet(() -> StaticContext.getIssuanceSupportedSignatureKeysOfRealm(keycloakSession)
        .filter(key -> {
          // A preferred key is returned while non-preferred ones are recorded as the filter passes
          // them; the list is read only when no key was preferred, so the stream saw every key.
          // Example: keys RS256 then ES256 give ES256, RS256 alone gives RS256, no issuance key
          // throws.
          boolean isPreferred = StaticContext.getPreferredSignatureAlgorithms().contains(key.getAlgorithm());
          if (!isPreferred)
          {
            nonPreferredSignatureKeys.add(key);
          }
          return isPreferred;
        })
        .findAny()
        .orElseGet(() -> {
          if (nonPreferredSignatureKeys.isEmpty())
          {
            throw new IllegalStateException(
              String.format("Could not find signature key for VerifiableCredential type '%s'",
                clientScopeModel == null ? null : clientScopeModel.getName()));
          }
          return nonPreferredSignatureKeys.getFirst();
        }));
  }

  public static List<String> getClientScopeSupportedSignatureAlgorithms(KeycloakSession keycloakSession,
    ClientScopeModel clientScope)
  {
    final RealmModel realm = keycloakSession.getContext().getRealm();
    // clientScope must not be null, since its attribute is read directly.
    final var signatureAlgorithm = clientScope.getAttribute(ClientScopeAttributes.SIGNATURE_ALGORITHM);
    // With no algorithm set, every realm key's algorithm that passed the issuance filter is listed
    // once per key, so two ES256 keys give ES256 twice.
    if (StringUtils.isBlank(signatureAlgorithm))
    {
      // the user has not specified an algorithm. List all signature algorithms
      // of the realm and filter out those that cannot be used in the context of
      // VC issuance
      List<String> realmSupportedSignatureAlgorithms = StaticContext.getIssuanceSupportedSignatureKeysOfRealm(keycloakSession)
        .map(KeyWrapper::getAlgorithm)
        .toList();
      return keycloakSession.keys()
        .getKeysStream(realm)
        .map(KeyWrapper::getAlgorithm)
        .filter(realmSupportedSignatureAlgorithms::contains)
        .toList();
    }
    else
    {
      // first try to get only the signature algorithm that the user has defined
      // in this scope
      final var algorithms = keycloakSession.keys()
        .getKeysStream(realm)
        .map(KeyWrapper::getAlgorithm)
        .filter(algorithm -> StringUtils.equals(signatureAlgorithm, algorithm))
        .distinct()
        .toList();
      // A configured algorithm that matches a realm key gives a single entry thanks to distinct;
      // otherwise the result is the same list as the unset case.
      if (!algorithms.isEmpty())
      {
        return algorithms;
      }
      // no signing key found with this signature algorithm. return all
      // signature algorithms that can be used in the context of VC issuance
      List<String> realmSupportedSignatureAlgorithms = StaticContext.getIssuanceSupportedSignatureKeysOfRealm(keycloakSession)
        .map(KeyWrapper::getAlgorithm)
        .toList();
      return keycloakSession.keys()
        .getKeysStream(realm)
        .map(KeyWrapper::getAlgorithm)
        .filter(realmSupportedSignatureAlgorithms::contains)
        .toList();
    }
  }

  public static KeyWrapper getPidProviderSigningKeyByKid(KeycloakSession keycloakSession, String kid)
  {
    final RealmModel realm = keycloakSession.getContext().getRealm();
    // Matches on kid alone, whatever the algorithm; a null kid matches a key whose kid is null,
    // and no match throws IllegalStateException.
    return keycloakSession.keys()
      .getKeysStream(realm)
      // find the key with the given kid
      .filter(keyWrapper -> StringUtils.equals(kid, keyWrapper.getKid()))
      .findAny()
      .orElseThrow(() -> new IllegalStateException(
        String.format("Could not find signature key for kid type '%s'", kid)));
  }

  @SuppressWarnings({"java:S3740", "unchecked"})
  public static <T> T yamlToObject(String yamlDocument, Class<T> clazz)
  {
    // Blank input still gives an instance, converted by Jackson from an empty map.
    if (StringUtils.isBlank(yamlDocument))
    {
      return JsonSerialization.mapper.convertValue(Collections.emptyMap(), clazz);
    }
    final Yaml yaml = new Yaml();
    // Read as UTF-8; a top-level YAML list or scalar fails the assignment to Map.
    final Map<String, Object> yamlMap = yaml.load(new ByteArrayInputStream(yamlDocument.getBytes(StandardCharsets.UTF_8)));
    return JsonSerialization.mapper.convertValue(yamlMap, clazz);
  }

  public String toCredentialConfigurationId(String credentialName, String format)
  {
    // Every character other than a letter, digit or underscore becomes an underscore, and
    // Locale.ROOT keeps upper-casing independent of the default locale; the name is kept as given.
    // Example: name with vc+sd-jwt gives name_VC_SD_JWT.
    final String nameExtension = format.replaceAll("\\W", "_").toUpperCase(Locale.ROOT);
    return String.format("%s_%s", credentialName, nameExtension);
  }

  public PublicKey getPublicKeyFromJwk(JWK publicKeyJwk)
  {
    return JWKParser.create(publicKeyJwk).toPublicKey();
  }

  public EntityManager getEntityManager(KeycloakSession keycloakSession)
  {
    return keycloakSession.getProvider(JpaConnectionProvider.class).getEntityManager();
  }

  public static String getVctOverride(String format)
  {
    // One client scope attribute key per format, under the vc. prefix: jwt_vc_json gives
    // vc.vct.override.jwt_vc_json.
    return "vc.vct.override." + format;
  }

}
