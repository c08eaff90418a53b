/*
 * Integration tests that run the demo application on a random port and point its eID webservice
 * client at an HTTPS eID-Server stub. The stub is started in a static field, before the Spring
 * context reads its properties. Pages are fetched through one shared HttpClient. Other tests build
 * EidService20, EidService212 and EidService230 directly on demo configurations whose WSDL path
 * and service URL carry the interface version suffix. The eID-Client stub is started only in the
 * test that follows the whole redirect flow.
 */
package de.drariren.autent.sdk.eidservice.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import de.bund.bsi.eid230.AttributeRequestType;
import de.bund.bsi.eid230.OperationsRequestorType;
import de.drariren.autent.sdk.eidservice.config.EidServiceConfiguration;
import de.drariren.autent.sdk.eidservice.demo.eidservice.EidServiceDemoConfiguration;
import de.drariren.autent.sdk.eidservice.demo.eidservice.EidWebService;
import de.drariren.autent.sdk.eidservice.eidservices.EidService20;
import de.drariren.autent.sdk.eidservice.eidservices.EidService212;
import de.drariren.autent.sdk.eidservice.eidservices.EidService230;
import de.drariren.autent.sdk.eidservice.exceptions.EidWebServiceException;
import de.drariren.autent.sdk.eidservice.tctoken.TCTokenType;
import de.drariren.autent.stubs.eidclient.EidClientStub;
import de.drariren.autent.stubs.eidserver.EidServerStub;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.ws.WebServiceException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The demo and the SDK against the stand-ins of the eID-Server and the eID-Client (stubs/).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EIDServiceDemoTest
{

  /**
   * Started during class initialisation so its port is known when the dynamic property source
   * runs; port 0 lets the system pick a free port, and the server serves all tests until stop.
   */
  private static final HttpsServer EID_SERVER = start();

  private static final String EID_SERVER_URL = "https://127.0.0.1:" + EID_SERVER.getAddress().getPort() + "/eID";

  private static final HttpClient HTTP = HttpClient.newHttpClient();

  @LocalServerPort
  private int port;

  @Autowired
  private EidServiceConfiguration config;

  /**
   * Wraps the checked exceptions of starting the stub so the static initialiser can call it; a
   * failure then shows up as an initialisation error of the test class.
   */
  private static HttpsServer start()
  {
    try
    {
      return EidServerStub.start(0);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Overrides eidservice.url before the application context is built, so the demo's own client
   * talks to the stub's 2.3.0 endpoint.
   */
  @DynamicPropertySource
  static void eidServerUrl(DynamicPropertyRegistry registry)
  {
    registry.add("eidservice.url", () -> EID_SERVER_URL + "230");
  }

  @AfterAll
  static void stop()
  {
    // Stops the stub with no delay once all tests of the class have run.
    EID_SERVER.stop(0);
  }

  /** the welcome page links to the eID-Client with this demo's TC token URL */
  @Test
  void welcomePage() throws Exception
  {
    // The expected link percent-encodes the demo's own TC token URL; with port 8080 the query
    // would be tcTokenURL=http%3A%2F%2Flocalhost%3A8080%2Feid-webservice-client%2Ftc-token.
    assertTrue(get("/").contains("href=\"http://127.0.0.1:24727/eID-Client?tcTokenURL=http%3A%2F%2Flocalhost%3A" + port
                               + "%2Feid-webservice-client%2Ftc-token\""));
  }

  /** the TC token from useID (interface 2.3.0), over TLS with signed SOAP */
  @Test
  void tcToken() throws Exception
  {
    String tcToken = get("/eid-webservice-client/tc-token");
    // The eCard server address comes from the stub's useID answer and shares the stub's port.
    assertTrue(tcToken.contains("<ServerAddress>https://127.0.0.1:" + EID_SERVER.getAddress().getPort() + "/eCard</ServerAddress>"));
    // The refresh address is the demo's refresh URL with a sessionId of 32 lower-case hex
    // characters appended.
    assertTrue(tcToken.matches(".*<RefreshAddress>http://localhost:" + port
                               + "/eid-webservice-client/refresh\\?sessionId=[0-9a-f]{32}</RefreshAddress>.*"));
    // each session has its own pre-shared key and ID
    String other = get("/eid-webservice-client/tc-token");
    // Compares the first occurrence of each element in two fresh tokens; both must be present, and
    // equal values would mean two sessions share an ID or a key.
    for ( String element : new String[]{"SessionIdentifier", "PSK"} )
    {
      Pattern value = Pattern.compile("<" + element + ">([^<]+)</" + element + ">");
      Matcher first = value.matcher(tcToken);
      Matcher second = value.matcher(other);
      assertTrue(first.find() && second.find());
      assertNotEquals(first.group(1), second.group(1));
    }
  }

  /** the eID-Client returns to the refresh address, the result page shows the eID data from getResult */
  @Test
  void resultPage() throws Exception
  {
    // The client stub follows the link the way an eID-Client would; it runs on its own port, so
    // only the path and query of the page's link are reused.
    HttpServer eidClient = EidClientStub.start(0);
    try
    {
      Matcher link = Pattern.compile("href=\"http://127.0.0.1:24727(/eID-Client\\?[^\"]+)\"").matcher(get("/"));
      assertTrue(link.find());
      HttpResponse<String> redirect = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + eidClient.getAddress().getPort()
                                                                                  + link.group(1)))
                                                           .build(),
                                                HttpResponse.BodyHandlers.ofString());
      // The stub answers 303 with a Location pointing back to the demo's refresh address, and that
      // address is then fetched to get the result page.
      assertEquals(303, redirect.statusCode());
      String page = HTTP.send(HttpRequest.newBuilder(URI.create(redirect.headers().firstValue("Location").get())).build(),
                              HttpResponse.BodyHandlers.ofString())
                        .body();
      // These values come from the stub's getResult answer; the level of assurance is shown as its
      // URI.
      assertTrue(page.contains("<span>ERIKA</span>"));
      assertTrue(page.contains("<span>KÖLN</span>"));
      assertTrue(page.contains("Age verified: <span>true</span>"));
      assertTrue(page.contains("Place verified: <span>true</span>"));
      assertTrue(page.contains("<span>http://bsi.bund.de/eID/LoA/hoch</span>"));
    }
    finally
    {
      eidClient.stop(0);
    }
  }

  /** an error from the eID-Client is shown without asking the eID-Server */
  @Test
  void resultPageOnError() throws Exception
  {
    // ResultMajor=error is enough for the page to show the minor code; the unknown session ID
    // shows that no stored session is needed on this path.
    String page = get("/eid-webservice-client/refresh?sessionId=unknown&ResultMajor=error&ResultMinor=cancelled");
    assertTrue(page.contains("ResultMinor: <span>cancelled</span>"));
    // The missing personal data section shows that getResult was not called.
    assertFalse(page.contains("Personal data"));
  }

  /** getServerInfo gives the interface version of the eID-Server */
  @Test
  void serverInfo()
  {
    // Uses the application's configuration bean, so the call passes through the running demo's TLS
    // and SOAP signing setup.
    assertEquals("2.3.0", EidWebService.getInstance(config).getServerInfo().getServerVersion().getVersionString());
  }

  /** the TC token from useID for the interface versions 2.0 and 2.1.2 */
  @Test
  void tcTokenOlderVersions()
  {
    // Each older interface reaches its own WSDL and stub endpoint through the version suffix; the
    // anonymous subclass supplies an empty request from that version's schema package.
    TCTokenType tcToken20 = new EidService20(config("20", "classpath:keys/eidservice-demo.p12", "eid-demo", "eid-client"))
    {

      @Override
      protected de.bund.bsi.eid20.UseIDRequestType getWebserviceRequest()
      {
        return new de.bund.bsi.eid20.UseIDRequestType();
      }
    }.getTcToken("https://sp.example/refresh?a=1");
    // A refresh URL that already has a query gets the session ID appended with '&'; one without a
    // query gets '?'.
    assertTrue(tcToken20.getRefreshAddress().matches("https://sp.example/refresh\\?a=1&sessionId=[0-9a-f]{32}"));

    TCTokenType tcToken212 = new EidService212(config("212", "classpath:keys/eidservice-demo.p12", "eid-demo", "eid-client"))
    {

      @Override
      protected de.bund.bsi.eid212.UseIDRequestType getWebserviceRequest()
      {
        return new de.bund.bsi.eid212.UseIDRequestType();
      }
    }.getTcToken("https://sp.example/refresh");
    assertTrue(tcToken212.getRefreshAddress().matches("https://sp.example/refresh\\?sessionId=[0-9a-f]{32}"));
    // The session identifier has 32 characters, the same length as the hex value in the refresh
    // address.
    assertEquals(32, tcToken212.getSessionIdentifier().length());
  }

  /** an error result of useID gives an EidWebServiceException; a request signed by an unknown key is refused */
  @Test
  void refusedRequests()
  {
    // Asking for age verification without an age makes the stub answer useID with an error result;
    // the SDK turns this into an EidWebServiceException that carries both result codes.
    EidWebServiceException error = assertThrows(EidWebServiceException.class,
                                                 () -> new EidService230(config("230", "classpath:keys/eidservice-demo.p12", "eid-demo", "eid-client"))
                                                 {

                                                   @Override
                                                   protected de.bund.bsi.eid230.UseIDRequestType getWebserviceRequest()
                                                   {
                                                     // age verification asked for without the age
                                                     OperationsRequestorType operations = new OperationsRequestorType();
                                                     operations.setAgeVerification(AttributeRequestType.REQUIRED);
                                                     de.bund.bsi.eid230.UseIDRequestType request = new de.bund.bsi.eid230.UseIDRequestType();
                                                     request.setUseOperations(operations);
                                                     return request;
                                                   }
                                                 }.getTcToken("https://sp.example/refresh"));
    assertEquals("http://www.bsi.bund.de/ecard/api/1.1/resultmajor#error", error.getMajorCode());
    assertTrue(error.getMinorCode().endsWith("#incorrectParameter"));

    // Signs with the server's key store and alias instead of the demo key, so the signature does
    // not match what the stub expects; getServerInfo needs no useID request, hence the null.
    EidService230 signedByServerKey = new EidService230(config("230", "classpath:eid-server.p12", "eid-server", "eid-server"))
    {

      @Override
      protected de.bund.bsi.eid230.UseIDRequestType getWebserviceRequest()
      {
        return null;
      }
    };
    // the stand-in refuses the signature; its unsigned fault answer is refused in turn
    assertThrows(WebServiceException.class, signedByServerKey::getServerInfo);
  }

  /**
   * Builds a demo configuration for one interface version; the truststore and the server
   * certificate alias stay fixed, the signing store, password and alias vary, and empty TLS values
   * leave mutual TLS off.
   */
  private static EidServiceConfiguration config(String version, String signatureKeystore, String password, String alias)
  {
    return new EidServiceDemoConfiguration("classpath:wsdl/eid" + version + "/eID.wsdl", EID_SERVER_URL + version,
                                           "classpath:keys/eidservice-demo.p12", "eid-demo", "eid-server",
                                           signatureKeystore, password, alias, "", "");
  }

  /**
   * Fetches a page of the running demo and returns only the body; the status code is not checked.
   */
  private String get(String path) throws Exception
  {
    return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                     HttpResponse.BodyHandlers.ofString())
               .body();
  }
}
