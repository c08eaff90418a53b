/*
 * Runs against the Keycloak instance that the KeycloakServer extension manages. Both tests call
 * its push helper with the same LPID JSON, once with the credentials of push-client and once with
 * those of other-client. Each test checks the status code, and the first also checks the shape of
 * the body.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.autent.eudiwallet.keycloak.KeycloakServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Pushing LPID data answers a pre-authorized code, for a client whose service account holds the
 * role push-credential only.
 */
@ExtendWith(KeycloakServer.class)
class PushCredentialHandlerIT
{

  private static final String LPID_DATA = """
    {"orgid": "ZO10000000000", "orgname": "Musterbetrieb",
     "addresse": {"strasse": "Heidestraße", "ort": "Köln"}}
    """;

  @Test
  void pushAnswersPreAuthorizedCode() throws Exception
  {
    HttpResponse<String> response = KeycloakServer.push("push-client", "push-secret", LPID_DATA);

    assertEquals(201, response.statusCode());
    // matches must cover the whole string, so the body has to be 43 to 49 letters or digits and
    // nothing else. The body is also the failure message, so a mismatch shows what came back.
    assertTrue(response.body().matches("[A-Za-z0-9]{43,49}"), response.body());
  }

  @Test
  void pushWithoutRoleIsForbidden() throws Exception
  {
    assertEquals(403, KeycloakServer.push("other-client", "other-secret", LPID_DATA).statusCode());
  }
}
