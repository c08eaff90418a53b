/*
 * Integration tests that drive the realm provided by KeycloakServer through IssuanceWallet. Each
 * test builds a fresh wallet, and most sign the test user in for the PID scope before exercising
 * one grant or credential path. Seed credentials are issued with the PIN constant, and later
 * seed-credential grants must send that PIN again. wallet, signIn and the constants are also used
 * by WalletRulesIT. assertPresentations checks both presentation formats as a verifier would: it
 * recomputes the SD-JWT MAC from the verifier's private key and validates the mdoc against the
 * realm's published certificates.
 */
package de.drariren.autent.eudiwallet.keycloak;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.authlete.sd.Disclosure;
import com.authlete.sd.SDJWT;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.SignedJWT;

import de.drariren.autent.eudiwallet.ecdh.KeyService;
import de.drariren.autent.eudiwallet.mdl.SessionTranscript;
import de.drariren.autent.eudiwallet.mdl.verifier.MdocResponseParser;
import de.drariren.autent.stubs.wallet.issuance.IssuanceWallet;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The wallet's flows (sign-in, issuance, seed-credential and pre-authorized code grants, B and B'
 * presentations, the mappers' claims), driven by the stand-in wallet of stubs/wallet.
 */
@ExtendWith(KeycloakServer.class)
class WalletFlowsIT
{

  /**
   * Scope names as configured in the realm; the tests compare them with the scope returned in the
   * token response.
   */
  static final String PID = "https://example.bmi.bund.de/credential/pid/1.0";

  static final String LPID = "https://elster.de/credential/lpid";

  /**
   * The PIN bound into the seed credential at issuance; the grant tests send it again, or send a
   * wrong one.
   */
  static final String PIN = "123456";

  static IssuanceWallet wallet()
  {
    // Client 'wallet' with a loopback redirect URI, which the realm must accept exactly for the
    // authorization code grant.
    return new IssuanceWallet(KeycloakServer.realmUrl(), "wallet", "http://127.0.0.1:18300/callback");
  }

  /**
   * Signs erika in with the authorization code grant and the given scope.
   */
  static Map<String, Object> signIn(IssuanceWallet wallet, String scope)
  {
    return IssuanceWallet.json(wallet.authorizationCodeGrant("erika", "erika", "openid " + scope));
  }

  static String seedCredential(IssuanceWallet wallet)
  {
    // Signs in first, so each call runs a full authorization code flow before the seed credential
    // is issued with the PIN.
    return wallet.issue(signIn(wallet, PID), "seed_credential", null, PIN);
  }

  static Map<String, Object> claims(String jwt) throws Exception
  {
    // Parses without checking the signature; only the claim set is read.
    return SignedJWT.parse(jwt).getJWTClaimsSet().toJSONObject();
  }

  @Test
  void authorizationCodeGivesDpopBoundTokenWithNonce() throws Exception
  {
    IssuanceWallet wallet = wallet();
    Map<String, Object> token = signIn(wallet, PID);

    assertNotNull(wallet.getPidIssuerSessionId());
    assertEquals("DPoP", token.get("token_type"));
    Map<String, Object> accessToken = claims((String)token.get("access_token"));
    assertNotNull(token.get("c_nonce"));
    // The response's c_nonce and the token's c_nonce claim must be the same value.
    assertEquals(token.get("c_nonce"), accessToken.get("c_nonce"));
    assertEquals("authorization_code", accessToken.get("grant_type"));
    // cnf.jkt is the thumbprint of the DPoP key that the token is bound to.
    assertNotNull(((Map<?, ?>)accessToken.get("cnf")).get("jkt"));
  }

