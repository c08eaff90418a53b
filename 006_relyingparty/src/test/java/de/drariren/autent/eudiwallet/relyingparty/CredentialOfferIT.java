/*
 * Starts the relying party on a random port next to a real Keycloak that runs as a bash process.
 * It waits until the realm answers and points the relying party's issuer URL property at it. The
 * test then follows the credential offer from the entry page to the offer JSON. After all tests,
 * the Keycloak process and every process it started are stopped.
 */
package de.drariren.autent.eudiwallet.relyingparty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The credential offer against the real Keycloak with the 003 extension, started by
 * 003_eudiwallet/keycloak.sh (realm eudiwallet, push client with role push-credential) on port
 * -Dkeycloak.port (default 18210).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CredentialOfferIT {

  private static final HttpClient HTTP = HttpClient.newHttpClient();

  private static Process keycloak;

  private static String keycloakUrl;

  @LocalServerPort
  private int port;

  /**
   * Spring evaluates DynamicPropertySource methods while it builds the test context. Keycloak is
   * therefore launched and answering before the relying party reads elster.mock.lpid.issuer.url.
   */
  @DynamicPropertySource
  static void startKeycloak(DynamicPropertyRegistry registry) throws Exception {
    // Integer.getInteger reads the system property keycloak.port and falls back to 18210. The port
    // goes to the script through KEYCLOAK_PORT.
    int keycloakPort = Integer.getInteger("keycloak.port", 18210);
    keycloakUrl = "http://127.0.0.1:" + keycloakPort;
    ProcessBuilder processBuilder = new ProcessBuilder("bash", "../003_eudiwallet/keycloak.sh");
    processBuilder.environment().put("KEYCLOAK_PORT", String.valueOf(keycloakPort));
    // Standard output and error are merged into target/keycloak.log. The relative script path and
    // target/ resolve against the working directory, so the test must run from the module
    // directory.
    keycloak = processBuilder.redirectErrorStream(true).redirectOutput(new File("target/keycloak.log")).start();
    // Polls every 2 seconds for at most 15 minutes. It gives up early if the script process has
    // exited.
    long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(15);
    while (!isUp(keycloakUrl + "/realms/eudiwallet")) {
      if (!keycloak.isAlive() || System.nanoTime() > deadline) {
        throw new IllegalStateException("Keycloak did not start, see target/keycloak.log");
      }
      Thread.sleep(2000);
    }
    // The supplier reads keycloakUrl, which is set above and points at the running server.
    registry.add("elster.mock.lpid.issuer.url", () -> keycloakUrl);
  }

  @AfterAll
  static void stopKeycloak() throws Exception {
    // The children are destroyed first, because destroy on the bash process alone does not reach
    // the processes it started.
    keycloak.descendants().forEach(ProcessHandle::destroy);
    keycloak.destroy();
    // Waits up to 60 seconds for the script to end and ignores whether it did.
    keycloak.waitFor(60, TimeUnit.SECONDS);
  }

  @Test
  void credentialOfferCarriesThePreAuthorizedCodeOfKeycloak() throws Exception {
    String entry = get("http://127.0.0.1:" + port + "/elster/credential-offer-entry").body();
    // The offer link holds the relying party's own get-credential-offer URL in encoded form. For
    // example, :// and : appear as %3A%2F%2F and %3A.
    assertTrue(entry.contains("openid-credential-offer://?credential_offer_uri=http%3A%2F%2F127.0.0.1%3A" + port
        + "%2Felster%2Fget-credential-offer"));

    HttpResponse<String> response = get("http://127.0.0.1:" + port + "/elster/get-credential-offer");
    assertEquals(200, response.statusCode());
    Map<String, Object> offer = JSONObjectUtils.parse(response.body());
    assertEquals(keycloakUrl + "/realms/eudiwallet", offer.get("credential_issuer"));
    assertEquals(List.of("https://elster.de/credential/lpid_JWT_JSON"), offer.get("credential_configuration_ids"));
    Map<String, Object> grant = JSONObjectUtils.getJSONObject(JSONObjectUtils.getJSONObject(offer, "grants"),
        "urn:ietf:params:oauth:grant-type:pre-authorized_code");
    // The code must be 43 to 49 letters or digits, the same shape PushCredentialHandlerIT expects
    // from Keycloak's push endpoint.
    assertTrue(((String)grant.get("pre-authorized_code")).matches("[A-Za-z0-9]{43,49}"), response.body());
  }

  /**
   * Any exception, such as a refused connection while Keycloak is still starting, counts as not
   * up, so the loop keeps waiting.
   */
  private static boolean isUp(String url) {
    try {
      return get(url).statusCode() == 200;
    } catch (Exception e) {
      return false;
    }
  }

  private static HttpResponse<String> get(String url) throws Exception {
    return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
  }
}
