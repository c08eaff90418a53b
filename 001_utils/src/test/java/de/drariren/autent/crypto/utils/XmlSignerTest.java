/*
 * Signs a small XML order with a key read from a PKCS12 store under alias "sig". Verification must
 * fail while the signer is untrusted, pass once its certificate is the trust anchor, and fail for
 * changed content or an unsigned document.
 */
package de.drariren.autent.crypto.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.drariren.autent.crypto.utils.exceptions.SignatureException;
import de.drariren.autent.key.utils.KeyStoreWrapper;

import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

class XmlSignerTest
{

  @Test
  void signedDocumentVerifiesAndAChangedOneDoesNot() throws Throwable
  {
    TestKeys keys = TestKeys.create();
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    // The password "pw" must match the one given to KeyStoreWrapper below; the certificate is the
    // entry's one-element chain.
    store.setKeyEntry("sig", keys.keyPair().getPrivate(), "pw".toCharArray(), new Certificate[] {keys.certificate()});

    String signed = XmlSigner.createEnvelopedSignature("<order><amount>10</amount></order>",
                                                       new KeyStoreWrapper(store, "pw"), "sig");
    // the certificate in the signature is no trust anchor of the JVM
    assertThrows(SignatureException.class, () -> XmlSigner.verifyXmlSignature(signed));
    TestKeys.asTrustAnchor(keys.certificate(), () -> {
      assertDoesNotThrow(() -> XmlSigner.verifyXmlSignature(signed));
      assertThrows(SignatureException.class,
                   () -> XmlSigner.verifyXmlSignature(signed.replace("<amount>10<", "<amount>11<")));
    });
    assertThrows(SignatureException.class, () -> XmlSigner.verifyXmlSignature("<order/>"));
  }
}
