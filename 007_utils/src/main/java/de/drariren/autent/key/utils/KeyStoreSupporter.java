package de.drariren.autent.key.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Reads key stores without checked exceptions.
 */
public final class KeyStoreSupporter {

  public enum KeyStoreType {
    PKCS12
  }

  private KeyStoreSupporter() {
  }

  /**
   * Reads a key store of the given type from a stream.
   *
   * @param keyStoreStream the stream holding the key store
   * @param type the type of the key store
   * @param password the password of the key store
   * @return the loaded key store
   * @throws IllegalArgumentException if the key store could not be read
   */
  public static KeyStore readKeyStore(InputStream keyStoreStream, KeyStoreType type, String password) {
    try (InputStream in = keyStoreStream) {
      KeyStore keyStore = KeyStore.getInstance(type.name());
      keyStore.load(in, password == null ? null : password.toCharArray());
      return keyStore;
    }
    catch (IOException | GeneralSecurityException e) {
      throw new IllegalArgumentException("could not read " + type + " key store: " + e.getMessage(), e);
    }
  }
}
