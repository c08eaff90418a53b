/*
 * Creates random AES secret keys through the JCA KeyGenerator, with the key length taken from the
 * Strength enum. A missing AES provider is rethrown as KeyGenerationException, keeping the
 * original cause.
 */
package de.drariren.autent.key.utils;

import de.drariren.autent.key.utils.exceptions.KeyGenerationException;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AES {

  private static final Logger log = LoggerFactory.getLogger(AES.class);

  private static final String ALGORITHM = "AES";

  public enum Strength {
    /**
     * Each constant holds the key length in bits that is passed to KeyGenerator.init.
     */
    LOW(128), MIDDLE(192), STRONG(256);

    private int value;

    Strength(int strength) {
      value = strength;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Strength must be non-null, since getValue is called on it.
   */
  public static SecretKey generateKey(Strength strength) {
    KeyGenerator keyGen = null;
    try {
      keyGen = KeyGenerator.getInstance(ALGORITHM);
    }
    catch (NoSuchAlgorithmException e) {
      throw new KeyGenerationException("The KeyGenerator could not be initialized with the algorithm: "
                                       + ALGORITHM, e);
    }
    // Initialising with only a size lets the provider choose its default randomness source.
    keyGen.init(strength.getValue());
    SecretKey secretKey = keyGen.generateKey();
    if (log.isDebugEnabled()) {
      // Only the bit length is logged, never key material.
      log.debug("created new AES-key with  '{}-bits'.", strength.getValue());
    }
    return secretKey;
  }
}
