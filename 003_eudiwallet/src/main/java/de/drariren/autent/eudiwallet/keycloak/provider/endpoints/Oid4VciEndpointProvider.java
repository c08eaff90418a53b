package de.drariren.autent.eudiwallet.keycloak.provider.endpoints;

import de.drariren.autent.eudiwallet.keycloak.endpoints.EudiWalletEndpoints;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

/**
 * OpenID4VCI endpoint provider implementation. Returned EndpointResource is considered to be the realm-API entrypoint.
 */
public class Oid4VciEndpointProvider implements RealmResourceProvider {

  private final KeycloakSession keycloakSession;

  /**
   * Returns resource, from which a jax-rs endpoint can be constructed.
   */
  @Override
  public Object getResource() {
    // A new resource per call, bound to this provider's session; Keycloak serves it under the
    // realm path named by the factory id.
    return new EudiWalletEndpoints(keycloakSession);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {
  }

  public Oid4VciEndpointProvider(KeycloakSession keycloakSession) {
    this.keycloakSession = keycloakSession;
  }

}
