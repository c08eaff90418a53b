package de.drariren.autent.key.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the keys and certificates of a key store by their alias.
 */
public class KeyStoreWrapper {

  private static final Logger log = LoggerFactory.getLogger(KeyStoreWrapper.class);

  private final KeyStore keyStore;

  private final char[] keyPassword;

  /**
   * @param keyStore the loaded key store
   * @param keyPassword the password of the private keys in the store
   */
  public KeyStoreWrapper(KeyStore keyStore, String keyPassword) {
    this.keyStore = keyStore;
    this.keyPassword = keyPassword == null ? null : keyPassword.toCharArray();
  }

  public Optional<PrivateKey> getPrivateKey(String alias) {
    try {
      return Optional.ofNullable((PrivateKey)keyStore.getKey(alias, keyPassword));
    }
    catch (GeneralSecurityException e) {
      log.warn("could not read private key '{}': {}", alias, e.getMessage());
      return Optional.empty();
    }
  }

  public Optional<X509Certificate> getCertificate(String alias) {
    try {
      Certificate certificate = keyStore.getCertificate(alias);
      return certificate instanceof X509Certificate x509 ? Optional.of(x509) : Optional.empty();
    }
    catch (GeneralSecurityException e) {
      log.warn("could not read certificate '{}': {}", alias, e.getMessage());
      return Optional.empty();
    }
  }
}
