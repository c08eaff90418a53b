/*
 * Registers RetryCounterEntity with Keycloak's JPA layer, names the Liquibase changelog that
 * creates its table, and exposes both under a fixed factory id.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.jpa;

import de.drariren.autent.eudiwallet.keycloak.database.RetryCounterEntity;

import java.util.List;

import org.keycloak.connections.jpa.entityprovider.JpaEntityProvider;

/**
 * Database extension
 */
public class WalletDatabaseExtensionProvider implements JpaEntityProvider {

  @Override
  public List<Class<?>> getEntities() {
    // A new entity class must be added both here and to the changelog, or its table will not
    // exist.
    return List.of(RetryCounterEntity.class);
  }

  @Override
  public String getChangelogLocation() {
    return "META-INF/wallet-changelog.xml";
  }

  @Override
  public String getFactoryId() {
    return "wallet-database-extension-provider";
  }

  @Override
  public void close() {
    // nothing to do here
  }
}
