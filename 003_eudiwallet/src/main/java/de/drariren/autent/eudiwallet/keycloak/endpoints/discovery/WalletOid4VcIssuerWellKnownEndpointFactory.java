/*
 * Stateless Keycloak factory that gives each session a new issuer metadata provider under the
 * well-known name openid-credential-issuer. It holds no state, so its lifecycle methods are empty.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints.discovery;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.wellknown.WellKnownProvider;
import org.keycloak.wellknown.WellKnownProviderFactory;

/**
 * Registers the credential issuer metadata as the well-known document 'openid-credential-issuer'.
 */
public class WalletOid4VcIssuerWellKnownEndpointFactory implements WellKnownProviderFactory {

  /**
   * This id names the well-known document, so changing it moves the published metadata to another
   * path.
   */
  public static final String PROVIDER_ID = "openid-credential-issuer";

  @Override
  public WellKnownProvider create(KeycloakSession session) {
    return new WalletOid4VcIssuerWellKnownEndpoint(session);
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
    return PROVIDER_ID;
  }
}
