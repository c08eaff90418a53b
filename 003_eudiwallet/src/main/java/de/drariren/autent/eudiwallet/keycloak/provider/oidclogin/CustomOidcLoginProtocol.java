/*
 * Issues an OpenID Connect login response whose redirect back to the client carries a freshly
 * generated random identifier under the parameter pid_issuer_session_id. The same identifier is
 * stored as a note on the client session. The redirect is then built from the builder Keycloak
 * passes in.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.oidclogin;

import jakarta.ws.rs.core.Response;

import org.keycloak.common.util.SecretGenerator;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.UserSessionModel;
import org.keycloak.protocol.oidc.OIDCLoginProtocol;
import org.keycloak.protocol.oidc.OIDCProviderConfig;
import org.keycloak.protocol.oidc.utils.OIDCRedirectUriBuilder;
import org.keycloak.sessions.AuthenticationSessionModel;

public class CustomOidcLoginProtocol extends OIDCLoginProtocol {

    public CustomOidcLoginProtocol(OIDCProviderConfig providerConfig) {
        super(providerConfig);
    }

    @Override
    public Response buildRedirectUri(OIDCRedirectUriBuilder redirectUriBuilder, AuthenticationSessionModel authSession, UserSessionModel userSession, ClientSessionContext clientSessionCtx) {
        // A single value is used for both the note and the query parameter, so what the client
        // receives matches what stays on the server-side session.
        final String pidIssuerSessionId = SecretGenerator.getInstance().randomString();
        clientSessionCtx.getClientSession().setNote("pid_issuer_session_id", pidIssuerSessionId);
        return redirectUriBuilder.addParam("pid_issuer_session_id", pidIssuerSessionId).build();
    }
}
