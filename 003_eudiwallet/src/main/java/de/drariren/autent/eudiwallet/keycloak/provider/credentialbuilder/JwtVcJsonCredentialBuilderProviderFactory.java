/*
 * Stateless factory that creates a JwtCredentialBuilderProvider for its own id; the jwt_json
 * factory subclasses it and overrides only the id.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Credential builder factory for the issuance format jwt_vc_json (the seed credential).
 * see: OpenID4VCI
 */
public class JwtVcJsonCredentialBuilderProviderFactory implements OpenId4VciCredentialBuilderProviderFactory {

  public static final String PROVIDER_ID = "jwt_vc_json";

  @Override
  public OpenId4VciCredentialBuilderProvider create(KeycloakSession session) {
    // Passes getId() instead of the constant, so the subclass's override gives a builder with
    // format "jwt_json".
    return new JwtCredentialBuilderProvider(session, getId());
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
    // Credentials in this format are issued, not only presented.
    return true;
  }

}
