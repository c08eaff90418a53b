// Stand-in for the eID-Client (the citizen's local eID app); see the README.
package de.drariren.autent.stubs.eidclient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the eID-Client (the citizen's local eID app) at http://127.0.0.1:24727/eID-Client: it fetches the TC
 * token from the tcTokenURL and sends the browser on to the token's RefreshAddress with ResultMajor=ok. The card
 * reading with the eID-Server (PAOS) is not rebuilt.
 */
public final class EidClientStub
{

  private EidClientStub()
  {
  }

  /**
   * @param args the port (default 24727, where the eID-Client link points)
   */
  public static void main(String[] args) throws IOException
  {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 24727);
    System.out.println("eID-Client stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/eID-Client");
  }

  /**
   * @param port the port to listen on, 0 for a free one
   * @return the started server
   */
  public static HttpServer start(int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/eID-Client", EidClientStub::handle);
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange) throws IOException
  {
    try (exchange)
    {
      String tcTokenUrl = null;
      for ( String parameter : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&") )
      {
        if (parameter.startsWith("tcTokenURL="))
        {
          tcTokenUrl = URLDecoder.decode(parameter.substring("tcTokenURL=".length()), StandardCharsets.UTF_8);
        }
      }
      if (tcTokenUrl == null)
      {
        exchange.sendResponseHeaders(400, -1);
        return;
      }
      String refreshAddress;
      try
      {
        HttpResponse<InputStream> tcToken = HttpClient.newHttpClient()
                                                      .send(HttpRequest.newBuilder(URI.create(tcTokenUrl)).build(),
                                                            HttpResponse.BodyHandlers.ofInputStream());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        refreshAddress = factory.newDocumentBuilder()
                                .parse(tcToken.body())
                                .getElementsByTagNameNS("*", "RefreshAddress")
                                .item(0)
                                .getTextContent()
                                .trim();
      }
      catch (Exception e)
      {
        // no usable TC token: the eID-Client has nowhere to return to
        byte[] message = ("could not read the TC token: " + e).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(502, message.length);
        exchange.getResponseBody().write(message);
        return;
      }
      exchange.getResponseHeaders()
              .add("Location", refreshAddress + (refreshAddress.contains("?") ? "&" : "?") + "ResultMajor=ok");
      exchange.sendResponseHeaders(303, -1);
    }
  }
}
