/*
 * Provides the base for custom token-endpoint grant types that authenticate a request through an
 * authentication flow and answer with an access token. process prepares the context and the client
 * attributes, then runs processGrantType. processGrantType creates an authentication session, runs
 * the subclass's flow, attaches the user and client sessions and builds the scope. It then issues
 * the token through TokenManagerWrapper, which stamps the grant type and the subclass claims onto
 * it. Subclasses supply the flow, the client and any extra token or response claims, and every
 * exception is turned into an HTTP response.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.granttypes;

import de.drariren.autent.eudiwallet.keycloak.endpoints.WebAppExceptionHandler;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.keycloak.OAuth2Constants;
import org.keycloak.authentication.AuthenticationFlowException;
import org.keycloak.authentication.AuthenticationProcessor;
import org.keycloak.events.EventType;
import org.keycloak.models.AuthenticatedClientSessionModel;
import org.keycloak.models.AuthenticationFlowModel;
import org.keycloak.models.ClientModel;
import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.protocol.oidc.TokenManager;
import org.keycloak.protocol.oidc.grants.OAuth2GrantType;
import org.keycloak.protocol.oidc.grants.OAuth2GrantTypeBase;
import org.keycloak.rar.AuthorizationRequestContext;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.services.Urls;
import org.keycloak.services.cors.Cors;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.managers.AuthenticationSessionManager;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.keycloak.sessions.CommonClientSessionModel;
import org.keycloak.sessions.RootAuthenticationSessionModel;
import org.keycloak.utils.OAuth2Error;

public abstract class AbstractOidc4vciGrantType extends OAuth2GrantTypeBase implements WebAppExceptionHandler {
  
  /**
   * Identifier of the concrete grant type. It is recorded as auth_method on the event and written
   * as the grant_type claim by TokenManagerWrapper.
   */
  private final String providerId;
  /**
   * Created lazily by getOAuth2Error and reused for the life of this instance.
   */
  private OAuth2Error oAuth2Error;

  @Override
  public Cors getCors() {
    return context.getCors();
  }

  @Override
  public OAuth2Error getOAuth2Error() {
    if (oAuth2Error == null) {
      oAuth2Error = new OAuth2Error()
          .json(false)
          .realm(context.getSession().getContext().getRealm());
      // The second json call overrides the first, so the cached error object ends with JSON output
      // enabled and the current cors attached.
      oAuth2Error.cors(cors).json(true);
    }

    return oAuth2Error;
  }

  @Override
  public EventType getEventType() {
    return EventType.LOGIN;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Response process(OAuth2GrantType.Context context) {
    // This call must come first, because it fills the inherited request fields (session, realm,
    // event, cors and others) that processGrantType reads.
    setContext(context);

    ClientModel client = getClient();
    // Replaces the inherited client auth attributes with the stored attributes of the client that
    // the subclass returns. updateUserSessionFromClientAuth later works from this map.
    clientAuthAttributes = client.getAttributes();

    // No exception propagates. A WebApplicationException keeps its own response, a failed
    // authentication flow becomes the unauthorized response, and any other exception becomes an
    // internal server error carrying its message.
    try {
      return processGrantType();
    } catch (WebApplicationException ex) {
      log.error(ex.getMessage(), ex);
      return ex.getResponse();
    } catch (AuthenticationFlowException ex) {
      log.error(ex.getMessage(), ex);
      return getUnauthorizedException(ex).getResponse();
    } catch (Exception ex) {
      log.info(ex.getMessage(), ex);
      return getInternalServerException(ex.getMessage()).getResponse();
    }
  }
  
  /**
   * Subclass hooks: the flow to run, the client to authenticate, and extra claims for the access
   * token and for the token response.
   */
  protected abstract AuthenticationFlowModel getAuthenticationFlow();
  protected abstract ClientModel getClient();
  protected abstract void addAdditionalAccessTokenClaims(AccessToken accessToken);
  protected abstract void addAdditionalAccessTokenResponseClaims(AccessTokenResponse accessTokenResponse);

  private Response processGrantType() {
    this.event.detail("auth_method", providerId);

    // Swaps in a TokenManagerWrapper unless one is already set. Access tokens created by this
    // manager then carry grant_type and the subclass claims.
    tokenManager = getTokenManagerWrapper(tokenManager);

    // The root session is created without a browser cookie. The flow then runs on a child session
    // for the client, marked as an OpenID Connect authentication with the realm issuer URL as its
    // iss note.
    RootAuthenticationSessionModel rootAuthSession = new AuthenticationSessionManager(session).createAuthenticationSession(realm, false);
    AuthenticationSessionModel authSession = rootAuthSession.createAuthenticationSession(client);
    authSession.setProtocol("openid-connect");
    authSession.setAction(CommonClientSessionModel.Action.AUTHENTICATE.name());
    authSession.setClientNote("iss", Urls.realmIssuer(session.getContext().getUri().getBaseUri(), realm.getName()));

    AuthenticationFlowModel authenticationFlow = getAuthenticationFlow();
    String flowId = authenticationFlow.getId();
    AuthenticationProcessor processor = new AuthenticationProcessor();
    processor.setAuthenticationSession(authSession)
        .setFlowId(flowId)
        .setFlowPath("token")
        .setConnection(clientConnection)
        .setEventBuilder(event)
        .setRealm(realm)
        .setSession(session)
        .setUriInfo(session.getContext().getUri())
        .setRequest(request);

    // A non-null result means the flow produced a challenge instead of finishing. The
    // authentication session is then removed and the challenge is returned with CORS headers,
    // without issuing a token.
    Response challenge = processor.authenticateOnly();
    if (challenge != null) {
      new AuthenticationSessionManager(session).removeAuthenticationSession(realm, authSession, false);
      cors.add();
      return challenge;
    }

    // TODO check authentication session
    AuthenticationManager.setClientScopesInSession(session, authSession);

    // attachSession binds the user and client sessions for the authenticated user. It needs a
    // completed authenticateOnly, and getUserSession is read only after it.
    ClientSessionContext clientSessionCtx = processor.attachSession();

    UserSessionModel userSession = processor.getUserSession();

    updateUserSessionFromClientAuth(userSession);

    // authorized scope: the user's credential attributes plus the client's configured scope
    Stream<String> clientAttributeScopeStream = Optional.ofNullable(processor.getClientAuthAttributes().get(OAuth2Constants.SCOPE)).stream();
    // Example: VerifiableCredential attributes PID and mDL plus a client scope attribute openid
    // give "PID mDL openid". With neither present the result is an empty string. Optional.stream
    // drops a missing scope attribute instead of adding null.
    String authorizedScope = Stream.concat(
            processor.getUserSession() //
                .getUser() //
                .getAttributeStream("VerifiableCredential"), //
            clientAttributeScopeStream //
        ) //
        .collect(Collectors.joining(" "));
    // The wrapper answers getScopeString() with this computed scope. Every other call, including
    // getScopeString(boolean), goes to the original context.
    ClientSessionContext clientSessionContext = new ClientSessionCredentialContextWrapper(clientSessionCtx, authorizedScope);

    TokenManager.AccessTokenResponseBuilder responseBuilder = tokenManager.responseBuilder(realm, client, event, session, userSession, clientSessionContext);
    responseBuilder.generateAccessToken();
    AccessTokenResponse accessTokenResponse = responseBuilder.build();
    // Overwrites whatever scope the builder set, so the response reports the same computed scope
    // string.
    accessTokenResponse.setScope(authorizedScope);

    // Runs after build and setScope, so subclass additions are applied to the finished response.
    addAdditionalAccessTokenResponseClaims(accessTokenResponse);

    //TODO REFRESH TOKEN??
    event.success();

    // Reached only when no challenge was returned, so success is logged only for completed
    // authentications.
    AuthenticationManager.logSuccess(session, authSession);
    return cors.add(Response.ok(accessTokenResponse, MediaType.APPLICATION_JSON_TYPE));
  }

  /**
   * An existing wrapper is kept, so repeated calls never stack wrappers. Otherwise a new
   * TokenManager subclass is returned rather than one that delegates to the given instance.
   */
  public TokenManager getTokenManagerWrapper(TokenManager tokenManager) {
    if (!(tokenManager instanceof TokenManagerWrapper)) {
      return new TokenManagerWrapper(providerId);
    }
    return tokenManager;
  }

  public AbstractOidc4vciGrantType(String providerId) {
    this.providerId = providerId;
  }

  /**
   * ClientSessionContext that forwards every call to the wrapped context, except the no-argument
   * getScopeString, which returns the scope given at construction.
   */
  public class ClientSessionCredentialContextWrapper implements ClientSessionContext {

    private final ClientSessionContext clientSessionContext;
    private final String scope;

    public String getScopeString() {
      return scope;
    }

    public ClientSessionCredentialContextWrapper(final ClientSessionContext clientSessionContext, final String scope) {
      this.clientSessionContext = clientSessionContext;
      this.scope = scope;
    }

    @Override
    public AuthenticatedClientSessionModel getClientSession() {
      return clientSessionContext.getClientSession();
    }

    @Override
    public Set<String> getClientScopeIds() {
      return clientSessionContext.getClientScopeIds();
    }

    @Override
    public Stream<ClientScopeModel> getClientScopesStream() {
      return clientSessionContext.getClientScopesStream();
    }

    @Override
    public boolean isOfflineTokenRequested() {
      return clientSessionContext.isOfflineTokenRequested();
    }

    @Override
    public Stream<RoleModel> getRolesStream() {
      return clientSessionContext.getRolesStream();
    }

    @Override
    public Stream<ProtocolMapperModel> getProtocolMappersStream() {
      return clientSessionContext.getProtocolMappersStream();
    }

    @Override
    public String getScopeString(boolean includeClientScopes) {
      return clientSessionContext.getScopeString(includeClientScopes);
    }

    @Override
    public void setAttribute(String name, Object value) {
      clientSessionContext.setAttribute(name, value);
    }

    @Override
    public <T> T getAttribute(String name, Class<T> type) {
      return clientSessionContext.getAttribute(name, type);
    }

    @Override
    public AuthorizationRequestContext getAuthorizationRequestContext() {
      return clientSessionContext.getAuthorizationRequestContext();
    }
    
  }

  /**
   * A non-static inner class, so it can call the enclosing grant type's
   * addAdditionalAccessTokenClaims. It builds the token with the standard TokenManager logic, then
   * adds claims to it.
   */
  public class TokenManagerWrapper extends TokenManager {

    private final String providerId;

    @Override
    public AccessToken createClientAccessToken(KeycloakSession session, RealmModel realm, ClientModel client, UserModel user, UserSessionModel userSession, ClientSessionContext clientSessionCtx) {
      AccessToken accessToken = super.createClientAccessToken(session, realm, client, user, userSession, clientSessionCtx);

      // The claim value is the providerId that the enclosing grant type passed in through
      // getTokenManagerWrapper.
      accessToken.getOtherClaims().put("grant_type", providerId);

      // Subclass claims are added last, so they can overwrite grant_type or any other entry in the
      // token's other claims.
      addAdditionalAccessTokenClaims(accessToken);

      return accessToken;
    }

    public TokenManagerWrapper(final String providerId) {
      this.providerId = providerId;
    }

  }

}
