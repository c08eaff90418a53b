// Stand-in for the EUDI wallet app, issuance side: see the class comment.
package de.drariren.autent.stubs.wallet.issuance;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDHDecrypter;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import de.drariren.autent.eudiwallet.ecdh.KeyService;
import de.drariren.autent.stubs.wallet.presentation.PresentationWallet;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import lombok.Getter;
import lombok.SneakyThrows;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the EUDI wallet app, issuance side, against the Keycloak extension 003: it signs in
 * with the authorization code grant (DPoP-bound token), gets credentials issued against the two
 * proofs of possession (device key and the key derived from its PIN through 004's KeyService),
 * signs in again with the seed credential, redeems pre-authorized codes and asks for B and B'
 * presentations. It computes every key, proof and request itself and decrypts the JWE answers.
 */
public class IssuanceWallet
{

  public static final String SEED_CREDENTIAL_GRANT = "urn:ietf:params:oauth:grant-type:seed_credential";

  private static final String PRE_AUTHORIZED_CODE_GRANT = "urn:ietf:params:oauth:grant-type:pre-authorized_code";

  private static final Pattern LOGIN_FORM_ACTION = Pattern.compile("<form[^>]*id=\"kc-form-login\"[^>]*action=\"([^\"]*)\"");

  static
  {
    Security.addProvider(new BouncyCastleProvider());
  }

  private final HttpClient httpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

  private final String realmUrl;

  private final String clientId;

  private final String redirectUri;

  /**
   * The device key (the phone's secure element in the real app).
   */
  private final ECKey deviceKey = newKey();

  /**
   * The device's secret from which, with the PIN, the PIN-derived key is made.
   */
  private final SecretKey pinKeySecret = KeyService.generateAesKey();

  /**
   * Key the credential answers are encrypted to.
   */
  private final ECKey encryptionKey = newKey();

  /**
   * Key the DPoP proofs are signed with; the tokens are bound to it.
   */
  private final ECKey dpopKey = newKey();

  /**
   * pid_issuer_session_id of the last authorization redirect
   */
  @Getter
  private String pidIssuerSessionId;

  /**
   * @param realmUrl e.g. http://127.0.0.1:18000/realms/eudiwallet
   * @param clientId the public wallet client
   * @param redirectUri a redirect URI the client allows (nothing needs to listen there)
   */
  public IssuanceWallet(String realmUrl, String clientId, String redirectUri)
  {
    this.realmUrl = realmUrl;
    this.clientId = clientId;
    this.redirectUri = redirectUri;
  }

  /**
   * A fresh EC P-256 key pair.
   */
  public static ECKey newKey()
  {
    KeyPair keyPair = KeyService.setupECKeyPairGenerator("secp256r1").generateKeyPair();
    return toEcKey(keyPair);
  }

  private static ECKey toEcKey(KeyPair keyPair)
  {
    return new ECKey.Builder(Curve.P_256, (ECPublicKey)keyPair.getPublic()).privateKey(keyPair.getPrivate()).build();
  }

  /**
   * The key derived from the device secret and the PIN: the same PIN gives the same key.
   */
  private ECKey pinDerivedKey(String pin)
  {
    return toEcKey(KeyService.createDerivedEcKey(pinKeySecret, pin, "secp256r1"));
  }

  /**
   * Asks the issuer for a new session id (valid for a few seconds).
   */
  private String sessionId()
  {
    HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(realmUrl + "/oid4vci/unsecured/session-endpoint"))
      .POST(HttpRequest.BodyPublishers.noBody()));
    return (String)json(response).get("session_id");
  }

  /**
   * Signs the user in through the login form of the authorization endpoint, keeps the
   * pid_issuer_session_id of the redirect and redeems the code for a DPoP-bound token.
   */
  public HttpResponse<String> authorizationCodeGrant(String username, String password, String scope)
  {
    String authorizationUrl = realmUrl + "/protocol/openid-connect/auth?"
                              + form(Map.of("client_id", clientId, "response_type", "code", "redirect_uri", redirectUri, "scope", scope));
    HttpResponse<String> loginPage = send(HttpRequest.newBuilder(URI.create(authorizationUrl)).GET());
    Matcher action = LOGIN_FORM_ACTION.matcher(ok(loginPage));
    if (!action.find())
    {
      throw new IllegalStateException("No login form in the authorization answer");
    }
    // the login session cookies go back as they came (Keycloak marks them Secure, also on http)
    String cookies = loginPage.headers()
      .allValues("Set-Cookie")
      .stream()
      .map(cookie -> cookie.split(";", 2)[0])
      .collect(Collectors.joining("; "));
    HttpResponse<String> login = send(HttpRequest.newBuilder(URI.create(action.group(1).replace("&amp;", "&")))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .header("Cookie", cookies)
      .POST(HttpRequest.BodyPublishers.ofString(form(Map.of("username", username, "password", password)))));
    String location = login.headers()
      .firstValue("Location")
      .orElseThrow(() -> new IllegalStateException("Login failed: " + login.statusCode()));
    Map<String, String> redirectParameters = PresentationWallet.queryParameters(URI.create(location).getRawQuery());
    pidIssuerSessionId = redirectParameters.get("pid_issuer_session_id");
    return token(Map.of("grant_type", "authorization_code", "code", redirectParameters.get("code"), "redirect_uri", redirectUri,
                        "client_id", clientId));
  }

  /**
   * Signs in again with the seed credential: both proofs of possession carry a fresh session id.
   */
  public HttpResponse<String> seedCredentialGrant(String seedCredential, String pin)
  {
    String[] proofs = proofsOfPossession(pin, proofClaims("session_id", sessionId()));
    return token(Map.of("grant_type", SEED_CREDENTIAL_GRANT, "client_id", clientId, "seed_credential", seedCredential,
                        "device_key_pop", proofs[0], "pin_derived_eph_key_pop", proofs[1]));
  }

  /**
   * Redeems a pre-authorized code (of a credential offer) for a DPoP-bound token.
   */
  public HttpResponse<String> preAuthorizedCodeGrant(String preAuthorizedCode)
  {
    return token(Map.of("grant_type", PRE_AUTHORIZED_CODE_GRANT, "pre-authorized_code", preAuthorizedCode, "client_id", clientId));
  }

  /**
   * Posts a token request with a DPoP proof.
   */
  private HttpResponse<String> token(Map<String, String> parameters)
  {
    String tokenUrl = realmUrl + "/protocol/openid-connect/token";
    return send(HttpRequest.newBuilder(URI.create(tokenUrl))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .header("DPoP", dpopProof("POST", tokenUrl, null))
      .POST(HttpRequest.BodyPublishers.ofString(form(parameters))));
  }

  /**
   * The claims of a proof of possession: aud (the issuer), iat (now) and the nonce (c_nonce of the
   * token, or session_id for the seed credential grant).
   */
  public Map<String, Object> proofClaims(String nonceName, String nonce)
  {
    Map<String, Object> claims = new HashMap<>();
    claims.put("aud", realmUrl);
    claims.put("iat", Instant.now().getEpochSecond());
    claims.put(nonceName, nonce);
    return claims;
  }

  /**
   * The two proofs that reference each other: the device key proof carries the PIN-derived key
   * (pin_derived_eph_pub), the PIN-derived key proof carries the device key (device_key).
   *
   * @return device key proof, PIN-derived key proof
   */
  public String[] proofsOfPossession(String pin, Map<String, Object> claims)
  {
    ECKey pinDerivedKey = pinDerivedKey(pin);
    return new String[]{proof(deviceKey, "openid4vci-proof+jwt", claims, "pin_derived_eph_pub", pinDerivedKey),
                        proof(pinDerivedKey, "pin_derived_eph_key_pop", claims, "device_key", deviceKey)};
  }

  /**
   * An ES256 JWS with the signer's public key in the header and another public key in the body.
   */
  @SneakyThrows
  private static String proof(ECKey signer, String type, Map<String, Object> claims, String keyName, ECKey key)
  {
    Map<String, Object> body = new HashMap<>(claims);
    if (keyName != null)
    {
      body.put(keyName, key.toPublicJWK().toJSONObject());
    }
    JWSObject proof = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.ES256).type(new JOSEObjectType(type))
      .jwk(signer.toPublicJWK())
      .build(), new Payload(body));
    proof.sign(new ECDSASigner(signer));
    return proof.serialize();
  }

  /**
   * An issuance request: format (and vct), the device key proof as proof.jwt, the PIN-derived key
   * proof and where to encrypt the answer to.
   */
  public Map<String, Object> issuanceRequest(String format, String vct, String[] proofs)
  {
    Map<String, Object> request = credentialRequest(format);
    if (vct != null)
    {
      request.put("vct", vct);
    }
    request.put("proof", Map.of("proof_type", "jwt", "jwt", proofs[0]));
    request.put("pin_derived_eph_key_pop", proofs[1]);
    return request;
  }

  /**
   * A B/B' presentation request for an SD-JWT bound to verifierPub; the proof shows the
   * key-binding key the SD-JWT is issued for (its cnf).
   */
  public Map<String, Object> sdJwtPresentationRequest(String vct, JWK verifierPub, ECKey keyBindingKey)
  {
    Map<String, Object> request = credentialRequest("vc+sd-jwt");
    request.put("vct", vct);
    request.put("verifier_pub", verifierPub.toPublicJWK().toJSONObject());
    Map<String, Object> claims = Map.of("aud", realmUrl, "iat", Instant.now().getEpochSecond());
    request.put("proof", Map.of("proof_type", "jwt", "jwt", proof(keyBindingKey, "openid4vci-proof+jwt", claims, null, null)));
    return request;
  }

  /**
   * A B/B' presentation request for an mdoc: the relying party's key and the session transcript
   * (base64url of 005's SessionTranscript).
   */
  public Map<String, Object> mdocPresentationRequest(String doctype, JWK verifierPub, String sessionTranscript)
  {
    Map<String, Object> request = credentialRequest("mso_mdoc_authenticated_channel");
    request.put("doctype", doctype);
    request.put("verifier_pub", verifierPub.toPublicJWK().toJSONObject());
    request.put("session_transcript", sessionTranscript);
    return request;
  }

  private Map<String, Object> credentialRequest(String format)
  {
    Map<String, Object> request = new LinkedHashMap<>();
    request.put("format", format);
    request.put("credential_response_encryption",
                Map.of("jwk",
                       encryptionKey.toPublicJWK().toJSONObject(),
                       "alg",
                       JWEAlgorithm.ECDH_ES.getName(),
                       "enc",
                       EncryptionMethod.A256GCM.getName()));
    return request;
  }

  /**
   * Posts a credential request with the token (scheme DPoP) and a DPoP proof.
   */
  public HttpResponse<String> credentialRequest(String accessToken, Map<String, Object> request)
  {
    String credentialUrl = realmUrl + "/oid4vci/secured/credential";
    return send(HttpRequest.newBuilder(URI.create(credentialUrl))
      .header("Content-Type", "application/json")
      .header("Authorization", "DPoP " + accessToken)
      .header("DPoP", dpopProof("POST", credentialUrl, accessToken))
      .POST(HttpRequest.BodyPublishers.ofString(JSONObjectUtils.toJSONString(request))));
  }

  /**
   * Gets a credential issued against the two proofs with the token's c_nonce.
   *
   * @return the decrypted (signed) credential
   */
  public String issue(Map<String, Object> tokenResponse, String format, String vct, String pin)
  {
    String[] proofs = proofsOfPossession(pin, proofClaims("c_nonce", (String)tokenResponse.get("c_nonce")));
    return credential(credentialRequest((String)tokenResponse.get("access_token"), issuanceRequest(format, vct, proofs)));
  }

  /**
   * Reads the credential of a credential answer and decrypts it.
   */
  @SneakyThrows
  public String credential(HttpResponse<String> credentialResponse)
  {
    JWEObject jwe = JWEObject.parse((String)json(credentialResponse).get("credential"));
    jwe.decrypt(new ECDHDecrypter(encryptionKey));
    return jwe.getPayload().toString();
  }

  /**
   * A DPoP proof for the request, with the hash of the access token if one is sent.
   */
  @SneakyThrows
  private String dpopProof(String method, String url, String accessToken)
  {
    Map<String, Object> claims = new HashMap<>();
    claims.put("jti", UUID.randomUUID().toString());
    claims.put("htm", method);
    claims.put("htu", url);
    claims.put("iat", Instant.now().getEpochSecond());
    if (accessToken != null)
    {
      claims.put("ath",
                 Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(accessToken.getBytes(StandardCharsets.US_ASCII)))
                   .toString());
    }
    return proof(dpopKey, "dpop+jwt", claims, null, null);
  }

  /**
   * Parses a JSON answer; throws if its status is not 2xx.
   */
  @SneakyThrows
  public static Map<String, Object> json(HttpResponse<String> response)
  {
    return JSONObjectUtils.parse(ok(response));
  }

  private static String ok(HttpResponse<String> response)
  {
    if (response.statusCode() / 100 != 2)
    {
      throw new IllegalStateException(response.uri() + " answered " + response.statusCode() + ": " + response.body());
    }
    return response.body();
  }

  @SneakyThrows
  private HttpResponse<String> send(HttpRequest.Builder request)
  {
    return httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String form(Map<String, String> parameters)
  {
    return parameters.entrySet()
      .stream()
      .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
      .collect(Collectors.joining("&"));
  }

  /**
   * Runs the wallet's flows against a running Keycloak and prints what it gets: sign in, seed
   * credential, sign in again with it and the PIN, then an SD-JWT B' presentation.
   * Arguments: realm URL, client id, redirect URI, user name, password, scope, PIN.
   */
  public static void main(String[] args)
  {
    IssuanceWallet wallet = new IssuanceWallet(args[0], args[1], args[2]);
    Map<String, Object> token = json(wallet.authorizationCodeGrant(args[3], args[4], args[5]));
    System.out.println("token: " + token + "\npid_issuer_session_id: " + wallet.getPidIssuerSessionId());
    String seedCredential = wallet.issue(token, "seed_credential", null, args[6]);
    System.out.println("seed credential: " + seedCredential);
    Map<String, Object> seedToken = json(wallet.seedCredentialGrant(seedCredential, args[6]));
    System.out.println("seed credential token: " + seedToken);
    String vct = "https://example.bmi.bund.de/credential/pid/1.0";
    System.out.println("B' presentation (vc+sd-jwt): "
                       + wallet.credential(wallet.credentialRequest((String)seedToken.get("access_token"),
                                                                    wallet.sdJwtPresentationRequest(vct, newKey(), newKey()))));
  }
}
