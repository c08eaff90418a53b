package de.drariren.autent.eudiwallet.keycloak.provider.oidclogin;

import org.keycloak.models.KeycloakSession;
import org.keycloak.protocol.LoginProtocol;
import org.keycloak.protocol.oidc.OIDCLoginProtocolFactory;

public class CustomOidcLoginProtocolFactory extends OIDCLoginProtocolFactory {
    @Override
    public LoginProtocol create(KeycloakSession session) {
        // Every login protocol this factory creates adds the pid_issuer_session_id parameter to
        // its redirect.
        return new CustomOidcLoginProtocol().setSession(session);
    }
}
