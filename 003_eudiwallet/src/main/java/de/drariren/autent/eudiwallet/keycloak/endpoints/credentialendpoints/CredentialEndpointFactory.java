package de.drariren.autent.eudiwallet.keycloak.endpoints.credentialendpoints;

import de.drariren.autent.eudiwallet.keycloak.models.CredentialRequest;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.OAuth2Constants;
import org.keycloak.models.KeycloakSession;
import org.keycloak.provider.ProviderFactory;
import org.keycloak.services.managers.AuthenticationManager;

/**
 * Factories decide through supports which endpoint implementation handles a request.
 */
public interface CredentialEndpointFactory extends ProviderFactory<CredentialEndpoint>
{

  /**
   * If and only if the session value of the grant_type is 'authorization_code' or the pre-authorized code grant type
   */
  default boolean isAcceptedGrantType(KeycloakSession keycloakSession)
  {
    // Both grant-type checks read the 'grant_type' claim of the access token stored in the session
    // attribute "auth_result". That attribute must be set before these checks are called.
    final AuthenticationManager.AuthResult authResult = keycloakSession.getAttribute("auth_result",
      AuthenticationManager.AuthResult.class);
    final String authenticationGrantType = (String)authResult.getToken()
      .getOtherClaims()
      .get(OAuth2Constants.GRANT_TYPE);

    // Accepts exactly two grant types, compared case-sensitively: authorization_code and
    // pre-authorized_code. The seed_credential grant is handled separately by
    // isSeedCredentialGrantAuthentication.
    return StringUtils.equals(OAuth2Constants.AUTHORIZATION_CODE,
      authenticationGrantType)
      || StringUtils.equals("urn:ietf:params:oauth:grant-type:pre-authorized_code",
      authenticationGrantType);
  }

  default boolean isSeedCredentialGrantAuthentication(KeycloakSession keycloakSession)
  {
    final AuthenticationManager.AuthResult authResult = keycloakSession.getAttribute("auth_result",
      AuthenticationManager.AuthResult.class);
    final String authenticationGrantType = (String)authResult.getToken()
      .getOtherClaims()
      .get(OAuth2Constants.GRANT_TYPE);

    return StringUtils.equals("urn:ietf:params:oauth:grant-type:seed_credential",
      authenticationGrantType);
  }

  /**
   * Defines if this factory is applicable for the grant type as well as the {@link CredentialRequest}
   * @param keycloakSession the current session
   * @param credentialRequest the incoming credential request
   * @return true if this factory handles the request
   */
  boolean supports(KeycloakSession keycloakSession, CredentialRequest credentialRequest);

}
