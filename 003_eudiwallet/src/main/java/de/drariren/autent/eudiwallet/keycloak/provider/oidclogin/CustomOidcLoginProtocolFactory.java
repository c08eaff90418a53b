/*
 * Keycloak factory that reads the OIDC provider settings once at startup and hands them to a new
 * CustomOidcLoginProtocol for each session.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.oidclogin;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.protocol.LoginProtocol;
import org.keycloak.protocol.oidc.OIDCLoginProtocolFactory;
import org.keycloak.protocol.oidc.OIDCProviderConfig;

public class CustomOidcLoginProtocolFactory extends OIDCLoginProtocolFactory {

    private OIDCProviderConfig providerConfig;

    @Override
    public void init(Config.Scope config) {
        super.init(config);
        // providerConfig stays null until init runs, so create relies on Keycloak calling init
        // first.
        this.providerConfig = new OIDCProviderConfig(config);
    }

    @Override
    public LoginProtocol create(KeycloakSession session) {
        return new CustomOidcLoginProtocol(providerConfig).setSession(session);
    }
}
