/*
 * Boots the demo application on a random port with its autent.url property pointing at a
 * SamlIdpStub on a free port, and walks its pages with a plain HttpClient the way a browser would.
 * The identity provider is started inside the @DynamicPropertySource method, so its URL exists
 * when the property is registered. The client does not follow redirects, so get sees each 302 and
 * followRedirects and postForm make the hops by hand. showsTheIdentityProvidersError arms an error
 * that only the next request to the identity provider receives.
 */
package de.drariren.autent.sdk.saml.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.autent.stubs.samlidp.SamlIdpStub;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.util.HtmlUtils;

/**
 * The demo running on a free port against the stand-in identity provider, driven as a browser would.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SamlDemoTest
{

  /**
   * newHttpClient does not follow redirects by default, which lets tests inspect each 302
   * Location.
   */
  private static final HttpClient BROWSER = HttpClient.newHttpClient();

  private static SamlIdpStub idp;

  @LocalServerPort
  private int port;

  @DynamicPropertySource
  static void identityProvider(DynamicPropertyRegistry registry) throws Exception
  {
    idp = SamlIdpStub.start(0);
    // A supplier is registered, so getUrl is read when Spring resolves autent.url.
    registry.add("autent.url", idp::getUrl);
  }

  @AfterAll
  static void stopIdp()
  {
    idp.stop();
  }

  @Test
  void welcomePageLinksBothEntrances() throws Exception
  {
    String page = get(demo("/")).body();

    // The welcome page must link the local eID-Client on port 24727, with the demo's own
    // ausweisapp2-entrance URL percent-encoded as tcTokenURL.
    assertTrue(page.contains("href=\"http://127.0.0.1:24727/eID-Client?tcTokenURL="
                             + URLEncoder.encode(demo("/ausweisapp2-entrance"), StandardCharsets.UTF_8) + "\""), page);
    assertTrue(page.contains("href=\"" + demo("/eidas-entrance") + "\""), page);
  }

  @Test
  void redirectBindingShowsTheAttributes() throws Exception
  {
    // The chain goes demo, identity provider, demo; followRedirects requires the last page to be a
    // 200.
    String page = followRedirects(demo("/ausweisapp2-entrance"));

    assertTrue(page.contains("BEISPIEL") && page.contains("LINDENWEG 5") && page.contains("(true, 18)"), page);
    // 64 lowercase hex digits are the 32 bytes of the restricted ID written out, two digits per
    // byte.
    assertTrue(Pattern.compile("Restricted ID: <span>[0-9a-f]{64}</span>").matcher(page).find(), page);
  }

  @Test
  void redirectToTheIdentityProviderCarriesOnlyTheBindingParameters() throws Exception
  {
    String location = get(demo("/ausweisapp2-entrance")).headers().firstValue("Location").orElseThrow();

    // Parameter names in their exact order, taken from each pair before its '='; anything extra or
    // reordered fails.
    assertEquals(List.of("SAMLRequest", "RelayState", "SigAlg", "Signature"),
                 Arrays.stream(URI.create(location).getRawQuery().split("&")).map(p -> p.split("=")[0]).toList());
  }

  @Test
  void postBindingShowsTheAttributes() throws Exception
  {
    // The entrance page holds a form to the identity provider; the first postForm returns the
    // identity provider's form page, and the second posts that to the demo and must get a 302
    // whose Location is then followed.
    String page = followRedirects(postForm(postForm(get(demo("/eidas-entrance")).body())));

    assertTrue(page.contains("ANNA") && page.contains("HAMBURG"), page);
  }

  @Test
  void showsTheIdentityProvidersError() throws Exception
  {
    // Only the next request reaching the identity provider gets this error, and that request comes
    // from the entrance below.
    idp.answerNextWithError("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed",
                            "urn:bos-bremen.de:SAML:minorCode:ECARD_ERROR", "cancellationByUser");

    String page = followRedirects(demo("/ausweisapp2-entrance"));

    assertTrue(page.contains("<h2>Error</h2>") && page.contains("client aborted authentication process"), page);
  }

  private String demo(String path)
  {
    return "http://localhost:" + port + path;
  }

  private static HttpResponse<String> get(String url) throws Exception
  {
    return BROWSER.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String followRedirects(String url) throws Exception
  {
    HttpResponse<String> answer = get(url);
    // At most 10 hops, so a redirect loop ends in a failed status assertion; each Location is
    // resolved against the URI that sent it, which also covers relative paths.
    for ( int i = 0 ; i < 10 && answer.statusCode() == 302 ; i++ )
    {
      answer = get(answer.uri().resolve(answer.headers().firstValue("Location").orElseThrow()).toString());
    }
    assertEquals(200, answer.statusCode(), answer.body());
    return answer.body();
  }

  /** Submits a page's auto-submitting form and returns where the answer sends the browser. */
  private static String postForm(String page) throws Exception
  {
    // The first action attribute on the page is the form's target.
    Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
    assertTrue(action.find(), page);
    StringBuilder form = new StringBuilder();
    // Every name/value input pair, in page order, is HTML-unescaped and then URL-encoded into the
    // form body.
    Matcher input = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
    while (input.find())
    {
      form.append(form.length() == 0 ? "" : "&").append(input.group(1)).append('=')
          .append(URLEncoder.encode(HtmlUtils.htmlUnescape(input.group(2)), StandardCharsets.UTF_8));
    }
    HttpResponse<String> answer = BROWSER.send(HttpRequest.newBuilder(URI.create(HtmlUtils.htmlUnescape(action.group(1))))
                                                          .header("Content-Type", "application/x-www-form-urlencoded")
                                                          .POST(HttpRequest.BodyPublishers.ofString(form.toString()))
                                                          .build(),
                                               HttpResponse.BodyHandlers.ofString());
    // A 302 yields its Location for the caller to follow; any other status yields the body, e.g.
    // the identity provider's next form page.
    return answer.statusCode() == 302 ? answer.headers().firstValue("Location").orElseThrow() : answer.body();
  }
}
