package de.drariren.autent.eudiwallet.keycloak.provider.signingservices;

import de.drariren.autent.eudiwallet.keycloak.constants.StaticContext;
import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;
import de.drariren.autent.eudiwallet.keycloak.exceptions.UnparseableCredentialException;

import java.nio.charset.StandardCharsets;

import org.keycloak.common.util.Time;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureProvider;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.representations.JsonWebToken;

/**
 * Signs JWT credentials with the realm key of the credential's scope and verifies them again.
 */
public class JwtJsonSigningProvider {

  private final KeycloakSession keycloakSession;

  public JwtJsonSigningProvider(KeycloakSession keycloakSession) {
    this.keycloakSession = keycloakSession;
  }

  /**
   * Signs the token as a JWS. A token without issuer or issued-at gets the realm's issuer and the
   * current time.
   */
  public String signCredential(ClientScopeModel clientScope, JsonWebToken jsonWebToken) {
    KeyWrapper signingKey = UtilityMethods.getPidProviderSigningKey(keycloakSession, clientScope);
    if (jsonWebToken.getIssuer() == null) {
      jsonWebToken.issuer(StaticContext.getIssuer(keycloakSession));
    }
    if (jsonWebToken.getIat() == null) {
      jsonWebToken.iat((long) Time.currentTime());
    }
    SignatureProvider signatureProvider = keycloakSession.getProvider(SignatureProvider.class, signingKey.getAlgorithm());
    return new JWSBuilder().type("JWT")
                           .kid(signingKey.getKid())
                           .jsonContent(jsonWebToken)
                           .sign(signatureProvider.signer(signingKey));
  }

  /**
   * Checks the signature against the realm key named by the header's kid.
   *
   * @throws UnparseableCredentialException if the credential is no JWS or its signature is not valid
   */
  public JsonWebToken verifyCredential(String credential) throws UnparseableCredentialException {
    try {
      JWSInput jwsInput = new JWSInput(credential);
      KeyWrapper key = UtilityMethods.getPidProviderSigningKeyByKid(keycloakSession, jwsInput.getHeader().getKeyId());
      boolean isValid = keycloakSession.getProvider(SignatureProvider.class, key.getAlgorithm())
                                       .verifier(key)
                                       .verify(jwsInput.getEncodedSignatureInput().getBytes(StandardCharsets.UTF_8),
                                               jwsInput.getSignature());
      if (isValid) {
        return jwsInput.readJsonContent(JsonWebToken.class);
      }
    } catch (Exception ex) {
      // not a JWS of one of the realm's keys
    }
    throw new UnparseableCredentialException();
  }
}
