package de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder;

/**
 * Credential builder factory for the issuance format jwt_json; only its id differs from jwt_vc_json.
 * see: OpenID4VCI
 */
public class JwtJsonCredentialBuilderProviderFactory extends JwtVcJsonCredentialBuilderProviderFactory {

  public static final String PROVIDER_ID = "jwt_json";

  @Override
  public String getId() {
    return PROVIDER_ID;
  }

}
