/*
 * Posts an empty form with no token to the realm's unsecured session endpoint. It expects 201 and
 * a JSON body whose session_id is not blank.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.drariren.autent.eudiwallet.keycloak.KeycloakServer;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.keycloak.util.JsonSerialization;

/**
 * The issuer session endpoint.
 */
@ExtendWith(KeycloakServer.class)
class UnsecuredEndpointsIT
{

  @Test
  void sessionEndpointAnswersSessionId() throws Exception
  {
    var response = KeycloakServer.postForm(KeycloakServer.realmUrl() + "/oid4vci/unsecured/session-endpoint", Map.of(), null);

    assertEquals(201, response.statusCode());
    // Jackson's get returns null when session_id is absent, so a missing field ends in a
    // NullPointerException rather than a failed assertion.
    assertFalse(JsonSerialization.mapper.readTree(response.body()).get("session_id").asText().isBlank());
  }
}
