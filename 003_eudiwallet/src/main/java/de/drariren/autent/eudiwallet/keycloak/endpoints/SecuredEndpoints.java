/*
 * Sub-resource whose constructor authenticates the bearer access token and stores the result in
 * the session before routing to the credential or push-credential handler. The credential route
 * also requires the token to be of type DPoP and bound to a valid DPoP proof on the request.
 * Push-credential skips DPoP and leaves its role check to PushCredentialHandler.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints;

import jakarta.ws.rs.Path;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.common.VerificationException;
import org.keycloak.models.KeycloakSession;
import org.keycloak.representations.dpop.DPoP;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.util.DPoPUtil;

@Slf4j
public class SecuredEndpoints extends CorsEndpoint {

  private final AuthenticationManager.AuthResult authResult;

  public SecuredEndpoints(KeycloakSession keycloakSession) {
    super(keycloakSession);

    AppAuthManager.BearerTokenAuthenticator authenticator = new AppAuthManager.BearerTokenAuthenticator(keycloakSession);
    // validates Bearer token
    AuthenticationManager.AuthResult authResult = authenticator.authenticate();
    if (authResult == null) {
      // Without a valid token the constructor throws, so neither sub-resource is reached. All
      // origins are allowed on this error so browsers can read it.
      throw oAuth2Error.cors(cors.allowAllOrigins()).invalidToken("Invalid or missing AccessToken");
    }

    // Stored under "auth_result" so code later in the same session can reuse the authentication.
    keycloakSession.setAttribute("auth_result", authResult);
    // other checks should be done within the subendpoints (PushRequest and CredRequest)

    this.authResult = authResult;
  }

  protected void validateDpop(AuthenticationManager.AuthResult authResult) {
    try {
      // The token's type must equal "DPoP" exactly; any other type, Bearer included, gets a 401.
      if (!StringUtils.equals("DPoP", authResult.getToken().getType())) {
        throw this.getUnauthorizedException(String.format("Invalid DPOP token. Token type must be '%s'", "DPoP"));
      }

      // validates DPoP token
      DPoP dPoP = new DPoPUtil.Validator(keycloakSession)
          .request(keycloakSession.getContext().getHttpRequest())
          .uriInfo(keycloakSession.getContext().getUri())
          .validate();
      // Ties the validated proof to this access token. A VerificationException from the proof
      // check or from this binding check becomes one generic 401.
      DPoPUtil.validateBinding(authResult.getToken(), dPoP);
    } catch (VerificationException ex) {
      throw this.getUnauthorizedException("DPoP proof and token binding verification failed");
    }
  }

  @Path("credential")
  public CredentialEndpointHandler getCredentialEndpoint() {
    // validate Authorization access_token
    this.validateDpop(authResult);

    // DPoP is checked before the handler is built, so an unbound token never reaches credential
    // handling.
    return new CredentialEndpointHandler(keycloakSession);
  }

  @Path("push-credential")
  public PushCredentialHandler pushCredentialData() {
    return new PushCredentialHandler(keycloakSession, authResult);
  }

}
