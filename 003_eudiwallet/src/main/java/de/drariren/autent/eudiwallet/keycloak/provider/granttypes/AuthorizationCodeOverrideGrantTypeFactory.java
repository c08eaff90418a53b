/*
 * Keeps the id and settings inherited from the standard authorization code factory, but create
 * returns the override grant type that adds c_nonce.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.granttypes;

import org.keycloak.models.KeycloakSession;
import org.keycloak.protocol.oidc.grants.AuthorizationCodeGrantTypeFactory;
import org.keycloak.protocol.oidc.grants.OAuth2GrantType;

public class AuthorizationCodeOverrideGrantTypeFactory extends AuthorizationCodeGrantTypeFactory {

  /**
   * {@inheritDoc}
   */
  @Override
  public OAuth2GrantType create(KeycloakSession session) {
    // Returns a new instance on each call, so each one generates its own nonce.
    return new AuthorizationCodeOverrideGrantType();
  }
}
