/*
 * Gives Keycloak's JPA layer a new WalletDatabaseExtensionProvider on each create call, so that
 * the wallet's entities and changelog are loaded with Keycloak's own. It keeps no state and reads
 * no configuration.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.jpa;

import org.keycloak.Config;
import org.keycloak.connections.jpa.entityprovider.JpaEntityProvider;
import org.keycloak.connections.jpa.entityprovider.JpaEntityProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Registers the wallet's JPA entities and their changelog.
 */
public class WalletDatabaseExtensionProviderFactory implements JpaEntityProviderFactory {

  @Override
  public JpaEntityProvider create(KeycloakSession session) {
    return new WalletDatabaseExtensionProvider();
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
    // Id under which this JPA entity extension is registered; the other lifecycle methods are
    // empty, so this and create are all it contributes.
    return "wallet-database-extension-provider";
  }
}
