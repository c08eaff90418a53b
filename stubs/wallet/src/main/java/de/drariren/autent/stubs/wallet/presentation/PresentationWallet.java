// Stand-in for the EUDI wallet app, presentation side: see the class comment.
package de.drariren.autent.stubs.wallet.presentation;

import com.authlete.mdoc.DeviceSigned;
import com.authlete.mdoc.Document;
import com.authlete.mdoc.IssuerSigned;
import com.authlete.sd.Disclosure;
import com.authlete.sd.SDJWT;
import com.authlete.sd.SDObjectBuilder;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDHEncrypter;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.sun.net.httpserver.HttpServer;

import de.drariren.autent.eudiwallet.ecdh.KeyService;
import de.drariren.autent.eudiwallet.mdl.MdocDeviceSigned;
import de.drariren.autent.eudiwallet.mdl.MdocIssuerSigned;
import de.drariren.autent.eudiwallet.mdl.SessionTranscript;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the EUDI wallet app, presentation side (OpenID4VP against the relying party 006).
 * It takes a wallet link ({wallet url}?client_id=…&request_uri=…), fetches the request object,
 * builds an SD-JWT VC or an mdoc from its own key, certificate and holder data, encrypts the answer
 * to rp_eph_pub, posts it to the response_uri and hands on the redirect_uri. Started as a program,
 * it listens on a loopback port and redirects the browser that opened the link to that URI.
 */
public class PresentationWallet
{

  private static final String DOC_TYPE = "eu.europa.ec.eudi.pid.1";

  /**
   * The data the wallet holds; it discloses the requested attributes found here.
   */
  private static final Map<String, Object> HOLDER_DATA = new LinkedHashMap<>();

  static
  {
    Security.addProvider(new BouncyCastleProvider());
    HOLDER_DATA.put("family_name", "Mustermann");
    HOLDER_DATA.put("given_name", "Erika");
    HOLDER_DATA.put("birth_date", "1964-08-12");
    HOLDER_DATA.put("age_over_18", "true");
    HOLDER_DATA.put("birth_place", "Berlin");
    HOLDER_DATA.put("orgid", "ZO10000000000");
    HOLDER_DATA.put("orgname", "Musterbetrieb Max Muster");
    HOLDER_DATA.put("ustid", "DE124356789");
  }

  private final HttpClient httpClient = HttpClient.newHttpClient();

  private final ECKey key;

  private final X509Certificate certificate;

  /**
   * Takes the wallet's EC P-256 key and its self-signed certificate from its key store wallet.p12
   * (the relying party 006 trusts this certificate as mdoc issuer).
   */
  public PresentationWallet()
  {
    this(PresentationWallet.class.getResourceAsStream("/wallet.p12"), "wallet-stub");
  }

  /**
   * Takes the EC P-256 key and certificate of the first entry of a PKCS12 key store.
   */
  @SneakyThrows
  public PresentationWallet(InputStream keyStore, String password)
  {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(keyStore, password.toCharArray());
    String alias = store.aliases().nextElement();
    certificate = (X509Certificate)store.getCertificate(alias);
    key = new ECKey.Builder(Curve.P_256, (ECPublicKey)certificate.getPublicKey())
      .privateKey((PrivateKey)store.getKey(alias, password.toCharArray()))
      .build();
  }

  /**
   * Answers a wallet link of the relying party.
   *
   * @return the redirect_uri the relying party answers
   */
  public String present(String walletLink)
  {
    Map<String, String> linkParameters = queryParameters(URI.create(walletLink).getRawQuery());
    String clientId = linkParameters.get("client_id");
    Map<String, Object> requestObject = fetchRequestObject(linkParameters.get("request_uri"));
    Base64URL mdocGeneratedNonce = isMdocRequested(requestObject) ? Base64URL.encode(randomBytes()) : null;
    String vpToken = mdocGeneratedNonce == null ? vpToken(sdJwt(requestObject, clientId))
      : mdoc(requestObject, clientId, mdocGeneratedNonce);
    String plaintext = "vp_token=" + vpToken + "&state=" + requestObject.get("state");
    return post(requestObject, encrypt(plaintext, requestObject, mdocGeneratedNonce));
  }

