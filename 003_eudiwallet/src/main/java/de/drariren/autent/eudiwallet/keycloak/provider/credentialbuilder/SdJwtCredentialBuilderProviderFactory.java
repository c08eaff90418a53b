/*
 * Creates one SD-JWT credential builder per create call, each bound to the session passed in, and
 * registers it under the id vc+sd-jwt. The factory reads no configuration and holds no resources,
 * so its init, postInit and close hooks are empty.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * SdJwt Credential provider factory for OpenId4VciCredentialBuilderSpi.
 * see: OpenID4VCI
 */
public class SdJwtCredentialBuilderProviderFactory implements OpenId4VciCredentialBuilderProviderFactory {

  /**
   * Doubles as the credential format name that selects this builder.
   */
  public static final String PROVIDER_ID = "vc+sd-jwt";

  /**
   * {@inheritDoc}
   */
  @Override
  public OpenId4VciCredentialBuilderProvider create(KeycloakSession session) {
    return new SdJwtCredentialBuilderProvider(session);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(Config.Scope config) {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void postInit(KeycloakSessionFactory factory) {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId() {
    return PROVIDER_ID;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isIssuanceFormat() {
    // Reports that this builder's format is not an issuance format.
    return false;
  }

}
