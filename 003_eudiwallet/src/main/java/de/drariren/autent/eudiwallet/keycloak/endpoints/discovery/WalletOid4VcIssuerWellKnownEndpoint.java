/*
 * Builds the OpenID4VCI issuer metadata on every call from the current realm's URL. The issuer URL
 * comes from the session context and is reused as credential issuer, as the only authorization
 * server and as the base of the credential and session endpoints. The list of supported
 * credentials comes from WalletOid4VcCredentialMetadataLoader.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints.discovery;

import de.drariren.autent.eudiwallet.keycloak.models.OpenId4VciMetadata;

import java.util.List;

import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.services.Urls;
import org.keycloak.wellknown.WellKnownProvider;

/**
 * Serves the credential issuer metadata under /realms/{realm}/.well-known/openid-credential-issuer.
 */
public class WalletOid4VcIssuerWellKnownEndpoint implements WellKnownProvider {

  private final KeycloakSession keycloakSession;

  public WalletOid4VcIssuerWellKnownEndpoint(KeycloakSession keycloakSession) {
    this.keycloakSession = keycloakSession;
  }

  /**
   * The credential issuer is the realm's URL, e.g. http://127.0.0.1:18000/realms/eudiwallet.
   */
  public static String getIssuer(KeycloakContext context) {
    // Joins the context's base URI with the realm name; because it is static, other code can
    // compute the same issuer from any context.
    return Urls.realmIssuer(context.getUri().getBaseUri(), context.getRealm().getName());
  }

  @Override
  public Object getConfig() {
    String issuer = getIssuer(keycloakSession.getContext());
    return OpenId4VciMetadata.builder()
                             .credentialIssuer(issuer)
                             .authorizationServers(List.of(issuer))
                             .credentialEndpoint(issuer + "/oid4vci/secured/credential")
                             .sessionEndpoint(issuer + "/oid4vci/unsecured/session-endpoint")
                             .credentialsSupported(
                               WalletOid4VcCredentialMetadataLoader.loadSupportedCredentialsMetadata(keycloakSession))
                             .build();
  }

  @Override
  public void close() {
    // nothing to close
  }
}
