/*
 * Builds mdoc responses the way a wallet does and runs them through MdocResponseParser.parseMdoc
 * and isMdocValid. setUp makes the keys and a two-level certificate chain once. buildMdoc signs
 * IssuerSigned with the issuer key and chain, and MACs DeviceSigned over a session transcript with
 * the device–verifier ECDH secret. isValid checks with the verifier's private key, the fixed
 * client id, response URI and mdoc nonce, and one trusted certificate. Each test changes one input
 * (MAC bit, data, nonce, trusted CA, signing time, input bytes) and expects validation or
 * completeness to fail.
 */
package de.drariren.autent.eudiwallet.mdl.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.authlete.mdoc.Document;

import de.drariren.autent.eudiwallet.ecdh.KeyService;
import de.drariren.autent.eudiwallet.mdl.MdocDeviceSigned;
import de.drariren.autent.eudiwallet.mdl.MdocException;
import de.drariren.autent.eudiwallet.mdl.MdocIssuerSigned;
import de.drariren.autent.eudiwallet.mdl.SessionTranscript;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MdocResponseParserTest
{

  private static final String CLIENT_ID = "eudiTestClient";

  private static final String RESPONSE_URI = "https://localhost/rp-auth-response";

  private static final String NONCE = "nonce-1";

  /**
   * buildMdoc puts this value into the transcript and isValid gives it to the validator. The
   * transcript the MAC covers and the one the validator rebuilds therefore agree, and only the
   * nonce argument is varied.
   */
  private static final String MDOC_NONCE = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[16]);

  /**
   * Signs IssuerSigned. issuerCert carries its public key and is signed by the CA key.
   */
  private static KeyPair issuer;

  private static X509Certificate issuerCert;

  private static X509Certificate caCert;

  /**
   * Its public key goes into IssuerSigned as a JWK, and its private key is one side of the ECDH
   * secret for the MAC.
   */
  private static KeyPair device;

  /**
   * Its public key is the other ECDH side when building. Its private key is handed to the
   * validator.
   */
  private static KeyPair verifier;

  /**
   * The provider is registered first because every key below comes from KeyService. The CA key
   * pair stays local, so no further certificate under this CA can be made after setUp.
   */
  @BeforeAll
  static void setUp() throws Exception
  {
    Security.addProvider(new BouncyCastleProvider());
    issuer = KeyService.setupECKeyPairGenerator("secp256r1").generateKeyPair();
    device = KeyService.setupECKeyPairGenerator("secp256r1").generateKeyPair();
    verifier = KeyService.setupECKeyPairGenerator("secp256r1").generateKeyPair();
    KeyPair ca = KeyService.setupECKeyPairGenerator("secp256r1").generateKeyPair();
    // Passing ca as both subject and signer makes a self-signed certificate with the CA flag set.
    // The issuer certificate has a different signer and so gets CA=false.
    caCert = certificate("CN=ca", ca, ca);
    issuerCert = certificate("CN=issuer", issuer, ca);
  }

  private static X509Certificate certificate(String subject, KeyPair subjectKeys, KeyPair signerKeys) throws Exception
  {
    // The issuer name is always CN=ca, and the validity is 60 seconds from now. The CA flag
    // depends on whether the subject and signer pairs are the same object, a reference comparison.
    // The fixed issuer name lets invalidInputIsRejected make a different CA under the same name.
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=ca"),
      BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 60_000L), new X500Name(subject),
      subjectKeys.getPublic()).addExtension(Extension.basicConstraints, true, new BasicConstraints(subjectKeys == signerKeys))
                              .build(new JcaContentSignerBuilder("SHA256withECDSA").build(signerKeys.getPrivate())));
  }

  /**
   * Builds an mdoc as a wallet does: IssuerSigned with the device key and the x5chain [document signer, CA],
   * DeviceSigned with the MAC keyed by the ECDH secret of the device key and the verifier's key.
   */
  private static String buildMdoc(Map<String, Object> data, ZonedDateTime signed)
  {
    // The transcript is built from client id, response URI, nonce and mdoc nonce. The validator
    // must be given the same four values, so a different nonce in isValid breaks the MAC.
    String sessionTranscript = SessionTranscript.builder()
      .clientId(CLIENT_ID)
      .responseUri(RESPONSE_URI)
      .nonce(NONCE)
      .mdocGeneratedNonce(MDOC_NONCE)
      .build()
      .generateSessionTranscript()
      .encodeToBase64Url();
    ECPublicKey devicePublicKey = (ECPublicKey)device.getPublic();
    // The device key becomes an EC JWK on P-256, and each coordinate is encoded as exactly 32
    // bytes by base64Url.
    Map<String, Object> deviceJwk = Map.of("kty", "EC", "crv", "P-256",
                                           "x", base64Url(devicePublicKey.getW().getAffineX()),
                                           "y", base64Url(devicePublicKey.getW().getAffineY()));
    // The validator holds the verifier's private key and can find the device public key in the
    // JWK, so it can reach this same secret.
    byte[] ecdhSecret = KeyService.deriveKeyFrom(device.getPrivate(), verifier.getPublic());
    var issuerSigned = new MdocIssuerSigned("ES256", deviceJwk, List.of(issuerCert, caCert), (ECPrivateKey)issuer.getPrivate(),
                                            signed, 12L).getIssuerSigned();
    var deviceSigned = new MdocDeviceSigned(data, sessionTranscript).getDeviceSigned(ecdhSecret);
    return new Document("eu.europa.ec.eudi.pid.1", issuerSigned, deviceSigned, null).encodeToBase64Url();
  }

  private static String base64Url(BigInteger coordinate)
  {
    // asUnsignedByteArray(32, …) left-pads to a fixed 32 bytes, with no sign byte. A coordinate
    // whose top byte is zero still encodes to full length, which BigInteger.toByteArray would not
    // guarantee.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(BigIntegers.asUnsignedByteArray(32, coordinate));
  }

  private static boolean isValid(ParsedMdocResponse parsed, String nonce)
  {
    // The default trust anchor is the CA certificate from setUp.
    return isValid(parsed, nonce, caCert);
  }

  private static boolean isValid(ParsedMdocResponse parsed, String nonce, X509Certificate trusted)
  {
    return MdocResponseParser.isMdocValid(parsed, (ECPrivateKey)verifier.getPrivate(), CLIENT_ID, RESPONSE_URI, nonce,
                                          MDOC_NONCE, List.of(trusted));
  }

  @Test
  void builtMdocParsesAndValidates()
  {
    ParsedMdocResponse parsed = MdocResponseParser.parseMdoc(buildMdoc(Map.of("family_name", "Mustermann"),
                                                                       ZonedDateTime.now()));
    assertTrue(parsed.isComplete());
    assertEquals("Mustermann", parsed.getData().get("family_name"));
    assertTrue(isValid(parsed, NONCE));

    // The untouched MAC is copied first. The next line flips the lowest bit of the first byte in
    // the array that getMac returns, and the copy is later set on another document.
    byte[] mac = parsed.getMac().clone();
    parsed.getMac()[0] ^= 1;
    assertFalse(isValid(parsed, NONCE));

    // A second mdoc carries different data but the same device key. Given the first mdoc's MAC, it
    // must fail, so the MAC depends on the data it covers.
    ParsedMdocResponse changedElement = MdocResponseParser.parseMdoc(buildMdoc(Map.of("family_name", "Musterfrau"),
                                                                               ZonedDateTime.now()));
    changedElement.setMac(mac);
    assertFalse(isValid(changedElement, NONCE));
  }

  @Test
  void invalidInputIsRejected() throws Exception
  {
    ParsedMdocResponse parsed = MdocResponseParser.parseMdoc(buildMdoc(Map.of("family_name", "Mustermann"),
                                                                       ZonedDateTime.now()));
    // other-nonce changes the transcript the validator rebuilds, so the MAC no longer matches.
    assertFalse(isValid(parsed, "other-nonce"));
    // a CA of the same name, but not the trusted one
    assertFalse(isValid(parsed, NONCE, certificate("CN=ca", verifier, verifier)));

    // A signing time 13 months back must make parsing return an incomplete result.
    ParsedMdocResponse expired = MdocResponseParser.parseMdoc(buildMdoc(Map.of("family_name", "Mustermann"),
                                                                        ZonedDateTime.now().minusMonths(13)));
    assertFalse(expired.isComplete());
    // Input that is not an mdoc yields an incomplete result instead of an exception.
    assertFalse(MdocResponseParser.parseMdoc("bm90LWNib3I").isComplete());
    // Building with an empty data map must throw MdocException.
    assertThrows(MdocException.class, () -> buildMdoc(Map.of(), ZonedDateTime.now()));
  }
}
