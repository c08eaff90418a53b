/*
 * Defines a public Keycloak SPI named openid4vci-data-transformation. It pairs the credential
 * builder provider type with its factory type, so Keycloak can discover the factories and create
 * builders from them.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder;

import org.keycloak.provider.Provider;
import org.keycloak.provider.ProviderFactory;
import org.keycloak.provider.Spi;

/**
 * OpenID4VCI Data Transformation Spi.
 * see: OpenID4VCI
 */
public class OpenId4VciCredentialBuilderSpi implements Spi {

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isInternal() {
    // Returning false marks the SPI as not internal, which lets providers for it come from
    // deployed extensions.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return "openid4vci-data-transformation";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<? extends Provider> getProviderClass() {
    return OpenId4VciCredentialBuilderProvider.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<? extends ProviderFactory> getProviderFactoryClass() {
    return OpenId4VciCredentialBuilderProviderFactory.class;
  }

}
