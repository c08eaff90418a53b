/*
 * Creates a fresh realm through the admin REST API and then inspects it through the same API. Each
 * of the two flows must have exactly one execution, and its provider id must equal the flow alias.
 * The realm role push-credential must also be readable. admin sends every request with the
 * extension's admin token, and authenticatorOf uses it to list one flow's executions.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.autent.eudiwallet.keycloak.KeycloakServer;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.keycloak.util.JsonSerialization;

/**
 * A new realm gets the two wallet flows, each with its own authenticator, and the role
 * push-credential.
 */
@ExtendWith(KeycloakServer.class)
class KeycloakEventListenerIT
{

  /**
   * Sends one request to a path below /admin/realms. A null body becomes an empty body, so GET
   * requests carry no content. adminToken() is called again for each request.
   */
  private static HttpResponse<String> admin(String method, String path, String body) throws Exception
  {
    return KeycloakServer.HTTP.send(HttpRequest.newBuilder(URI.create(KeycloakServer.url() + "/admin/realms" + path))
                                               .header("Authorization", "Bearer " + KeycloakServer.adminToken())
                                               .header("Content-Type", "application/json")
                                               .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                                                 : HttpRequest.BodyPublishers.ofString(body))
                                               .build(),
                                    HttpResponse.BodyHandlers.ofString());
  }

  private static String authenticatorOf(String realm, String flowAlias) throws Exception
  {
    var executions = JsonSerialization.mapper.readTree(admin("GET",
                                                             "/" + realm + "/authentication/flows/" + flowAlias + "/executions",
                                                             null).body());
    // Exactly one execution is required, so a flow with an extra or a missing step fails here and
    // prints the executions it found.
    assertEquals(1, executions.size(), executions.toString());
    return executions.get(0).get("providerId").asText();
  }

  @Test
  void newRealmGetsFlowsAndRole() throws Exception
  {
    // The nanoTime suffix gives each run its own realm name. Repeated runs against the same server
    // therefore never ask for a realm that exists already, which would not answer 201.
    String realm = "new-realm-" + System.nanoTime();
    // An empty path posts to /admin/realms itself, which is where a new realm is created.
    assertEquals(201, admin("POST", "", "{\"realm\": \"" + realm + "\", \"enabled\": true}").statusCode());

    assertEquals("credential-authentication-flow", authenticatorOf(realm, "credential-authentication-flow"));
    assertEquals("pre-auth-code-flow", authenticatorOf(realm, "pre-auth-code-flow"));
    var role = admin("GET", "/" + realm + "/roles/push-credential", null);
    assertEquals(200, role.statusCode());
    assertTrue(role.body().contains("push-credential"));
  }
}
