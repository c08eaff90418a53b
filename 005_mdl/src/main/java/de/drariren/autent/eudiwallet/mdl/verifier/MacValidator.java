/*
 * Recomputes a MAC and checks it against the MAC received from the device. The MAC is computed
 * from an ECDH secret (verifier private key with device public key), the device namespace bytes
 * and a session transcript. All five inputs must be set through the setters before
 * isExternalMacValid is called. A missing input makes the check return false rather than throw.
 * The transcript is held as a base64url string, either built from client and nonce values or
 * passed in already encoded.
 */
package de.drariren.autent.eudiwallet.mdl.verifier;

import com.authlete.cbor.CBORByteArray;

import de.drariren.autent.eudiwallet.ecdh.KeyService;
import de.drariren.autent.eudiwallet.mdl.MdocHelper;
import de.drariren.autent.eudiwallet.mdl.SessionTranscript;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.util.encoders.Hex;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MacValidator
{

  private String sessionTranscript;

  private byte[] deviceNameSpaceBytes;

  private ECPublicKey devicePublicKey;

  private ECPrivateKey verifierPrivateKey;

  private byte[] externalMac;

  public boolean isExternalMacValid()
  {
    if (sessionTranscript == null || deviceNameSpaceBytes == null || devicePublicKey == null || verifierPrivateKey == null
        || externalMac == null)
    {
      log.debug("mac validator has not been fully initialized. mac validation can not be executed.");
      return false;
    }
    // The secret is derived from the verifier's private key and the device's public key, so a
    // wrong key on either side yields a different MAC and a false result.
    byte[] ecdhSecret = KeyService.deriveKeyFrom(verifierPrivateKey, devicePublicKey);
    byte[] verifierMac = MdocHelper.computeMac(ecdhSecret, new CBORByteArray(deviceNameSpaceBytes), sessionTranscript);

    // Arrays.equals also returns false when the two arrays differ in length.
    boolean result = Arrays.equals(externalMac, verifierMac);
    if (!result)
    {
      log.warn("mac validation failed");
    }
    return result;
  }

  /**
   * Stores the built transcript in base64url form, the same form the one-argument overload takes.
   */
  public void setSessionTranscript(String clientId, String responseUri, String nonce, String mdocGeneratedNonce)
  {
    sessionTranscript = SessionTranscript.builder()
      .clientId(clientId)
      .responseUri(responseUri)
      .nonce(nonce)
      .mdocGeneratedNonce(mdocGeneratedNonce)
      .build()
      .generateSessionTranscript()
      .encodeToBase64Url();
    log.debug("generated sessionTranscript for validation in base64_url: {}", sessionTranscript);
    // Decodes the stored string again only to log the raw transcript bytes as hex.
    log.debug("generated sessionTranscript for validation in hex: {}", Hex.toHexString(Base64.getUrlDecoder()
      .decode(sessionTranscript)));
  }

  public void setSessionTranscript(String sessionTranscript)
  {
    this.sessionTranscript = sessionTranscript;
  }

  public void setDeviceNameSpaceBytes(byte[] deviceNameSpaceBytes)
  {
    this.deviceNameSpaceBytes = deviceNameSpaceBytes;
  }

  public void setDevicePublicKey(ECPublicKey devicePublicKey)
  {
    this.devicePublicKey = devicePublicKey;
  }

  public void setVerifierPrivateKey(ECPrivateKey verifierPrivateKey)
  {
    this.verifierPrivateKey = verifierPrivateKey;
  }

  public void setExternalMac(byte[] externalMac)
  {
    this.externalMac = externalMac;
  }

}
