package de.drariren.autent.eudiwallet.relyingparty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.authlete.sd.Disclosure;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.sun.net.httpserver.HttpServer;

import de.drariren.autent.stubs.wallet.presentation.PresentationWallet;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The pages, request objects, wallet answers, polling, metadata and JWKS through the running
 * relying party, with a browser (an HTTP client keeping its cookies) and the stand-in wallet of
 * stubs/wallet; then the rules they rest on.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RelyingPartyTest {

  /**
   * Static because a static DynamicPropertySource method starts it and the AfterAll method stops
   * it. One server serves all tests.
   */
  private static HttpServer walletServer;

  private final PresentationWallet wallet = new PresentationWallet();

  /**
   * JUnit creates a new instance per test method by default, so each test starts with a browser
   * that holds no cookies.
   */
  private final HttpClient browser = newBrowser();

  @LocalServerPort
  private int port;

  @DynamicPropertySource
  static void walletUrl(DynamicPropertyRegistry registry) throws Exception {
    // Port 0 lets the system pick a free port, and the port actually bound is read back from the
    // server address.
    walletServer = PresentationWallet.start(0);
    registry.add("rp.open.wallet.url", () -> "http://127.0.0.1:" + walletServer.getAddress().getPort() + "/wallet");
  }

  @AfterAll
  static void stopWallet() {
    walletServer.stop(0);
  }

  @Test
  void mainPageShowsStateAndLinks() throws Exception {
    String page = get(browser, "/").body();

    // The state is the 36-character lowercase hex-and-dash value in the code element. Every
    // further link on the page is expected to contain it.
    String state = find(page, "<code>([0-9a-f-]{36})</code>");
    assertTrue(page.contains(url("/rp-auth-request/" + state + "?rar_type=LPID")));
    for (String format : List.of("SD_JWT_VC", "MDOC")) {
      for (String loa : List.of("HIGH", "SUBSTANTIAL")) {
        // loa, format and rar_type sit inside an encoded query, where %3D and %26 stand for = and
        // &. Two formats times two levels give four seed-credential links.
        assertTrue(page.contains(state + "?loa%3D" + loa + "%26format%3D" + format + "%26rar_type%3DSEED_CREDENTIAL"));
      }
    }
    assertTrue(page.contains("href=\"/start\""));
    assertTrue(page.contains("href=\"/elster/credential-offer-entry\""));
    assertTrue(page.contains(url("/workflow-state/" + state)));
  }

  @Test
  void startMembershipAndInterestedPages() throws Exception {
    String start = get(browser, "/start").body();
    assertTrue(start.contains("href=\"/membership\"") && start.contains("href=\"/register-as-interested\""));

    String membership = get(browser, "/membership").body();
    // The membership page must have four links with loa HIGH. The interested page must have four
    // same-device and four cross-browser links with SUBSTANTIAL, and [^"]* keeps each match inside
    // one attribute.
    assertEquals(4, count(membership, "loa%3DHIGH%26format%3D"));

    String interested = get(browser, "/register-as-interested").body();
    assertEquals(4, count(interested, "/rp-auth-request/[^\"]*loa%3DSUBSTANTIAL"));
    assertEquals(4, count(interested, "/rp-auth-request-cross-browser/[^\"]*loa%3DSUBSTANTIAL"));
    assertTrue(interested.contains("/workflow-state/"));
  }

  @Test
  void requestObjectIsSignedAndCarriesTheRequest() throws Exception {
    String page = get(browser, "/").body();
    String state = find(page, "<code>([0-9a-f-]{36})</code>");
    // /jwks answers a bare JSON array of keys, so it is wrapped as {"keys": …} to parse it as a
    // JWK set. The first key is then used to verify signatures.
    ECKey rpKey = JWKSet.parse("{\"keys\":" + get(browser, "/jwks").body() + "}").getKeys().getFirst().toECKey();

    // The request object comes back as a compact JWS, and it must verify against the key published
    // at /jwks.
    JWSObject requestObject = JWSObject.parse(get(browser, "/rp-auth-request/" + state + "?loa=SUBSTANTIAL&format=MDOC&rar_type=LPID").body());
    assertTrue(requestObject.verify(new ECDSAVerifier(rpKey)));
    Map<String, Object> claims = requestObject.getPayload().toJSONObject();
    assertEquals(state, claims.get("state"));
    assertEquals("SUBSTANTIAL", claims.get("acr_values"));
    assertEquals(url("/rp-auth-response"), claims.get("response_uri"));
    // iat must lie within 60 seconds of now, measured in seconds. A value in milliseconds would be
    // off by far more.
    assertTrue(Math.abs(((Number)claims.get("iat")).longValue() - Instant.now().getEpochSecond()) < 60, "iat in seconds");
    String definition = JSONObjectUtils.toJSONString((Map<String, Object>)claims.get("presentation_definition"));
    // Asking for MDOC with LPID must give a definition naming mso_mdoc_authenticated_channel and a
    // path to orgid.
    assertTrue(definition.contains("mso_mdoc_authenticated_channel") && definition.contains("$[`orgid`]"));

    JWSObject crossBrowser = JWSObject.parse(get(browser, "/rp-auth-request-cross-browser/" + state + "?rar_type=SEED_CREDENTIAL").body());
    assertTrue(crossBrowser.verify(new ECDSAVerifier(rpKey)));
    // The cross-browser request has no loa parameter, yet it still carries SUBSTANTIAL.
    assertEquals("SUBSTANTIAL", crossBrowser.getPayload().toJSONObject().get("acr_values"));
    assertTrue(crossBrowser.getPayload().toString().contains("$[`family_name`]"));
  }

  @Test
  void sdJwtAnswerShowsTheDisclosures() throws Exception {
    // walletLink picks the same-device SD-JWT seed-credential link from the interested page. One
    // GET with redirects followed must end on the final page.
    String finalScreen = get(browser, walletLink(get(browser, "/register-as-interested").body(), "/rp-auth-request/", "SD_JWT_VC%26rar_type%3DSEED_CREDENTIAL")).body();

    assertTrue(finalScreen.contains("Thank you for your interest"));
    assertTrue(finalScreen.contains("<td>family_name</td><td>Mustermann</td>"));
    assertTrue(finalScreen.contains("<td>birth_date</td><td>1964-08-12</td>"));
    assertFalse(finalScreen.contains("could not be validated"));
  }

  @Test
  void mdocAnswerShowsTheData() throws Exception {
    String finalScreen = get(browser, walletLink(get(browser, "/membership").body(), "/rp-auth-request/", "MDOC%26rar_type%3DLPID")).body();

    assertTrue(finalScreen.contains("Welcome, new member"));
    assertTrue(finalScreen.contains("<td>orgid</td><td>ZO10000000000</td>"));
    assertFalse(finalScreen.contains("could not be validated"));
  }

  @Test
  void errorAnswerAndOtherBrowser() throws Exception {
    String link = walletLink(get(browser, "/").body(), "/rp-auth-request/", "SD_JWT_VC%26rar_type%3DLPID");
    // The test fetches the request object itself so that it can send an error answer instead of a
    // presentation.
    Map<String, Object> request = wallet.fetchRequestObject(requestUri(link));
    String answer = "error=access_denied&error_description=User%20cancelled&state=" + request.get("state");
    // No mdoc nonce is given for a non-mdoc answer. wallet.post returns the URL the browser then
    // opens.
    String errorPage = get(browser, wallet.post(request, wallet.encrypt(answer, request, null))).body();
    assertTrue(errorPage.contains("<span>access_denied</span>"));
    assertTrue(errorPage.contains("<span>User cancelled</span>"));

    String crossBrowserLink = walletLink(get(browser, "/register-as-interested").body(), "/rp-auth-request-cross-browser/", "SD_JWT_VC%26rar_type%3DLPID");
    String redirectUri = wallet.present(crossBrowserLink);
    // A fresh browser without the session cookie gets a hint to continue elsewhere. The original
    // browser, opening the same URI, sees the presented data.
    assertTrue(get(newBrowser(), redirectUri).body().contains("Please continue in the browser where you started."));
    assertTrue(get(browser, redirectUri).body().contains("<td>orgname</td>"));
  }

  @Test
  void workflowStateForPolling() throws Exception {
    String page = get(browser, "/").body();
    String state = find(page, "<code>([0-9a-f-]{36})</code>");
    // Before any answer, the polling endpoint reports the workflow as not completed.
    assertEquals("AUTHENTICATION_NOT_COMPLETED", workflowState(state).get("state"));

    String redirectUri = wallet.present(walletLink(page, "/rp-auth-request/", "MDOC%26rar_type%3DSEED_CREDENTIAL"));

    Map<String, Object> completed = workflowState(state);
    assertEquals("AUTHENTICATION_COMPLETED", completed.get("state"));
    // After the wallet presents, polling reports completion, with the same redirect URI that the
    // wallet received.
    assertEquals(redirectUri, completed.get("redirectUrl"));
  }

  @Test
  void metadataAndJwks() throws Exception {
    Map<String, Object> metadata = JSONObjectUtils.parse(get(browser, "/wallet/.well-known/metadata").body());
    assertEquals(url("/rp-auth-response"), metadata.get("auth_response_url"));
    assertEquals(url("/jwks"), metadata.get("jwks_uri"));
    // The aud value is fixed and does not follow the random port.
    assertEquals("openid4vci://127.0.0.1:24727/wallet", metadata.get("aud"));

    ECKey jwk = JWKSet.parse("{\"keys\":" + get(browser, (String)metadata.get("jwks_uri")).body() + "}").getKeys().getFirst().toECKey();
    // The published key must carry no private part.
    assertFalse(jwk.isPrivate());
  }

  @Test
  void sdJwtValidationRules() throws Exception {
    String link = walletLink(get(browser, "/membership").body(), "/rp-auth-request/", "SD_JWT_VC%26rar_type%3DSEED_CREDENTIAL");
    Map<String, Object> request = wallet.fetchRequestObject(requestUri(link));

    // wrong nonce in the key binding JWT
    String otherNonce = wallet.sdJwt(withNonce(request, "other"), "eudiTestClient");
    assertTrue(answerSdJwt(request, otherNonce).contains("could not be validated"));
    // wrong audience in the key binding JWT
    assertTrue(answerSdJwt(request, wallet.sdJwt(request, "otherClient")).contains("could not be validated"));

    // a disclosure whose digest the issuer did not sign is left out
    String sdJwt = wallet.sdJwt(request, "eudiTestClient");
    // Replaces the first disclosure between tildes with one whose digest the issuer never signed.
    // The page must drop the forged value but still show signed claims.
    String forged = new Disclosure("given_name", "Forged").getDisclosure();
    String tampered = answerSdJwt(request, sdJwt.replaceFirst("~[^~]+~", "~" + forged + "~"));
    assertFalse(tampered.contains("Forged"));
    assertTrue(tampered.contains("<td>birth_date</td>"));

    // a changed issuer JWT payload breaks the HMAC
    String[] parts = sdJwt.split("\\.", 3);
    Map<String, Object> payload = JSONObjectUtils.parse(new Base64URL(parts[1]).decodeToString());
    // Only the payload changes (iat becomes 1), while the original signature part is kept.
    payload.put("iat", 1);
    String changed = parts[0] + "." + Base64URL.encode(JSONObjectUtils.toJSONString(payload)) + "." + parts[2];
    assertTrue(answerSdJwt(request, changed).contains("could not be validated"));
  }

  @Test
  void mdocValidationRules() throws Exception {
    String link = walletLink(get(browser, "/membership").body(), "/rp-auth-request/", "MDOC%26rar_type%3DSEED_CREDENTIAL");
    Map<String, Object> request = wallet.fetchRequestObject(requestUri(link));
    // One mdoc nonce is given to encrypt for every answer below. Only the mdoc is built with other
    // values.
    Base64URL mdocNonce = Base64URL.encode("mdoc-generated-nonce");

    // a MAC over another nonce, or over another mdoc nonce than the one in apu
    String otherNonce = wallet.mdoc(withNonce(request, "other"), "eudiTestClient", mdocNonce);
    assertTrue(answerMdoc(request, otherNonce, mdocNonce).contains("could not be validated"));
    // The mdoc is built over another-nonce, while the encrypted answer carries mdocNonce.
    String otherApu = wallet.mdoc(request, "eudiTestClient", Base64URL.encode("another-nonce"));
    assertTrue(answerMdoc(request, otherApu, mdocNonce).contains("could not be validated"));
    // issued under a certificate that the relying party does not trust (rp.mdoc.trusted-issuers)
    PresentationWallet untrusted = new PresentationWallet(getClass().getResourceAsStream("/rp-keystore.p12"), "changeit");
    assertTrue(answerMdoc(request, untrusted.mdoc(request, "eudiTestClient", mdocNonce), mdocNonce).contains("could not be validated"));
  }

  @Test
  void unknownStateOrUnreadableAnswerGives400() throws Exception {
    // Accept asks for HTML, and the content-type check below shows the error still comes back as
    // plain text.
    HttpResponse<String> unknown = browser.send(HttpRequest.newBuilder(URI.create(url("/rp-auth-request/unknown?rar_type=LPID")))
        .header("Accept", "text/html")
        .build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(400, unknown.statusCode());
    // the state is echoed as text, never as a page
    assertTrue(unknown.headers().firstValue("Content-Type").orElseThrow().startsWith("text/plain"));
    assertEquals(400, get(browser, "/rp-auth-request-cross-browser/unknown?rar_type=LPID").statusCode());
    assertEquals(400, get(browser, "/workflow-state/unknown").statusCode());
    // An unknown state is rejected when posting an answer as well.
    assertEquals(400, postAnswer("unknown", "x").statusCode());

    String page = get(browser, "/").body();
    String state = find(page, "<code>([0-9a-f-]{36})</code>");
    Map<String, Object> otherRequest = wallet.fetchRequestObject(requestUri(walletLink(get(browser, "/").body(), "/rp-auth-request/", "SD_JWT_VC%26rar_type%3DLPID")));
    // encrypted to the ephemeral key of another workflow
    assertEquals(400, postAnswer(state, wallet.encrypt("vp_token=x&state=" + state, otherRequest, null)).statusCode());
    assertEquals(400, postAnswer(state, "not a JWE").statusCode());
    // Neither rejected post may complete the workflow.
    assertEquals("AUTHENTICATION_NOT_COMPLETED", workflowState(state).get("state"));
  }

  @Test
  void otherBrowserOfSameDeviceFlowGets400() throws Exception {
    String redirectUri = wallet.present(walletLink(get(browser, "/").body(), "/rp-auth-request/", "SD_JWT_VC%26rar_type%3DLPID"));
    // Unlike the cross-browser flow, opening a same-device redirect in another browser gets 400
    // rather than a hint page.
    assertEquals(400, get(newBrowser(), redirectUri).statusCode());
  }

  private String answerSdJwt(Map<String, Object> request, String sdJwt) throws Exception {
    String plaintext = "vp_token=" + PresentationWallet.vpToken(sdJwt) + "&state=" + request.get("state");
    return get(browser, wallet.post(request, wallet.encrypt(plaintext, request, null))).body();
  }

  private String answerMdoc(Map<String, Object> request, String mdoc, Base64URL mdocNonce) throws Exception {
    String plaintext = "vp_token=" + mdoc + "&state=" + request.get("state");
    return get(browser, wallet.post(request, wallet.encrypt(plaintext, request, mdocNonce))).body();
  }

  private static Map<String, Object> withNonce(Map<String, Object> request, String nonce) {
    Map<String, Object> copy = new HashMap<>(request);
    copy.put("nonce", nonce);
    return copy;
  }

  private Map<String, Object> workflowState(String state) throws Exception {
    return JSONObjectUtils.parse(get(browser, "/workflow-state/" + state).body());
  }

  private HttpResponse<String> postAnswer(String state, String vpToken) throws Exception {
    return browser.send(HttpRequest.newBuilder(URI.create(url("/rp-auth-response")))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("vp_token=" + vpToken + "&state=" + state))
        .build(), HttpResponse.BodyHandlers.ofString());
  }

  private HttpResponse<String> get(HttpClient client, String pathOrUrl) throws Exception {
    // Paths are prefixed with the local base URL. Full URLs, such as wallet links and redirect
    // URIs, are used as they are.
    String target = pathOrUrl.startsWith("http") ? pathOrUrl : url(pathOrUrl);
    return client.send(HttpRequest.newBuilder(URI.create(target)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private String url(String path) {
    return "http://127.0.0.1:" + port + path;
  }

  private static HttpClient newBrowser() {
    // Redirect.NORMAL follows redirects except from HTTPS to HTTP. The CookieManager keeps the
    // session between requests of one browser.
    return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
  }

  /**
   * The wallet link on a page whose request_uri has the given path and ends with the given text.
   */
  private static String walletLink(String page, String path, String ending) {
    // Matches the first href to a …/wallet? URL whose text contains path and ends with ending just
    // before the closing quote. Pattern.quote makes both literal. The HTML escape &amp; is turned
    // back into & so the link can be requested.
    return find(page, "href=\"(http[^\"]*/wallet\\?[^\"]*" + Pattern.quote(path) + "[^\"]*" + Pattern.quote(ending) + ")\"").replace("&amp;", "&");
  }

  private static String requestUri(String walletLink) {
    // 12 is the length of "request_uri=". Everything after it is URL-decoded, so request_uri must
    // be the last parameter of the link.
    return URLDecoder.decode(walletLink.substring(walletLink.indexOf("request_uri=") + 12), StandardCharsets.UTF_8);
  }

  private static String find(String text, String regex) {
    Matcher matcher = Pattern.compile(regex).matcher(text);
    // When nothing matches, the test fails with the regex as message. Otherwise the first group of
    // the first match is returned.
    assertTrue(matcher.find(), regex);
    return matcher.group(1);
  }

  private static int count(String text, String regex) {
    // Counts the non-overlapping matches over the whole text.
    return (int)Pattern.compile(regex).matcher(text).results().count();
  }
}
