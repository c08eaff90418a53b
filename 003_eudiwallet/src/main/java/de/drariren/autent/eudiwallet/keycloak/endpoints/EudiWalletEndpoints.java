/*
 * Root JAX-RS resource that routes paths under "secured" and "unsecured" to sub-resources, created
 * on each call with the same session.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints;

import jakarta.ws.rs.Path;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.KeycloakSession;

@Slf4j
@RequiredArgsConstructor
public class EudiWalletEndpoints {

  private final KeycloakSession keycloakSession;

  @Path("secured")
  public SecuredEndpoints getSecuredEndpoint() {
    // Creating SecuredEndpoints authenticates the bearer token in its constructor, so an invalid
    // token fails here.
    return new SecuredEndpoints(keycloakSession);
  }

  @Path("unsecured")
  public UnsecuredEndpoints getUnSecuredEndpoint() {
    return new UnsecuredEndpoints(keycloakSession);
  }

}
