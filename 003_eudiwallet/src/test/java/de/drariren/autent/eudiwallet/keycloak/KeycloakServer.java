/*
 * beforeAll does its work once per JVM, since a set static url makes later calls return at once.
 * It either adopts the keycloak.url property or starts keycloak.sh with KEYCLOAK_PORT, then polls
 * the realm every two seconds for up to fifteen minutes. Only a started process registers this
 * instance in the root store's global namespace, so JUnit calls close, and stops the process tree,
 * only in that case. The static helpers all send through one shared HttpClient and need url to be
 * set, so they work only after beforeAll has run.
 */
package de.drariren.autent.eudiwallet.keycloak;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.keycloak.util.JsonSerialization;

/**
 * Test fixture: starts the Keycloak with the extension once for all integration tests of a run
 * (003_eudiwallet/keycloak.sh, port -Dkeycloak.port, default 18010) and stops it when they are
 * done. With -Dkeycloak.url=http://127.0.0.1:18000 it uses a Keycloak that is already running.
 */
public class KeycloakServer implements BeforeAllCallback, ExtensionContext.Store.CloseableResource
{

  /**
   * The readiness poll waits for this realm to answer, not just the server, so tests never run
   * before the realm is imported.
   */
  public static final String REALM = "eudiwallet";

  public static final HttpClient HTTP = HttpClient.newHttpClient();

  /**
   * Set only after a 200 from the realm or from the keycloak.url property; null means startup has
   * not finished.
   */
  private static String url;

  /**
   * Stays null when an external Keycloak is used; close is registered only when this was set.
   */
  private static Process process;

  public static String realmUrl()
  {
    return url + "/realms/" + REALM;
  }

  public static String url()
  {
    return url;
  }

  /**
   * synchronized so that two test classes starting at once cannot launch two processes; the second
   * caller finds url set and returns.
   */
  @Override
  public synchronized void beforeAll(ExtensionContext context) throws Exception
  {
    if (url != null)
    {
      return;
    }
    if (System.getProperty("keycloak.url") != null)
    {
      url = System.getProperty("keycloak.url");
      return;
    }
    int port = Integer.getInteger("keycloak.port", 18010);
    // Merged stdout and stderr go to target/keycloak.log. Both that path and keycloak.sh are
    // resolved against the working directory.
    File log = new File("target/keycloak.log");
    ProcessBuilder processBuilder = new ProcessBuilder("bash", "keycloak.sh");
    processBuilder.environment().put("KEYCLOAK_PORT", String.valueOf(port));
    process = processBuilder.redirectErrorStream(true).redirectOutput(log).start();
    // Registered right after the start and before polling, so the process is still stopped when
    // startup times out.
    context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(KeycloakServer.class, this);
    String candidateUrl = "http://127.0.0.1:" + port;
    long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(15);
    // The loop also ends when the script exits, so a failed start is reported at once instead of
    // after the deadline.
    while (System.nanoTime() < deadline && process.isAlive())
    {
      try
      {
        // A refused connection arrives as an IOException and is ignored; a non-200 status also
        // means keep waiting.
        if (get(candidateUrl + "/realms/" + REALM).statusCode() == 200)
        {
          url = candidateUrl;
          return;
        }
      }
      catch (IOException ex)
      {
        // not listening yet
      }
      Thread.sleep(2000);
    }
    throw new IllegalStateException("Keycloak did not start, see " + log.getAbsolutePath());
  }

  @Override
  public void close() throws Exception
  {
    // Descendants are destroyed first, because destroying the bash process does not stop the
    // processes it started.
    process.descendants().forEach(ProcessHandle::destroy);
    process.destroy();
    // A graceful stop gets 60 seconds; after that every remaining process is killed forcibly.
    if (!process.waitFor(60, TimeUnit.SECONDS))
    {
      process.descendants().forEach(ProcessHandle::destroyForcibly);
      process.destroyForcibly();
    }
  }

  public static HttpResponse<String> get(String uri) throws IOException, InterruptedException
  {
    return HTTP.send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * POSTs a form, with a bearer token if one is given.
   */
  public static HttpResponse<String> postForm(String uri, Map<String, String> form, String bearerToken)
    throws IOException, InterruptedException
  {
    // Only values are URL-encoded, not keys; for example the value "a b" is sent as a+b.
    String body = form.entrySet()
                      .stream()
                      .map(entry -> entry.getKey() + "="
                                    + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
                      .collect(Collectors.joining("&"));
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri))
                                             .header("Content-Type", "application/x-www-form-urlencoded")
                                             .POST(HttpRequest.BodyPublishers.ofString(body));
    if (bearerToken != null)
    {
      request.header("Authorization", "Bearer " + bearerToken);
    }
    return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * POSTs LPID data to the push endpoint with the access token of the client's client credentials
   * grant.
   */
  public static HttpResponse<String> push(String clientId, String clientSecret, String lpidData)
    throws IOException, InterruptedException
  {
    HttpResponse<String> token = postForm(realmUrl() + "/protocol/openid-connect/token",
                                          Map.of("grant_type", "client_credentials",
                                                 "client_id", clientId,
                                                 "client_secret", clientSecret),
                                          null);
    // The client credentials token response must contain access_token, which is then sent as a
    // plain bearer token.
    return HTTP.send(HttpRequest.newBuilder(URI.create(realmUrl() + "/oid4vci/secured/push-credential"))
                                .header("Authorization",
                                        "Bearer " + JsonSerialization.mapper.readTree(token.body()).get("access_token").asText())
                                .header("Content-Type", "application/json")
                                .POST(HttpRequest.BodyPublishers.ofString(lpidData))
                                .build(),
                     HttpResponse.BodyHandlers.ofString());
  }

  /**
   * The access token of the admin user of the master realm (admin / admin, see keycloak.sh).
   */
  public static String adminToken() throws IOException, InterruptedException
  {
    HttpResponse<String> response = postForm(url + "/realms/master/protocol/openid-connect/token",
                                             Map.of("grant_type", "password",
                                                    "client_id", "admin-cli",
                                                    "username", "admin",
                                                    "password", "admin"),
                                             null);
    return JsonSerialization.mapper.readTree(response.body()).get("access_token").asText();
  }
}
