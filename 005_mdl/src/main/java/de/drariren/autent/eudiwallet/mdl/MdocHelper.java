/*
 * Static cryptographic helpers for mdoc device authentication. computeMac first derives a 32-byte
 * key with HKDF-SHA256, using the SHA-256 hash of the UTF-8 session transcript as salt and
 * "EMacKey" as info. It then CBOR-encodes a three-item list of the transcript, the PID namespace
 * string and the device namespace bytes, and HMAC-SHA256s that encoding with the derived key. The
 * same transcript string therefore binds both the key and the MACed message.
 */
package de.drariren.autent.eudiwallet.mdl;

import com.authlete.cbor.CBORItem;
import com.authlete.cbor.CBORItemList;
import com.authlete.cbor.CBORString;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdocHelper
{

  private static final Logger log = LoggerFactory.getLogger(MdocHelper.class);

  private static final String E_MAC_KEY_INFO = "EMacKey";

  /**
   * 32 bytes matches the SHA-256 block output used by HMAC-SHA256 in calculateMac.
   */
  private static final int E_MAC_KEY_LENGTH = 32;

  /**
   * HKDF extract-and-expand over SHA-256; the output length is capped at 255 × 32 = 8160 bytes for
   * this digest.
   */
  public static byte[] hkdf(byte[] inputKeyMaterial,
                            byte[] salt,
                            byte[] info,
                            int length)
  {

    Digest digest = new SHA256Digest();
    // A fresh digest and generator are created per call, so no state carries over between calls.
    HKDFBytesGenerator hkdfBytesGenerator = new HKDFBytesGenerator(digest);

    hkdfBytesGenerator.init(new HKDFParameters(inputKeyMaterial, salt, info));

    byte[] out = new byte[length];
    hkdfBytesGenerator.generateBytes(out, 0, length);

    return out;
  }

  public static byte[] computeMac(byte[] ecdhSecret, CBORItem deviceNameSpaceBytes, String sessionTranscript)
  {
    byte[] eMacKey = generateEMacKey(ecdhSecret, sessionTranscript);
    // CBOR array of three items: the transcript as a text string, the namespace string, and the
    // already-encoded namespace item.
    byte[] deviceAuthenticationBytes = new CBORItemList(new CBORString(sessionTranscript),
                                                        new CBORString("eu.europa.ec.eudi.pid.1"),
                                                        deviceNameSpaceBytes).encode();
    return calculateMac(eMacKey, deviceAuthenticationBytes);
  }

  /**
   * Derives the EMacKey from the ECDH secret via HKDF with SHA-256, using the SHA-256 hash of the session transcript
   * as salt.
   *
   * @return derived MAC key
   */
  private static byte[] generateEMacKey(byte[] ecdhSecret, String sessionTranscript)
  {
    // obtain bytes from eMacKeyInfo, which is UTF-8 encoded eMacKey, as DEFAULT info
    byte[] info = E_MAC_KEY_INFO.getBytes(StandardCharsets.UTF_8);
    // Hashing the transcript gives a fixed 32-byte salt whatever the transcript's length.
    byte[] salt = toSha256(sessionTranscript.getBytes(StandardCharsets.UTF_8));
    return hkdf(ecdhSecret, salt, info, E_MAC_KEY_LENGTH);
  }

  /**
   * MAC is calculated using HMAC with SHA-256 function from the javax.crypto and java.security packages.
   *
   * @return the MAC value
   */
  private static byte[] calculateMac(byte[] key, byte[] input)
  {
    String macAlgorithm = "HmacSHA256";
    // SecretKeySpec throws IllegalArgumentException for a null or empty key, outside the try
    // below.
    SecretKeySpec secretKeySpec = new SecretKeySpec(key, macAlgorithm);
    try
    {
      Mac mac = Mac.getInstance(macAlgorithm);
      mac.init(secretKeySpec);
      return mac.doFinal(input);
    }
    catch (NoSuchAlgorithmException | InvalidKeyException e)
    {
      // Checked JCA failures are rethrown unchecked, so callers such as computeMac declare no
      // exceptions.
      throw new IllegalStateException("Failed to calculate mac", e);
    }
  }

  public static byte[] toSha256(byte[] input)
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // Returns a 32-byte digest from a new MessageDigest instance each call.
      return md.digest(input);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException("SHA-256 algorithm is not supported for MessageDigest", e);
    }
  }

  /**
   * Private constructor, so the class is used only through its static methods.
   */
  private MdocHelper()
  {
  }
}
