/*
 * Declares the "credential-endpoints" service provider interface to Keycloak. It names
 * CredentialEndpoint as the provider type and CredentialEndpointFactory as the factory type its
 * implementations register under.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints.credentialendpoints;

import org.keycloak.provider.Provider;
import org.keycloak.provider.ProviderFactory;
import org.keycloak.provider.Spi;

public class CredentialEndpointSpi implements Spi
{

  @Override
  public boolean isInternal()
  {
    // Returning false marks this service provider interface as not internal to Keycloak.
    return false;
  }

  @Override
  public String getName()
  {
    return "credential-endpoints";
  }

  @Override
  public Class<? extends Provider> getProviderClass()
  {
    return CredentialEndpoint.class;
  }

  @Override
  public Class<? extends ProviderFactory> getProviderFactoryClass()
  {
    return CredentialEndpointFactory.class;
  }
}
