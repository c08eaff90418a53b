/*
 * Tests the JOSE helper with three key setups: an AES key plus an HMAC key, an RSA private key
 * with a certificate, and a lone HMAC key. Round trips check that the claims come back, and
 * negative cases check the exception JOSE raises for a second key or the wrong token kind.
 */
package de.drariren.autent.crypto.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jwt.JWTClaimsSet;

import de.drariren.autent.crypto.utils.JOSE.ContentEncryptionAlgorithm;
import de.drariren.autent.crypto.utils.JOSE.SignatureMessageDigestAlgorithm;
import de.drariren.autent.crypto.utils.exceptions.JoseDecryptionException;
import de.drariren.autent.crypto.utils.exceptions.JoseInvalidKeyException;
import de.drariren.autent.crypto.utils.exceptions.JoseSecurityFailureException;
import de.drariren.autent.crypto.utils.exceptions.JoseSignatureException;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class JOSETest
{

  /**
   * The tests read "sub" and "role" back to show that the payload survived signing and encryption.
   */
  private static final JWTClaimsSet CLAIMS = new JWTClaimsSet.Builder().subject("alice").claim("role", "admin").build();

  @Test
  void symmetricEncryptionAndHmacSignatureRoundTrip()
  {
    JOSE jose = new JOSE(new SecretKeySpec(new byte[32], "AES"), new SecretKeySpec(new byte[64], "HmacSHA512"));
    assertEquals("secret text", jose.decryptWithSymmetricKey(jose.encryptWithSymmetrickey("secret text")));

    String jws = jose.signClaimsSetWithHMac(CLAIMS);
    assertEquals("alice", jose.verifyHMacSignature(jws).get("sub"));
    assertTrue(jose.verifySignature(jws));

    // This HMAC key differs in bytes and length from the first one, so checking the token's
    // signature must fail.
    JOSE otherKey = new JOSE(new SecretKeySpec(new byte[32], "AES"), new SecretKeySpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32}, "HmacSHA256"));
    assertThrows(JoseSignatureException.class, () -> otherKey.verifyHMacSignature(jws));
  }

  @Test
  void rsaSignThenEncryptRoundTrip() throws Exception
  {
    TestKeys keys = TestKeys.create();
    JOSE jose = new JOSE(keys.keyPair().getPrivate(), keys.certificate());
    // Runs the round trip once per constant of SignatureMessageDigestAlgorithm, so a new digest
    // constant adds a case here.
    for ( SignatureMessageDigestAlgorithm sha : SignatureMessageDigestAlgorithm.values() )
    {
      String jwe = jose.encryptAndSignWithRSA(CLAIMS, sha, ContentEncryptionAlgorithm.AES_256_GCM);
      assertEquals("admin", jose.decryptAndValidateSignatureWithRSA(jwe).get("role"));
    }
    String jws = jose.signClaimsSetWithRSA(CLAIMS, SignatureMessageDigestAlgorithm.SHA_256);
    assertTrue(jose.verifySignature(jws));
    // Same private key but a newly generated certificate: verifySignature returns false for the
    // mismatch instead of throwing.
    assertFalse(new JOSE(keys.keyPair().getPrivate(), TestKeys.create().certificate()).verifySignature(jws));

    // Has the right certificate but an unrelated private key, so it cannot decrypt what was
    // encrypted to that certificate's key.
    JOSE stranger = new JOSE(TestKeys.create().keyPair().getPrivate(), keys.certificate());
    String jwe = jose.encryptWithRSA(CLAIMS, ContentEncryptionAlgorithm.AES_128_GCM);
    assertThrows(JoseDecryptionException.class, () -> stranger.decryptWithRSA(jwe));
  }

  @Test
  void hmacTokenIsRefusedWhereRsaIsExpected() throws Exception
  {
    String hmacJws = new JOSE(new SecretKeySpec(new byte[32], "HmacSHA256")).signClaimsSetWithHMac(CLAIMS);
    TestKeys keys = TestKeys.create();
    JOSE rsa = new JOSE(keys.keyPair().getPrivate(), keys.certificate());
    // The RSA-specific check rejects an HMAC token as a security failure, while verifySignature
    // below fails on the key type.
    assertThrows(JoseSecurityFailureException.class, () -> rsa.verifyRsaSignature(hmacJws));
    // the public key is no HMAC secret
    assertThrows(JoseInvalidKeyException.class, () -> rsa.verifySignature(hmacJws));
  }
}
