package de.drariren.autent.eudiwallet.relyingparty.model;

import com.nimbusds.jose.JWEObject;

import de.drariren.autent.eudiwallet.relyingparty.constants.CredentialFormat;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import lombok.Getter;
import lombok.Setter;

import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Holds one relying-party workflow's data. sessionId, state and nonce are final and set once in
 * the constructor; Lombok adds setters only for the other fields.
 */
@Setter
@Getter
public class WorkflowSessionModel {

  // session ID
  private final String sessionId;

  // "state"
  private final String state;

  // "nonce"
  private final String nonce;

  // the decrypted payload response object
  private JWEObject decryptedAuthResponse;

  // "code"
  private String responseCode;

  // the rp ephemeral private and public keys
  private ECPrivateKey rpEphPriv;

  private ECPublicKey rpEphPub;

  // whether the workflow runs across browsers
  boolean crossBrowserWorkflow;

  private boolean membership;
  /**
   * Used whenever no other format is set.
   */
  private CredentialFormat requestedCredentialFormat = CredentialFormat.SD_JWT_VC;

  /**
   * Extracts the payload of the current request's {@link JWEObject} into
   * parameter map (query-key-value format).
   *
   * @return the parameter map, or null if there is no decrypted response
   */
  public MultiValueMap<String, String> getPayloadParameterMap() {
    // The state check matters because a JWE that is only parsed or encrypted has no readable
    // payload, so it counts as absent.
    if (decryptedAuthResponse != null
      && JWEObject.State.DECRYPTED
        .equals(decryptedAuthResponse.getState())) {
      String payload = decryptedAuthResponse.getPayload().toString();
      // Parses the payload as a query string. For example, "vp_token=a&state=b" becomes
      // {vp_token=[a], state=[b]}.
      return UriComponentsBuilder.newInstance()
          .query(payload)
          .build()
          .getQueryParams();
    }
    return null;
  }

  /**
   * Call this only after a decrypted response is set, because that is when getPayloadParameterMap
   * returns a map.
   */
  public boolean isErrorResponse() {
    MultiValueMap<String, String> payloadParameterMap = getPayloadParameterMap();
    var error = payloadParameterMap.getFirst("error");
    return error != null;
  }

  public WorkflowSessionModel(final String sessionId, final String state, final String nonce) {
    this.sessionId = sessionId;
    this.state = state;
    this.nonce = nonce;
  }
}
