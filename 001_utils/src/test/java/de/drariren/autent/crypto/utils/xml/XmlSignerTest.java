/*
 * Tests the XmlSigner that signs with a bare private key and certificate. It verifies either
 * against the JVM trust store or against a given certificate. Verification passes only when the
 * signer's certificate is trusted or passed in, and fails for another certificate, changed content
 * or an unsigned document.
 */
package de.drariren.autent.crypto.utils.xml;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.drariren.autent.crypto.utils.TestKeys;
import de.drariren.autent.crypto.utils.exceptions.SignatureException;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XmlSignerTest
{

  @BeforeAll
  static void registerBouncyCastle()
  {
    // sha256-rsa-MGF1 is served by BouncyCastle, which the applications register
    Security.addProvider(new BouncyCastleProvider());
  }

  @Test
  void signedDocumentVerifiesAgainstItsCertificateOnly() throws Throwable
  {
    TestKeys keys = TestKeys.create();
    String signed = XmlSigner.createEnvelopedSignature("<order><amount>10</amount></order>",
                                                       keys.keyPair().getPrivate(), keys.certificate());

    // the certificate in the signature is no trust anchor of the JVM
    assertThrows(SignatureException.class, () -> XmlSigner.verifyXmlSignature(signed));
    TestKeys.asTrustAnchor(keys.certificate(), () -> assertDoesNotThrow(() -> XmlSigner.verifyXmlSignature(signed)));
    // When the certificate is passed in, the document verifies without any trust store properties
    // set.
    assertDoesNotThrow(() -> XmlSigner.verifyXmlSignature(signed, keys.certificate()));
    assertThrows(SignatureException.class,
                 () -> XmlSigner.verifyXmlSignature(signed.replace("<amount>10<", "<amount>11<")));
    assertThrows(SignatureException.class,
                 () -> XmlSigner.verifyXmlSignature(signed, TestKeys.create().certificate()));
    assertThrows(SignatureException.class, () -> XmlSigner.verifyXmlSignature("<order/>"));
  }
}
