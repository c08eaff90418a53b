package de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder;

import org.keycloak.provider.ProviderFactory;

/**
 * Factory of a credential builder. Its id is the credential format the builder makes.
 */
public interface OpenId4VciCredentialBuilderProviderFactory extends ProviderFactory<OpenId4VciCredentialBuilderProvider> {

  /**
   * @return true if credentials of this format are issued, false if they are only presented
   */
  boolean isIssuanceFormat();

}