  /**
   * The seed credential is signed by the realm key and carries the claims the scope's mappers make.
   */
  @Test
  void credentialEndpointIssuesEncryptedSeedCredentialSignedByRealm() throws Exception
  {
    SignedJWT seedCredential = SignedJWT.parse(seedCredential(wallet()));

    // The verification key is picked from the realm JWKS by the credential's kid and cast to
    // ECKey, so the realm signing key has to be an EC key.
    JWKSet realmKeys = JWKSet.parse(KeycloakServer.get(KeycloakServer.realmUrl() + "/protocol/openid-connect/certs").body());
    assertTrue(seedCredential.verify(new ECDSAVerifier((ECKey)realmKeys.getKeyByKeyId(seedCredential.getHeader().getKeyID()))));
    Map<?, ?> subject = (Map<?, ?>)((Map<?, ?>)seedCredential.getJWTClaimsSet().getClaim("vc")).get("credentialSubject");
    assertEquals("Erika", subject.get("given_name"));
    assertEquals("Mustermann", subject.get("family_name"));
    assertEquals(true, subject.get("age_over_18"));
    // The expected age is recomputed from the fixed birth date on each run, so the assertion holds
    // on any day.
    assertEquals((long)Period.between(LocalDate.of(1984, 1, 26), LocalDate.now()).getYears(),
                 ((Number)subject.get("age_in_years")).longValue());
    assertEquals("DE", subject.get("nationality"));
  }

  /**
   * The seed credential signs in only through its retry-counter row, with the PIN it was issued
   * for; three wrong PINs disable it.
   */
  @Test
  void seedCredentialSignsInWithPinAndThreeWrongPinsDisableIt() throws Exception
  {
    IssuanceWallet wallet = wallet();
    String seedCredential = seedCredential(wallet);

    Map<String, Object> token = IssuanceWallet.json(wallet.seedCredentialGrant(seedCredential, PIN));
    assertEquals(IssuanceWallet.SEED_CREDENTIAL_GRANT, claims((String)token.get("access_token")).get("grant_type"));
    assertEquals(PID, token.get("scope"));
    // Three wrong PINs each get 401; the correct PIN afterwards must also get 401, because the
    // retry counter has disabled the credential.
    for ( int miss = 0 ; miss < 3 ; miss++ )
    {
      assertEquals(401, wallet.seedCredentialGrant(seedCredential, "000000").statusCode());
    }
    assertEquals(401, wallet.seedCredentialGrant(seedCredential, PIN).statusCode());
  }

  @Test
  void pushedPreAuthorizedCodeGivesTokenAndLpidCredential() throws Exception
  {
    IssuanceWallet wallet = wallet();
    HttpResponse<String> pushed = KeycloakServer.push("push-client",
                                                      "push-secret",
                                                      "{\"orgid\": \"ZO10000000000\", \"orgname\": \"Musterbetrieb\", \"addresse\": {\"ort\": \"Köln\"}}");
    // The body is passed as the assertion message so that a failed push shows the server's reason.
    assertEquals(201, pushed.statusCode(), pushed.body());

    // The push response body is passed unchanged to preAuthorizedCodeGrant.
    Map<String, Object> token = IssuanceWallet.json(wallet.preAuthorizedCodeGrant(pushed.body()));
    // Checked with contains, since the token can grant more scopes than LPID.
    assertTrue(((String)token.get("scope")).contains(LPID), (String)token.get("scope"));
    String lpid = wallet.issue(token, "jwt_json", LPID, PIN);
    String claims = claims(lpid).toString();
    // Checked on the serialized claims, so the nested town is found wherever the mapper places it;
    // the non-ASCII value also exercises UTF-8 handling.
    assertTrue(claims.contains("ZO10000000000") && claims.contains("Köln"), claims);
  }

  @Test
  void bFlowPresentsSdJwtAndMdoc() throws Exception
  {
    IssuanceWallet wallet = wallet();
    assertPresentations(wallet, (String)signIn(wallet, PID).get("access_token"));
  }

  @Test
  void bPrimeFlowPresentsWithSeedCredentialToken() throws Exception
  {
    IssuanceWallet wallet = wallet();
    Map<String, Object> token = IssuanceWallet.json(wallet.seedCredentialGrant(seedCredential(wallet), PIN));
    // Same checks as the B flow; only the access token comes from the seed credential grant
    // instead of sign-in.
    assertPresentations(wallet, (String)token.get("access_token"));
  }