  /**
   * Gets the signed request object and returns its payload.
   */
  @SneakyThrows
  public Map<String, Object> fetchRequestObject(String requestUri)
  {
    String jws = httpClient.send(HttpRequest.newBuilder(URI.create(requestUri)).build(), HttpResponse.BodyHandlers.ofString())
      .body();
    return JWSObject.parse(jws).getPayload().toJSONObject();
  }

  /**
   * Builds the SD-JWT VC with one disclosure per requested attribute: the issuer JWT is HS256 keyed
   * with the ECDH secret of the wallet key and rp_eph_pub and carries the wallet certificate as
   * x5c; the key binding JWT (ES256) carries nonce and aud.
   */
  @SneakyThrows
  public String sdJwt(Map<String, Object> requestObject, String clientId)
  {
    List<Disclosure> disclosures = disclosedData(requestObject);
    SDObjectBuilder builder = new SDObjectBuilder();
    disclosures.forEach(builder::putSDClaim);
    builder.putClaim("iat", Instant.now().getEpochSecond());
    builder.putClaim("cnf", Map.of("jwk", key.toPublicJWK().toJSONObject()));
    JWSObject credential = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.HS256).type(new JOSEObjectType("vc+sd-jwt"))
      .x509CertChain(List.of(Base64.encode(certificate.getEncoded())))
      .build(), new Payload(builder.build()));
    credential.sign(new MACSigner(KeyService.deriveKeyFrom(key.toECPrivateKey(), rpEphPub(requestObject))));
    SDJWT sdJwt = new SDJWT(credential.serialize(), disclosures);

    Map<String, Object> bindingClaims = new HashMap<>();
    bindingClaims.put("nonce", requestObject.get("nonce"));
    bindingClaims.put("aud", clientId);
    bindingClaims.put("iat", Instant.now().getEpochSecond());
    bindingClaims.put("sd_hash", sdJwt.getSDHash());
    JWSObject binding = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.ES256).type(new JOSEObjectType("kb+jwt")).build(),
                                      new Payload(bindingClaims));
    binding.sign(new ECDSASigner(key));
    return new SDJWT(credential.serialize(), disclosures, binding.serialize()).toString();
  }

  /**
   * Wraps an SD-JWT as the URL-encoded vp_token value {"verifiableCredential":["…"]}.
   */
  public static String vpToken(String sdJwt)
  {
    String json = JSONObjectUtils.toJSONString(Map.of("verifiableCredential", List.of(sdJwt)));
    return URLEncoder.encode(json, StandardCharsets.UTF_8);
  }

  /**
   * Builds the mdoc (005's builders) as base64url CBOR: issuer-signed with the wallet key, and
   * device-signed with a MAC keyed by the ECDH secret of the wallet key and rp_eph_pub over the
   * session transcript.
   */
  @SneakyThrows
  public String mdoc(Map<String, Object> requestObject, String clientId, Base64URL mdocGeneratedNonce)
  {
    IssuerSigned issuerSigned = new MdocIssuerSigned("ES256",
                                                     key.toPublicJWK().toJSONObject(),
                                                     List.of(certificate),
                                                     key.toECPrivateKey()).getIssuerSigned();
    String sessionTranscript = SessionTranscript.builder()
      .clientId(clientId)
      .responseUri((String)requestObject.get("response_uri"))
      .nonce((String)requestObject.get("nonce"))
      .mdocGeneratedNonce(mdocGeneratedNonce.toString())
      .build()
      .generateSessionTranscript()
      .encodeToBase64Url();
    Map<String, Object> data = new LinkedHashMap<>();
    disclosedData(requestObject).forEach(disclosure -> data.put(disclosure.getClaimName(), disclosure.getClaimValue()));
    DeviceSigned deviceSigned = new MdocDeviceSigned(data, sessionTranscript)
      .getDeviceSigned(KeyService.deriveKeyFrom(key.toECPrivateKey(), rpEphPub(requestObject)));
    return Base64URL.encode(new Document(DOC_TYPE, issuerSigned, deviceSigned, null).encode()).toString();
  }

  /**
   * Encrypts the plaintext answer to rp_eph_pub (ECDH-ES, A256GCM); the mdoc nonce goes into apu.
   */
  @SneakyThrows
  public String encrypt(String plaintext, Map<String, Object> requestObject, Base64URL mdocGeneratedNonce)
  {
    JWEObject jwe = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.ECDH_ES, EncryptionMethod.A256GCM)
      .agreementPartyUInfo(mdocGeneratedNonce)
      .build(), new Payload(plaintext));
    jwe.encrypt(new ECDHEncrypter(rpEphPub(requestObject)));
    return jwe.serialize();
  }

  /**
   * Posts the encrypted answer to the response_uri.
   *
   * @return the redirect_uri of the answer
   */
  @SneakyThrows
  public String post(Map<String, Object> requestObject, String encryptedAnswer)
  {
    String form = "vp_token=" + encryptedAnswer + "&state="
                  + URLEncoder.encode((String)requestObject.get("state"), StandardCharsets.UTF_8);
    HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create((String)requestObject.get("response_uri")))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form))
      .build(), HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() != 200)
    {
      throw new IllegalStateException("response_uri answered " + response.statusCode() + ": " + response.body());
    }
    return (String)JSONObjectUtils.parse(response.body()).get("redirect_uri");
  }

  @SneakyThrows
  private static ECPublicKey rpEphPub(Map<String, Object> requestObject)
  {
    return ECKey.parse(JSONObjectUtils.toJSONString((Map<String, Object>)requestObject.get("rp_eph_pub"))).toECPublicKey();
  }

  private static Map<String, Object> inputDescriptor(Map<String, Object> requestObject)
  {
    Map<String, Object> presentationDefinition = (Map<String, Object>)requestObject.get("presentation_definition");
    return ((List<Map<String, Object>>)presentationDefinition.get("input_descriptors")).getFirst();
  }

  private static boolean isMdocRequested(Map<String, Object> requestObject)
  {
    return ((Map<String, Object>)inputDescriptor(requestObject).get("format")).keySet()
      .stream()
      .anyMatch(format -> format.startsWith("mso_mdoc"));
  }

  /**
   * One disclosure per requested attribute (field path "$[`name`]") that the wallet holds.
   */
  private static List<Disclosure> disclosedData(Map<String, Object> requestObject)
  {
    Map<String, Object> constraints = (Map<String, Object>)inputDescriptor(requestObject).get("constraints");
    return ((List<Map<String, Object>>)constraints.get("fields")).stream()
      .map(field -> ((List<String>)field.get("path")).getFirst().replaceAll("^\\$\\[`(.*)`]$", "$1"))
      .filter(HOLDER_DATA::containsKey)
      .map(name -> new Disclosure(name, HOLDER_DATA.get(name)))
      .toList();
  }

  private static byte[] randomBytes()
  {
    byte[] bytes = new byte[16];
    new SecureRandom().nextBytes(bytes);
    return bytes;
  }

  public static Map<String, String> queryParameters(String rawQuery)
  {
    Map<String, String> parameters = new HashMap<>();
    for ( String parameter : rawQuery.split("&") )
    {
      String[] nameAndValue = parameter.split("=", 2);
      parameters.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                     nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
    }
    return parameters;
  }

  /**
   * Listens on 127.0.0.1 (port 18201 or the first argument) for wallet links at /wallet and
   * redirects the browser to the redirect_uri of the relying party's answer.
   */
  public static HttpServer start(int port) throws Exception
  {
    PresentationWallet wallet = new PresentationWallet();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/wallet", exchange -> {
      try
      {
        exchange.getResponseHeaders().add("Location", wallet.present(exchange.getRequestURI().toString()));
        exchange.sendResponseHeaders(302, -1);
      }
      catch (Exception e)
      {
        byte[] message = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(500, message.length);
        exchange.getResponseBody().write(message);
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception
  {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18201);
    System.out.println("Stand-in wallet listening on http://127.0.0.1:" + server.getAddress().getPort() + "/wallet");
  }
}
