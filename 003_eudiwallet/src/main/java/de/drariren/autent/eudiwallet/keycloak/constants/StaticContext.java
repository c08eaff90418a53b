/*
 * Fills, at startup, process-wide static lists of credential formats and signature algorithms,
 * then serves them through static getters. initializeStaticContext must run before any getter is
 * used, since every collection starts empty; it records formats from the credential builder
 * factories first, then opens a session to sort the algorithms of all signature providers. Nothing
 * clears the collections, so a second call appends every list entry again, while the sets keep one
 * copy.
 */
package de.drariren.autent.eudiwallet.keycloak.constants;

import de.drariren.autent.eudiwallet.keycloak.endpoints.discovery.WalletOid4VcIssuerWellKnownEndpoint;
import de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder.OpenId4VciCredentialBuilderProvider;
import de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder.OpenId4VciCredentialBuilderProviderFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

@UtilityClass
@Slf4j
public class StaticContext
{

  public static String getIssuer(KeycloakSession keycloakSession)
  {
    return WalletOid4VcIssuerWellKnownEndpoint.getIssuer(keycloakSession.getContext());
  }

  private static final List<String> SUPPORTED_VC_FORMATS = new ArrayList<>();

  private static final Set<String> VC_PROTOCOL_MAPPERS = new HashSet<>();

  /**
   * Immutable; UtilityMethods only tests membership, so the order does not change which key is
   * chosen.
   */
  private static final List<String> PREFERRED_SIGNATURE_ALGORITHMS = List.of("ES256",
    "ES384",
    "ES512",
    "Ed25519",
    "Ed448",
    "EdDSA");

  /**
   * All signature algorithms supported by the keycloak version
   */
  private static final List<String> ALL_SUPPORTED_SIGNATURE_ALGORITHMS = new ArrayList<>();

  /**
   * The algorithms supported for credential issuance
   */
  private static final List<String> ISSUANCE_SUPPORTED_SIG_ALGORITHMS = new ArrayList<>();

  /**
   * The algorithms supported for data presentation
   */
  private static final List<String> PRESENTATION_SUPPORTED_SIG_ALGORITHMS = new ArrayList<>();

  /**
   * The algorithms supported for proof type
   */
  private static final List<String> PROOF_TYPE_SIG_ALGORITHMS = new ArrayList<>();

  /**
   * The credential formats usable for issuance
   */
  private static final Set<String> ISSUANCE_FORMATS = new HashSet<>();

  /**
   * Formats need only the factory; the algorithm step needs a session, which try-with-resources
   * closes once the lists are filled.
   */
  public static void initializeStaticContext(KeycloakSessionFactory keycloakSessionFactory)
  {
    initializeSupportedVcFormats(keycloakSessionFactory);
    try (KeycloakSession keycloakSession = keycloakSessionFactory.create())
    {
      initializeSupportedSignatureAlgorithms(keycloakSession);
    }
  }

  private static void initializeSupportedVcFormats(KeycloakSessionFactory keycloakSessionFactory)
  {
    ISSUANCE_FORMATS.add(Constants.CredentialFormats.SEED_CREDENTIAL_FORMAT);
    keycloakSessionFactory.getProviderFactoriesStream(OpenId4VciCredentialBuilderProvider.class)
      .forEach(providerFactory ->
      {
        // Each factory registered for OpenId4VciCredentialBuilderProvider must be of this type;
        // any other fails the cast outside any catch and stops initialization.
        var credentialBuilderProviderFactory = (OpenId4VciCredentialBuilderProviderFactory)providerFactory;
        SUPPORTED_VC_FORMATS.add(credentialBuilderProviderFactory.getId());
        if (credentialBuilderProviderFactory.isIssuanceFormat())
        {
          ISSUANCE_FORMATS.add(credentialBuilderProviderFactory.getId());
        }
      });
  }

  private static void initializeSupportedSignatureAlgorithms(KeycloakSession keycloakSession)
  {
    keycloakSession.getAllProviders(SignatureProvider.class)
      .forEach(signatureProvider ->
      {
        try
        {
          // getDeclaredField looks only at the provider's own class, not its superclasses, so a
          // provider without its own algorithm field, or with a non-String one, ends in the catch
          // and is skipped.
          final Field algorithmField = signatureProvider.getClass().getDeclaredField("algorithm");
          algorithmField.setAccessible(true);
          final String algorithm = (String)algorithmField.get(signatureProvider);
          ALL_SUPPORTED_SIGNATURE_ALGORITHMS.add(algorithm);
          // Sorted by prefix: ES256 or RS256 go to both the issuance and proof lists, HS256 only
          // to the presentation list, and any other name such as PS256 stays only in the full
          // list.
          if (StringUtils.startsWith(algorithm, "RS") || StringUtils.startsWith(algorithm, "ES"))
          {
            ISSUANCE_SUPPORTED_SIG_ALGORITHMS.add(algorithm);
            PROOF_TYPE_SIG_ALGORITHMS.add(algorithm);
          }
          else if (StringUtils.startsWith(algorithm, "HS"))
          {
            PRESENTATION_SUPPORTED_SIG_ALGORITHMS.add(algorithm);
          }
        }
        catch (Exception ex)
        {
          log.trace("Failed to find signature-algorithm in class '{}'. Original error: {}",
            signatureProvider.getClass().getName(),
            ex.getMessage());
        }
      });
  }

  /**
   * Returns the set itself rather than a view, so a caller's changes are seen by all others;
   * getIssuanceFormats does the same.
   */
  @SuppressWarnings("java:S4174")
  public static Set<String> getVcProtocolMappers()
  {
    return VC_PROTOCOL_MAPPERS;
  }

  /**
   * Keeps the current realm's keys whose algorithm passed the RS/ES test at startup; the stream is
   * empty if initialization has not run.
   */
  public static Stream<KeyWrapper> getIssuanceSupportedSignatureKeysOfRealm(KeycloakSession keycloakSession)
  {
    return keycloakSession.keys()
      .getKeysStream(keycloakSession.getContext().getRealm())
      .filter(keyWrapper -> ISSUANCE_SUPPORTED_SIG_ALGORITHMS.contains(keyWrapper.getAlgorithm()))
      .distinct();
  }

  public static Set<String> getIssuanceFormats()
  {
    return ISSUANCE_FORMATS;
  }

  public List<String> getPreferredSignatureAlgorithms()
  {
    return PREFERRED_SIGNATURE_ALGORITHMS;
  }

  /**
   * The list getters return read-only views that still show entries added later.
   */
  public static List<String> getProofTypeSignatureAlgorithms()
  {
    return Collections.unmodifiableList(PROOF_TYPE_SIG_ALGORITHMS);
  }

  public static List<String> getPresentationSupportedSigAlgorithms()
  {
    return Collections.unmodifiableList(PRESENTATION_SUPPORTED_SIG_ALGORITHMS);
  }

  public static List<String> getAllSupportedSignatureAlgorithms()
  {
    return Collections.unmodifiableList(ALL_SUPPORTED_SIGNATURE_ALGORITHMS);
  }

  public static List<String> getSupportedVcFormats()
  {
    return Collections.unmodifiableList(SUPPORTED_VC_FORMATS);
  }

}
