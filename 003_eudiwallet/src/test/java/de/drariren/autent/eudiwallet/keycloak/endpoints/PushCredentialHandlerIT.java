package de.drariren.autent.eudiwallet.keycloak.endpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.autent.eudiwallet.keycloak.KeycloakServer;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * W5: pushing LPID data answers a pre-authorized code, for a client whose service account holds the
 * role push-credential only.
 */
@ExtendWith(KeycloakServer.class)
class PushCredentialHandlerIT
{

  private static HttpResponse<String> push(String clientId, String clientSecret) throws Exception
  {
    String accessToken = KeycloakServer.clientToken(KeycloakServer.REALM, clientId, clientSecret);
    return KeycloakServer.HTTP.send(HttpRequest.newBuilder(URI.create(KeycloakServer.realmUrl() + "/oid4vci/secured/push-credential"))
                                               .header("Authorization", "Bearer " + accessToken)
                                               .header("Content-Type", "application/json")
                                               .POST(HttpRequest.BodyPublishers.ofString("""
                                                 {"orgid": "ZO10000000000", "orgname": "Musterbetrieb",
                                                  "addresse": {"strasse": "Heidestraße", "ort": "Köln"}}
                                                 """))
                                               .build(),
                                    HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void pushAnswersPreAuthorizedCode() throws Exception
  {
    HttpResponse<String> response = push("push-client", "push-secret");

    assertEquals(201, response.statusCode());
    assertTrue(response.body().matches("[A-Za-z0-9]{43,49}"), response.body());
  }

  @Test
  void pushWithoutRoleIsForbidden() throws Exception
  {
    assertEquals(403, push("other-client", "other-secret").statusCode());
  }
}
