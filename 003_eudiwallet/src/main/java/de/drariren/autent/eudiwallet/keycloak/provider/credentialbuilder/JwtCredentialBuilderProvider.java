/*
 * Builds and reads back the two JWT credential formats; the format string from the factory decides
 * the behaviour. buildCredential collects subject claims through the scope's wallet mappers, adds
 * issuer, issue time, a random id and an optional expiry, then nests the claims under "vc" or puts
 * them flat in the body. parseCredential reverses this. It verifies the token, rejects the other
 * format, finds the scope by type and format, and runs the same mappers backwards into a transient
 * user.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder;

import de.drariren.autent.eudiwallet.keycloak.constants.StaticContext;
import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;
import de.drariren.autent.eudiwallet.keycloak.database.ClientScopeRepository;
import de.drariren.autent.eudiwallet.keycloak.exceptions.UnparseableCredentialException;
import de.drariren.autent.eudiwallet.keycloak.provider.mapper.WalletCredentialProtocolMapper;
import de.drariren.autent.eudiwallet.keycloak.provider.signingservices.JwtJsonSigningProvider;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.keycloak.common.util.SecretGenerator;
import org.keycloak.common.util.Time;
import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.models.light.LightweightUserAdapter;
import org.keycloak.protocol.ProtocolMapper;
import org.keycloak.representations.JsonWebToken;

/**
 * Builds JWT credentials: jwt_vc_json (a W3C VC under the claim "vc", the seed credential) and
 * jwt_json (the subject claims flat in the body, the type in "typ", e.g. the LPID).
 * see: OpenID4VCI
 */
public class JwtCredentialBuilderProvider implements OpenId4VciCredentialBuilderProvider<JsonWebToken> {

  private final KeycloakSession keycloakSession;

  /**
   * The creating factory's id, "jwt_vc_json" or "jwt_json"; it decides the token layout and the
   * scope lookup.
   */
  private final String format;

  public JwtCredentialBuilderProvider(KeycloakSession keycloakSession, String format) {
    this.keycloakSession = keycloakSession;
    this.format = format;
  }

  private boolean isVerifiableCredential() {
    return "jwt_vc_json".equals(format);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JsonWebToken buildCredential(ClientScopeModel vcClientScope, UserModel user) {
    Map<String, Object> credentialSubjectClaims = getSubjectClaimsForPresentation(keycloakSession, vcClientScope, user);
    // The scope attribute named by getVctOverride(format) overrides the type; without it, the
    // scope name is used.
    String vct = Optional.ofNullable(vcClientScope.getAttribute(UtilityMethods.getVctOverride(format)))
                         .orElse(vcClientScope.getName());
    JsonWebToken credential = new JsonWebToken().issuer(StaticContext.getIssuer(keycloakSession))
                                                .iat((long) Time.currentTime())
                                                .id(SecretGenerator.getInstance().randomString());
    // Seconds added to iat: iat 1000 with "3600" gives exp 4600. A non-numeric value makes
    // parseLong throw NumberFormatException.
    Optional.ofNullable(vcClientScope.getAttribute("vc.expires_in_seconds"))
            .map(Long::parseLong)
            .ifPresent(expiresIn -> credential.exp(credential.getIat() + expiresIn));
    if (isVerifiableCredential()) {
      // The type comes last in the list because parseCredential reads the last entry back as the
      // scope's type.
      credential.setOtherClaims("vc", Map.of("@context", List.of("https://www.w3.org/2018/credentials/v1"),
                                             "type", List.of("VerifiableCredential", vct),
                                             "credentialSubject", credentialSubjectClaims));
    } else {
      credentialSubjectClaims.forEach(credential::setOtherClaims);
      credential.type(vct);
    }
    return credential;
  }

  /**
   * Verifies the credential against the realm's keys and puts its subject claims, through the
   * mappers of its scope, into a transient user. A jwt_vc_json credential also gives the user its
   * scope as attribute 'VerifiableCredential', which becomes the scope of the token.
   */
  @Override
  public UserModel parseCredential(String credential) throws UnparseableCredentialException {
    JsonWebToken jsonWebToken = new JwtJsonSigningProvider(keycloakSession).verifyCredential(credential);
    Object verifiableCredential = jsonWebToken.getOtherClaims().get("vc");
    // Each builder accepts only its own layout. Given a jwt_json token, the jwt_vc_json builder
    // finds no "vc" map, so true != false and it throws, and the caller moves on to the next
    // builder.
    if (isVerifiableCredential() != verifiableCredential instanceof Map) {
      throw new UnparseableCredentialException();
    }
    String vct;
    Map<String, Object> credentialSubjectClaims;
    if (verifiableCredential instanceof Map<?, ?> vc) {
      vct = (String) ((List<?>) vc.get("type")).getLast();
      credentialSubjectClaims = (Map<String, Object>) vc.get("credentialSubject");
    } else {
      vct = jsonWebToken.getType();
      // Every non-registered claim counts as a subject claim, matching the flat layout that
      // buildCredential writes.
      credentialSubjectClaims = jsonWebToken.getOtherClaims();
    }
    ClientScopeModel vcClientScope;
    try {
      vcClientScope = ClientScopeRepository.getClientScopeByVctAndFormat(keycloakSession, vct, format);
    } catch (IllegalArgumentException ex) {
      // If no scope has this type and format, the token is treated as not readable by this
      // builder.
      throw new UnparseableCredentialException();
    }

    LightweightUserAdapter user = new LightweightUserAdapter(keycloakSession,
      keycloakSession.getContext().getRealm(), null);
    // The username is the token's jti, or the adapter's own id if the token has none.
    user.setUsername(Optional.ofNullable(jsonWebToken.getId()).orElse(user.getId()));
    user.setEnabled(true);
    if (isVerifiableCredential()) {
      user.setSingleAttribute("VerifiableCredential", vcClientScope.getName());
    }
    // Only mappers whose factory is a WalletCredentialProtocolMapper take part, the same set that
    // buildCredential uses.
    vcClientScope.getProtocolMappersStream().forEach(mappingModel -> {
      if (keycloakSession.getKeycloakSessionFactory()
        .getProviderFactory(ProtocolMapper.class, mappingModel.getProtocolMapper()) instanceof WalletCredentialProtocolMapper mapper) {
        mapper.transformDocumentToUser(credentialSubjectClaims, user, mappingModel);
      }
    });
    return user;
  }

}
