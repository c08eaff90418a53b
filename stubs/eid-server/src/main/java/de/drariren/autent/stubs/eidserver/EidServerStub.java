// Stand-in for the eID-Server (BSI TR-03130 eID webservice); see EidServerStub and the README.
package de.drariren.autent.stubs.eidserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sun.xml.ws.api.security.CallbackHandlerFeature;

import de.dalrefen.gov.autent.common.WebServiceCallbackHandler;
import oasis.names.tc.dss._1_0.core.schema.InternationalStringType;
import oasis.names.tc.dss._1_0.core.schema.Result;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.ws.Endpoint;

/**
 * Stand-in for the eID-Server (BSI TR-03130 eID webservice, interface versions 2.0, 2.1.2 and 2.3.0): serves
 * useID, getResult and getServerInfo over HTTPS on the loopback address at /eID20, /eID212 and /eID230, with the
 * SOAP messages signed both ways by the WSDL's WS-Security policy. Its key store eid-server.p12 holds the key for
 * TLS and signatures (alias eid-server) and the certificate of the demo's signature key (alias eid-client). The
 * card reading (PAOS with the eID-Client) is not rebuilt: getResult answers with a fixed test card holder.
 */
public final class EidServerStub
{

  static final String OK = "http://www.bsi.bund.de/ecard/api/1.1/resultmajor#ok";

  static final String ERROR = "http://www.bsi.bund.de/ecard/api/1.1/resultmajor#error";

  static final String INCORRECT_PARAMETER = "http://www.bsi.bund.de/ecard/api/1.1/resultminor/al/common#incorrectParameter";

  private static final String STORE_PASSWORD = "eid-server";

  private static final SecureRandom RANDOM = new SecureRandom();

  private EidServerStub()
  {
  }

  /**
   * @param args the port (default 18443)
   */
  public static void main(String[] args) throws Exception
  {
    HttpsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18443);
    System.out.println("eID-Server stand-in listening on https://127.0.0.1:" + server.getAddress().getPort() + "/eID230");
  }

  /**
   * @param port the port to listen on, 0 for a free one
   * @return the started server
   */
  public static HttpsServer start(int port) throws Exception
  {
    // the three endpoints share service and port name, which Metro's JMX monitoring would register twice
    System.setProperty("com.sun.xml.ws.monitoring.endpoint", "false");
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = EidServerStub.class.getResourceAsStream("/eid-server.p12"))
    {
      keyStore.load(in, STORE_PASSWORD.toCharArray());
    }
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keyStore, STORE_PASSWORD.toCharArray());
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
    String baseUrl = "https://127.0.0.1:" + server.getAddress().getPort();

    CallbackHandlerFeature signing = new CallbackHandlerFeature(
      new WebServiceCallbackHandler((X509Certificate)keyStore.getCertificate("eid-client"),
                                    (PrivateKey)keyStore.getKey("eid-server", STORE_PASSWORD.toCharArray()),
                                    (X509Certificate)keyStore.getCertificate("eid-server")));
    Endpoint.create(new EidServer20(baseUrl), signing).publish(server.createContext("/eID20"));
    Endpoint.create(new EidServer212(baseUrl), signing).publish(server.createContext("/eID212"));
    Endpoint.create(new EidServer230(baseUrl), signing).publish(server.createContext("/eID230"));
    server.start();
    return server;
  }

  /**
   * @return a new random session ID of ASCII characters (the SDK turns the bytes into a string)
   */
  static byte[] newSessionId()
  {
    byte[] random = new byte[16];
    RANDOM.nextBytes(random);
    return HexFormat.of().formatHex(random).getBytes(StandardCharsets.US_ASCII);
  }

  /**
   * @return a new random pre-shared key for the TLS channel between eID-Client and eID-Server
   */
  static byte[] newKey()
  {
    byte[] key = new byte[32];
    RANDOM.nextBytes(key);
    return key;
  }

  static Result result(String major, String minor, String message)
  {
    Result result = new Result();
    result.setResultMajor(major);
    result.setResultMinor(minor);
    if (message != null)
    {
      InternationalStringType text = new InternationalStringType();
      text.setValue(message);
      result.setResultMessage(text);
    }
    return result;
  }
}
