/*
 * Exercises the static helpers of KeyService, with BouncyCastle registered once for the class. The
 * tests cover EC key pairs for a named curve, reading a certificate back from Base64 DER, ECDH
 * agreement from both sides, and deriving an EC key pair from an AES key and a PIN. They also
 * check that key failures surface as KeyException.
 */
package de.drariren.autent.eudiwallet.ecdh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyServiceTest
{

  @BeforeAll
  static void registerProvider()
  {
    // The provider is added before any test runs. Security.addProvider returns -1 and changes
    // nothing when a provider with that name is already installed, so several test classes in one
    // JVM do not add it twice.
    Security.addProvider(new BouncyCastleProvider());
  }

  @Test
  void readsTheCertificateFromBase64() throws Exception
  {
    KeyPair keyPair = KeyService.setupECKeyPairGenerator("secp256r1").generateKeyPair();
    X500Name name = new X500Name("CN=test");
    // Makes a self-signed certificate: CN=test as issuer and subject, serial 1, valid from now for
    // 60 seconds, signed with the pair's own private key using SHA256withECDSA.
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
      BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 60_000L), name, keyPair.getPublic())
      .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));
    X509Certificate read = KeyService.readX509Certificate(Base64.getEncoder().encodeToString(cert.getEncoded()));
    // Matching public keys show that the Base64 text was decoded and parsed as the same
    // certificate.
    assertEquals(keyPair.getPublic(), read.getPublicKey());
  }

  @Test
  void twoPartiesDeriveTheSameSecretAndPinDerivesTheKey()
  {
    KeyPair alice = KeyService.setupECKeyPairGenerator("secp256r1").generateKeyPair();
    KeyPair bob = KeyService.setupECKeyPairGenerator("secp256r1").generateKeyPair();
    byte[] secret = KeyService.deriveKeyFrom(alice.getPrivate(), bob.getPublic());
    // 32 bytes is the size expected for a secret from two secp256r1 keys.
    assertEquals(32, secret.length);
    // Swapping the roles must give the same bytes, which is what lets two parties agree on a key.
    assertArrayEquals(secret, KeyService.deriveKeyFrom(bob.getPrivate(), alice.getPublic()));

    SecretKey aesKey = KeyService.generateAesKey();
    assertEquals(32, aesKey.getEncoded().length);
    // Derivation must be repeatable: the same AES key and PIN give the same private key. Changing
    // the PIN (123456 to 654321) or the AES key gives another key, so both inputs take part.
    KeyPair derived = KeyService.createDerivedEcKey(aesKey, "123456", "secp256r1");
    assertArrayEquals(derived.getPrivate().getEncoded(),
                      KeyService.createDerivedEcKey(aesKey, "123456", "secp256r1").getPrivate().getEncoded());
    assertFalse(Arrays.equals(derived.getPrivate().getEncoded(),
                              KeyService.createDerivedEcKey(aesKey, "654321", "secp256r1").getPrivate().getEncoded()));
    assertFalse(Arrays.equals(derived.getPrivate().getEncoded(),
                              KeyService.createDerivedEcKey(KeyService.generateAesKey(), "123456", "secp256r1")
                                        .getPrivate()
                                        .getEncoded()));
  }

  @Test
  void keyErrorsAreReportedAsKeyException()
  {
    // An unknown curve name already fails while the generator is set up, before any key is
    // generated.
    assertThrows(KeyException.class, () -> KeyService.setupECKeyPairGenerator("no-such-curve"));
    KeyPair ecKey = KeyService.setupECKeyPairGenerator("secp256r1").generateKeyPair();
    KeyPair otherCurve = KeyService.setupECKeyPairGenerator("secp384r1").generateKeyPair();
    // Keys on secp256r1 and secp384r1 cannot be combined, and this agreement error must also
    // arrive as KeyException.
    assertThrows(KeyException.class, () -> KeyService.deriveKeyFrom(ecKey.getPrivate(), otherCurve.getPublic()));
  }
}
