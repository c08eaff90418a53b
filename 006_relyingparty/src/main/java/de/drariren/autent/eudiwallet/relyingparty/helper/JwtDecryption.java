package de.drariren.autent.eudiwallet.relyingparty.helper;

import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.factories.DefaultJWEDecrypterFactory;

import java.security.PrivateKey;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * Provides methods to decrypt JWT content
 */
@Slf4j
public final class JwtDecryption
{

  private JwtDecryption()
  {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  /**
   * Decrypts the payload of a JWE content with a private key
   *
   * @param privateKey
   *          The private key to decrypt the JWE content
   * @param jweObject
   *          The JWE content to be decrypted
   */
  @SneakyThrows
  public static void decryptPayload(PrivateKey privateKey, JWEObject jweObject)
  {
    // Decrypt the JWE if encrypted
    if (!JWEObject.State.ENCRYPTED.equals(jweObject.getState()))
    {
      // Unencrypted or already decrypted objects are left as they are, so repeated calls do not
      // throw.
      return;
    }
    // The factory picks a decrypter from the header's algorithms and the key. An unsupported
    // combination throws.
    JWEDecrypter decrypter = new DefaultJWEDecrypterFactory().createJWEDecrypter(jweObject.getHeader(), privateKey);
    // Decrypts in place; the caller reads the payload from jweObject afterwards.
    jweObject.decrypt(decrypter);
  }
}
