/*
 * Replaces the standard authorization code grant: successful token responses carry a c_nonce
 * field, and access tokens created through the wrapper carry c_nonce and grant_type claims.
 * setContext wraps the token manager that the base class sets up, and createTokenResponse
 * post-processes the base response. Both use the same per-instance nonce, and the inner wrapper
 * forwards every other token manager operation unchanged.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.granttypes;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.keycloak.OAuthErrorException;
import org.keycloak.broker.oidc.OIDCIdentityProvider;
import org.keycloak.common.ClientConnection;
import org.keycloak.common.util.SecretGenerator;
import org.keycloak.events.EventBuilder;
import org.keycloak.http.HttpRequest;
import org.keycloak.jose.jws.JWSInputException;
import org.keycloak.models.ClientModel;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.protocol.oidc.LogoutTokenValidationContext;
import org.keycloak.protocol.oidc.TokenManager;
import org.keycloak.protocol.oidc.grants.AuthorizationCodeGrantType;
import org.keycloak.protocol.oidc.grants.OAuth2GrantType;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.IDToken;
import org.keycloak.representations.LogoutToken;
import org.keycloak.representations.RefreshToken;
import org.keycloak.services.clientpolicy.ClientPolicyContext;

/**
 * Code exchange and validation come unchanged from AuthorizationCodeGrantType. Only access token
 * creation and the final response are adjusted.
 */
public class AuthorizationCodeOverrideGrantType extends AuthorizationCodeGrantType {

  /**
   * Generated once when the grant type object is created and shared by the token claim and the
   * response field, so both carry the same value. The factory creates a new instance on every
   * create call.
   */
  private final String cNonce = SecretGenerator.getInstance().randomString();

  /**
   * Wraps the token manager so that issued access tokens carry the "c_nonce" and "grant_type" claims.
   */
  @Override
  protected void setContext(final OAuth2GrantType.Context context) {
    // The base setContext must run first, because it assigns the tokenManager that is then
    // wrapped.
    super.setContext(context);
    this.tokenManager = new TokenManagerWrapper(this.tokenManager);
  }

  @Override
  protected Response createTokenResponse(UserModel user, UserSessionModel userSession, ClientSessionContext clientSessionCtx, String scopeParam, boolean code, Function<TokenManager.AccessTokenResponseBuilder, ClientPolicyContext> clientPolicyContextGenerator) {
    // The base class builds the complete token response; this method only adds to its entity and
    // rebuilds the response.
    Response response = super.createTokenResponse(user, userSession, clientSessionCtx, scopeParam, code, clientPolicyContextGenerator);

    AccessTokenResponse accessTokenResponse = (AccessTokenResponse) response.getEntity();
    // Only a 200 response gets the c_nonce field; responses with other statuses keep their entity
    // as built.
    if (Response.Status.OK.getStatusCode() == response.getStatus()) {
      accessTokenResponse.setOtherClaims("c_nonce", this.cNonce);
    }

    // Rebuilds the response with the original status, entity and media type, then applies the
    // context's CORS headers to it.
    return context.getCors().add(Response.status(response.getStatus()).entity(accessTokenResponse).type(response.getMediaType()));
  }

  /**
   * Decorator over another TokenManager. createClientAccessToken adds claims to the token that the
   * wrapped manager creates, and every other override forwards to the wrapped manager with the
   * same arguments.
   */
  public class TokenManagerWrapper extends TokenManager {

    private final TokenManager tokenManager;

    @Override
    public AccessToken createClientAccessToken(KeycloakSession session, RealmModel realm, ClientModel client, UserModel user, UserSessionModel userSession, ClientSessionContext clientSessionCtx) {
      // The wrapped manager creates the token. The two claims are then put into its other claims,
      // overwriting any existing c_nonce or grant_type entries.
      AccessToken accessToken = tokenManager.createClientAccessToken(session, realm, client, user, userSession, clientSessionCtx);

      accessToken.getOtherClaims().put("c_nonce", cNonce);
      // The value is fixed to authorization_code, whatever the request contained.
      accessToken.getOtherClaims().put("grant_type", "authorization_code");

      return accessToken;
    }

    public TokenManagerWrapper(final TokenManager tokenManager) {
      this.tokenManager = tokenManager;
    }

