/*
 * Checks the AES key sizes and that a PKCS12 key store written in memory can be read back by
 * KeyStoreSupporter.readKeyStore only with its own password.
 */
package de.drariren.autent.key.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

class KeyUtilsTest {

  @Test
  void aesKeyHasTheChosenStrength() {
    // The encoded length is in bytes, so LOW gives a 128-bit key and STRONG a 256-bit key.
    assertEquals(16, AES.generateKey(AES.Strength.LOW).getEncoded().length);
    assertEquals(32, AES.generateKey(AES.Strength.STRONG).getEncoded().length);
  }

  @Test
  void keyStoreIsReadBackWithItsPasswordOnly() throws Exception {
    SecretKey key = AES.generateKey(AES.Strength.MIDDLE);
    KeyStore store = KeyStore.getInstance("PKCS12");
    // A key store must be loaded before entries can be set; loading from a null stream creates an
    // empty store.
    store.load(null, null);
    store.setEntry("aes", new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection("pw".toCharArray()));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    store.store(bytes, "pw".toCharArray());

    KeyStore read = KeyStoreSupporter.readKeyStore(new ByteArrayInputStream(bytes.toByteArray()),
                                                   KeyStoreSupporter.KeyStoreType.PKCS12, "pw");
    assertArrayEquals(key.getEncoded(), read.getKey("aes", "pw".toCharArray()).getEncoded());
    // A wrong PKCS12 password makes load fail, and readKeyStore wraps that failure in an
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
                 () -> KeyStoreSupporter.readKeyStore(new ByteArrayInputStream(bytes.toByteArray()),
                                                      KeyStoreSupporter.KeyStoreType.PKCS12, "wrong"));
  }
}
