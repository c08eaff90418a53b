/*
 * Stateless factory for the mdoc builder; unlike the JWT factories it passes no format, because
 * the builder handles only this one.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Credential builder factory for the presentation format mso_mdoc_authenticated_channel.
 * see: OpenID4VCI
 */
public class MdocCredentialBuilderProviderFactory implements OpenId4VciCredentialBuilderProviderFactory {

  /**
   * The id is also the name of the credential format.
   */
  public static final String PROVIDER_ID = "mso_mdoc_authenticated_channel";

  @Override
  public OpenId4VciCredentialBuilderProvider create(KeycloakSession session) {
    return new MdocCredentialBuilderProvider(session);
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

  @Override
  public boolean isIssuanceFormat() {
    // Presentation only: the builder can collect mdoc claims but refuses to read a credential back
    // into a user.
    return false;
  }

}