    /**
     * Refresh, verification, transformation, user info, response builder and logout methods all
     * pass straight through to the wrapped manager and return its result.
     */
    @Override
    public TokenValidation validateToken(KeycloakSession session, UriInfo uriInfo, ClientConnection connection, RealmModel realm, RefreshToken oldToken, HttpHeaders headers, String oldTokenScope) throws OAuthErrorException {
      return tokenManager.validateToken(session, uriInfo, connection, realm, oldToken, headers, oldTokenScope);
    }

    @Override
    public AccessTokenResponseBuilder refreshAccessToken(KeycloakSession session, UriInfo uriInfo, ClientConnection connection, RealmModel realm, ClientModel authorizedClient, String encodedRefreshToken, EventBuilder event, HttpHeaders headers, HttpRequest request, String scopeParameter) throws OAuthErrorException {
      return tokenManager.refreshAccessToken(session, uriInfo, connection, realm, authorizedClient, encodedRefreshToken, event, headers, request, scopeParameter);
    }

    @Override
    public RefreshToken verifyRefreshToken(KeycloakSession session, RealmModel realm, ClientModel client, HttpRequest request, String encodedRefreshToken, boolean checkExpiration) throws OAuthErrorException {
      return tokenManager.verifyRefreshToken(session, realm, client, request, encodedRefreshToken, checkExpiration);
    }

    @Override
    public RefreshToken toRefreshToken(KeycloakSession session, String encodedRefreshToken) throws JWSInputException, OAuthErrorException {
      return tokenManager.toRefreshToken(session, encodedRefreshToken);
    }

    @Override
    public IDToken verifyIDToken(KeycloakSession session, RealmModel realm, String encodedIDToken) throws OAuthErrorException {
      return tokenManager.verifyIDToken(session, realm, encodedIDToken);
    }

    @Override
    public IDToken verifyIDTokenSignature(KeycloakSession session, String encodedIDToken) throws OAuthErrorException {
      return tokenManager.verifyIDTokenSignature(session, encodedIDToken);
    }

    @Override
    public AccessToken transformAccessToken(KeycloakSession session, AccessToken token, UserSessionModel userSession, ClientSessionContext clientSessionCtx) {
      return tokenManager.transformAccessToken(session, token, userSession, clientSessionCtx);
    }

    @Override
    public AccessTokenResponse transformAccessTokenResponse(KeycloakSession session, AccessTokenResponse accessTokenResponse, UserSessionModel userSession, ClientSessionContext clientSessionCtx) {
      return tokenManager.transformAccessTokenResponse(session, accessTokenResponse, userSession, clientSessionCtx);
    }

    @Override
    public AccessToken transformUserInfoAccessToken(KeycloakSession session, AccessToken token, UserSessionModel userSession, ClientSessionContext clientSessionCtx) {
      return tokenManager.transformUserInfoAccessToken(session, token, userSession, clientSessionCtx);
    }

    @Override
    public AccessToken transformIntrospectionAccessToken(KeycloakSession session, AccessToken token, UserSessionModel userSession, ClientSessionContext clientSessionCtx) {
      return tokenManager.transformIntrospectionAccessToken(session, token, userSession, clientSessionCtx);
    }

    @Override
    public Map<String, Object> generateUserInfoClaims(AccessToken userInfo, UserModel userModel) {
      return tokenManager.generateUserInfoClaims(userInfo, userModel);
    }

    @Override
    public IDToken transformIDToken(KeycloakSession session, IDToken token, UserSessionModel userSession, ClientSessionContext clientSessionCtx) {
      return tokenManager.transformIDToken(session, token, userSession, clientSessionCtx);
    }

    @Override
    public AccessTokenResponseBuilder responseBuilder(RealmModel realm, ClientModel client, EventBuilder event, KeycloakSession session, UserSessionModel userSession, ClientSessionContext clientSessionCtx) {
      return tokenManager.responseBuilder(realm, client, event, session, userSession, clientSessionCtx);
    }

    @Override
    public LogoutTokenValidationContext verifyLogoutToken(KeycloakSession session, String encodedLogoutToken) {
      return tokenManager.verifyLogoutToken(session, encodedLogoutToken);
    }

    @Override
    public Optional<LogoutToken> toLogoutToken(String encodedLogoutToken) {
      return tokenManager.toLogoutToken(encodedLogoutToken);
    }

    @Override
    public Stream<OIDCIdentityProvider> validateLogoutTokenAgainstIdpProvider(Stream<OIDCIdentityProvider> oidcIdps, String encodedLogoutToken) {
      return tokenManager.validateLogoutTokenAgainstIdpProvider(oidcIdps, encodedLogoutToken);
    }
  }
}
