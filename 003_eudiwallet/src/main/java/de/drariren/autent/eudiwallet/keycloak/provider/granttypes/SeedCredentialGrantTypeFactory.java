/*
 * Gives Keycloak a new SeedCredentialGrantType on each create call, under the grant URN returned
 * by getId. The factory keeps no state, so init, postInit and close do nothing.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.granttypes;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.protocol.oidc.grants.OAuth2GrantType;
import org.keycloak.protocol.oidc.grants.OAuth2GrantTypeFactory;

/**
 * Registers the grant type 'urn:ietf:params:oauth:grant-type:seed_credential'.
 */
public class SeedCredentialGrantTypeFactory implements OAuth2GrantTypeFactory {

  @Override
  public OAuth2GrantType create(KeycloakSession session) {
    return new SeedCredentialGrantType();
  }

  @Override
  public String getShortcut() {
    return "sc";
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
    // Keycloak matches the grant_type parameter posted to the token endpoint against this id, so
    // clients must send this exact string.
    return "urn:ietf:params:oauth:grant-type:seed_credential";
  }
}
