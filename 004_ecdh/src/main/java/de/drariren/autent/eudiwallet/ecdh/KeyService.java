package de.drariren.autent.eudiwallet.ecdh;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.SneakyThrows;

/**
 * Static methods for key (pair) handling.
 */
public final class KeyService
{

  private static final Logger log = LoggerFactory.getLogger(KeyService.class);


  /**
   * Set up a key pair generator for EC keys with the given named curve. Possible curve names can
   * be listed with <code>openssl ecparam -list_curves</code>.
   *
   * @param curveName valid elliptic curve name
   * @return the key pair generator
   */
  public static KeyPairGenerator setupECKeyPairGenerator(String curveName)
  {
    ECGenParameterSpec ecGenSpec = new ECGenParameterSpec(curveName);
    try
    {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
      kpg.initialize(ecGenSpec, new SecureRandom());
      return kpg;
    }
    catch (NoSuchAlgorithmException | NoSuchProviderException e)
    {
      log.error("error in security setup: {}", e.getMessage());
      log.debug(e.getMessage(), e);
      throw new KeyException("EC key generator setup failed", e);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      log.warn("invalid curve name: {}", e.getMessage());
      log.debug(e.getMessage(), e);
      throw new KeyException("EC key generator setup failed", e);
    }
  }

  public static byte[] deriveKeyFrom(PrivateKey ownPrivateKey, PublicKey othersPublicKey)
  {
    try
    {
      KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", BouncyCastleProvider.PROVIDER_NAME);
      // initialize with the own private key
      keyAgreement.init(ownPrivateKey);
      // last phase with the other party's public key
      keyAgreement.doPhase(othersPublicKey, true);
      return keyAgreement.generateSecret();
    }
    catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException e)
    {
      log.error("Secret key generation failed: {}", e.getMessage());
      log.warn(e.getMessage(), e);
      throw new KeyException("secret key generation failed", e);
    }
  }

  /**
   * Derive an EC key pair deterministically from the given key and PIN: the seeded random source
   * yields the same key pair for the same inputs.
   */
  @SneakyThrows
  public static KeyPair createDerivedEcKey(SecretKey aesKey, String pin, String curveName)
  {

    byte[] encryptedPin = encryptWithEcb(aesKey, pin);

    byte[] seed = ArrayUtils.addAll(encryptedPin, pin.getBytes(StandardCharsets.UTF_8));

    ECGenParameterSpec ecGenSpec = new ECGenParameterSpec(curveName);
    SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
    secureRandom.setSeed(seed);
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
    kpg.initialize(ecGenSpec, secureRandom);
    return kpg.generateKeyPair();
  }

  /**
   * Encrypt the given text using AES using ECB method and the given key.
   * 
   * @param aesKey the key to use
   * @param text the text to encrypt
   * @return a byte array of encrypted content
   * @throws InvalidKeyException if the key is invalid (null or too short)
   * @throws NoSuchAlgorithmException if loading the 'AES/ECB/PKCS5Padding' cipher fails
   * @throws BadPaddingException if the padding fails
   * @throws IllegalBlockSizeException if the length of the text is invalid
   * @throws NoSuchPaddingException if the padding is not supported by the underlying security
   *           provider
   */
  private static byte[] encryptWithEcb(SecretKey aesKey, String text) throws InvalidKeyException,
    NoSuchAlgorithmException,
    BadPaddingException,
    IllegalBlockSizeException,
    NoSuchPaddingException
  {
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, aesKey);
    return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Create a {@link SecretKey} with a default key length of 256 bit.
   * 
   * @return key containing the generated random key (= 32 bytes of random data)
   */
  public static SecretKey generateAesKey()
  {
    return generateAesKey(256);
  }

  public static SecretKey generateAesKey(int keyLength)
  {
    byte[] key = new byte[keyLength / Byte.SIZE];
    SecureRandom random = new SecureRandom();
    random.nextBytes(key);
    return new SecretKeySpec(key, "AES");
  }

  /**
   * Read the given base64 encoded block of certificate data and return it as
   * {@link X509Certificate} instance.
   * 
   * @param encodedCertData contains the certificate data (base64 encoded)
   * @return the certificate instance
   */
  public static X509Certificate readX509Certificate(String encodedCertData)
  {
    return readX509Certificate(Base64.getDecoder().decode(encodedCertData));
  }

  /**
   * Read the given block of certificate data and return it as {@link X509Certificate} instance.
   * 
   * @param certData contains the certificate data (binary data)
   * @return the certificate instance
   */
  public static X509Certificate readX509Certificate(byte[] certData)
  {
    return readX509Certificate(new ByteArrayInputStream(certData));
  }

  /**
   * Read the given stream of certificate data and return it as {@link X509Certificate} instance.
   * 
   * @param certificateData contains the certificate data (binary data)
   * @return the certificate instance
   */
  @SneakyThrows
  public static X509Certificate readX509Certificate(InputStream certificateData)
  {
    try (InputStream in = certificateData)
    {
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
      X509Certificate cert = (X509Certificate)certFactory.generateCertificate(in);
      log.trace("X509 certificate was successfully read.");
      return cert;
    }
  }
}
