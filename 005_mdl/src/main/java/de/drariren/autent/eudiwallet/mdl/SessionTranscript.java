package de.drariren.autent.eudiwallet.mdl;

import com.authlete.cbor.CBORByteArray;
import com.authlete.cbor.CBORItem;
import com.authlete.cbor.CBORItemList;
import com.authlete.cbor.CBORNull;
import com.authlete.cbor.CBORString;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.Builder;

/**
 * Class for processing of session transcript data
 */
public class SessionTranscript
{

  private static final Logger log = LoggerFactory.getLogger(SessionTranscript.class);

  private final String clientId;

  private final String responseUri;

  private final String mdocGeneratedNonce;

  private final String nonce;

  /**
   * <pre>{@code SessionTranscript = [
   * DeviceEngagementBytes,
   * EReaderKeyBytes,
   * Handover
   * ]
   * }</pre>
   * SessionTranscript in MDoc ISO standard is described as follows:
   * <ul>
   *   <li><code>DeviceEngagementBytes</code> is set to <code>CBOR-encoded null</code></li>
   *   <li><code>EReaderKeyBytes</code> is set to <code>CBOR-encoded null</code></li>
   *   <li><code>Handover</code> is of type <code>ProtocolHandover</code>(see {@link #generateHandover()})</li>
   * </ul>
   * <p>
   * The default Mdoc again is described as follows:
   *
   * <pre>{@code SessionTranscript = [
   * null,
   * null,
   *   [
   *     OID4VPHandover = [
   *        clientIdHash,
   *        responseUriHash,
   *        nonce
   *     ]
   *   ]
   *]
   *}</pre>
   */
  public CBORItemList generateSessionTranscript()
  {
    log.debug("Requested session transcript generation for client_id={}, response_uri={}, mdocGeneratedNonce={}, nonce={}",
              clientId, responseUri, mdocGeneratedNonce, nonce);

    // clientId, responseUri and nonce must be set. mdocGeneratedNonce is only used in
    // generateHandover.
    if (clientId == null || responseUri == null || nonce == null)
    {
      throw new IllegalStateException("input value for session_transcript must not be null");
    }
    // Both leading entries are fixed CBOR nulls, and a verifier rebuilding the transcript must use
    // the same values for the MAC to match.
    CBORItem deviceEngagementBytes = CBORNull.INSTANCE;
    CBORItem eReaderKeyBytes = CBORNull.INSTANCE;
    CBORItem handover = generateHandover();
    CBORItemList sessionTranscript = new CBORItemList(deviceEngagementBytes, eReaderKeyBytes, handover);
    log.debug("generated session_transcript: {}", sessionTranscript.prettify());
    return sessionTranscript;
  }

  /**
   * generates CBOR item list for handover parameters
   * <pre>{@code Handover = OID4VPHandover
   * OID4VPHandover = [
   *   clientIdHash,
   *   responseUriHash,
   *   nonce
   * ]
   * clientIdHash = bstr
   * responseUriHash = bstr
   * nonce = tstr
   * }</pre>
   *
   * @return openid4vp handover information
   */
  private CBORItem generateHandover()
  {
    // Each hash input is the UTF-8 value followed by the raw bytes of the base64url-decoded
    // mdocGeneratedNonce. For example, "ab" plus a nonce decoding to 16 bytes gives 18 hashed
    // bytes. A null or non-base64url nonce throws an unchecked exception here.
    byte[] clientIdToHash = ArrayUtils.addAll(clientId.getBytes(StandardCharsets.UTF_8),
                                              Base64.getUrlDecoder().decode(mdocGeneratedNonce));
    byte[] responseUriToHash = ArrayUtils.addAll(responseUri.getBytes(StandardCharsets.UTF_8),
                                                 Base64.getUrlDecoder().decode(mdocGeneratedNonce));
    // Each hash is 32 bytes and is carried as a CBOR byte string.
    byte[] clientIdHash = MdocHelper.toSha256(clientIdToHash);
    byte[] responseUriHash = MdocHelper.toSha256(responseUriToHash);
    // The order clientIdHash, responseUriHash, nonce is part of the transcript. The nonce stays a
    // text string, not bytes.
    return new CBORItemList(new CBORByteArray(clientIdHash),
                            new CBORByteArray(responseUriHash),
                            new CBORString(nonce));
  }

  /**
   * Fields left unset in the Lombok builder are null, and generateSessionTranscript rejects them,
   * except mdocGeneratedNonce.
   */
  @Builder
  public SessionTranscript(String clientId, String responseUri, String mdocGeneratedNonce, String nonce)
  {
    this.clientId = clientId;
    this.responseUri = responseUri;
    this.mdocGeneratedNonce = mdocGeneratedNonce;
    this.nonce = nonce;
  }
}
