/*
 * Stateless Keycloak factory that creates a new PreAuthCodeFlowGrantType for each session and
 * registers it under the pre-authorized code grant URN. Its lifecycle methods are empty.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.granttypes;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.protocol.oidc.grants.OAuth2GrantType;
import org.keycloak.protocol.oidc.grants.OAuth2GrantTypeFactory;

/**
 * Registers the grant type 'urn:ietf:params:oauth:grant-type:pre-authorized_code'.
 */
public class PreAuthCodeFlowGrantTypeFactory implements OAuth2GrantTypeFactory {

  @Override
  public OAuth2GrantType create(KeycloakSession session) {
    return new PreAuthCodeFlowGrantType();
  }

  @Override
  public String getShortcut() {
    return "pa";
  }

  @Override
  public void init(Config.Scope config) {
  }

  @Override
  public void postInit(KeycloakSessionFactory factory) {
  }

  @Override
  public void close() {
  }

  @Override
  public String getId() {
    // The id is the grant_type value that a token request must carry for Keycloak to route it to
    // this grant.
    return "urn:ietf:params:oauth:grant-type:pre-authorized_code";
  }
}