  /**
   * The SD-JWT is MACed (HS512) with the ECDH secret of the verifier key and the certificate in
   * x5c and bound to the wallet's key; the mdoc validates with 005's verifier against the realm's certificates.
   */
  static void assertPresentations(IssuanceWallet wallet, String accessToken) throws Exception
  {
    // New keys on each call: verifierKey acts as the relying party and its private key reproduces
    // the MAC secret, while keyBindingKey must come back in cnf.
    ECKey verifierKey = IssuanceWallet.newKey();
    ECKey keyBindingKey = IssuanceWallet.newKey();
    SDJWT sdJwt = SDJWT.parse(wallet.credential(wallet.credentialRequest(accessToken,
                                                                       wallet.sdJwtPresentationRequest(PID, verifierKey, keyBindingKey))));
    JWSObject credential = JWSObject.parse(sdJwt.getCredentialJwt());
    // ECDH on the verifier's side: its own private key with the public key of the first x5c
    // certificate gives the bytes the server derived from the ephemeral private key.
    byte[] secret = KeyService.deriveKeyFrom(verifierKey.toECPrivateKey(),
                                             KeyService.readX509Certificate(credential.getHeader().getX509CertChain().getFirst().decode())
                                                       .getPublicKey());
    Mac mac = Mac.getInstance("HmacSHA512");
    mac.init(new SecretKeySpec(secret, "HmacSHA512"));
    // HMAC-SHA512 recomputed over the signing input must equal the signature bytes exactly.
    assertArrayEquals(credential.getSignature().decode(), mac.doFinal(credential.getSigningInput()));
    assertEquals(keyBindingKey.toPublicJWK().toJSONObject(), ((Map<?, ?>)credential.getPayload().toJSONObject().get("cnf")).get("jwk"));
    // Disclosures are mapped by claim name to find given_name; two disclosures with the same name
    // would make toMap throw.
    assertEquals("Erika",
                 sdJwt.getDisclosures()
                      .stream()
                      .collect(Collectors.toMap(Disclosure::getClaimName, disclosure -> String.valueOf((Object)disclosure.getClaimValue())))
                      .get("given_name"));

    // The client id, response URI, nonce and mdoc nonce here must equal those passed to
    // isMdocValid, or the transcript the server MACed will not match.
    String mdocGeneratedNonce = Base64URL.encode("mdoc-nonce".getBytes(StandardCharsets.UTF_8)).toString();
    String sessionTranscript = SessionTranscript.builder()
                                                .clientId("rp")
                                                .responseUri("https://rp.example/response")
                                                .nonce("nonce")
                                                .mdocGeneratedNonce(mdocGeneratedNonce)
                                                .build()
                                                .generateSessionTranscript()
                                                .encodeToBase64Url();
    String mdoc = wallet.credential(wallet.credentialRequest(accessToken,
                                                             wallet.mdocPresentationRequest("eu.europa.ec.eudi.pid.1",
                                                                                            verifierKey,
                                                                                            sessionTranscript)));
    // Only realm keys that have a certificate chain are trusted, and only the first certificate of
    // each chain is passed.
    JWKSet realmKeys = JWKSet.parse(KeycloakServer.get(KeycloakServer.realmUrl() + "/protocol/openid-connect/certs").body());
    assertTrue(MdocResponseParser.isMdocValid(MdocResponseParser.parseMdoc(mdoc),
                                              verifierKey.toECPrivateKey(),
                                              "rp",
                                              "https://rp.example/response",
                                              "nonce",
                                              mdocGeneratedNonce,
                                              realmKeys.getKeys()
                                                       .stream()
                                                       .filter(key -> key.getParsedX509CertChain() != null)
                                                       .map(key -> key.getParsedX509CertChain().getFirst())
                                                       .toList()));
  }
}
