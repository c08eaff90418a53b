/*
 * Models a credential request body that Jackson maps to and from JSON, with snake_case wire names
 * set by JsonProperty and null fields left out of the output. Lombok generates accessors, equality
 * and a no-argument constructor, while the builder goes through the annotated constructor below.
 */
package de.drariren.autent.eudiwallet.keycloak.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.keycloak.jose.jwk.JWK;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CredentialRequest {

  /**
   * No JsonProperty here, so this field and proof keep their Java names in the JSON.
   */
  private String format;

  @JsonProperty("vct")
  private String verifiableCredentialType;

  @JsonProperty("doctype")
  private String mdocDocumentType;

  @JsonProperty("credential_identifier")
  private String credentialIdentifier;

  @JsonProperty("pin_derived_eph_key_pop")
  private String pinDerivedEphPubProofOfPossession;

  @JsonProperty("session_transcript")
  private String sessionTranscript;

  /**
   * Repeats the class-level NON_NULL rule, so a missing key is omitted either way.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("verifier_pub")
  private JWK relyingPartyEphemeralPublicKey;

  @JsonProperty("signature_algorithm")
  private String signatureAlgorithm;

  private Proof proof;

  @JsonProperty("credential_response_encryption")
  private CredentialResponseEncryption credentialResponseEncryption;

  // The signature algorithm is not part of the builder and is only set via its setter
  @Builder
  public CredentialRequest(String format, String verifiableCredentialType, String mdocDocumentType,
      String credentialIdentifier, String sessionTranscript, String pinDerivedEphPubProofOfPossession,
      JWK relyingPartyEphemeralPublicKey, Proof proof, CredentialResponseEncryption credentialResponseEncryption) {
    // Each argument passes through its setter; a null argument leaves the field null, so it is
    // dropped when serialized.
    setFormat(format);
    setVerifiableCredentialType(verifiableCredentialType);
    setMdocDocumentType(mdocDocumentType);
    setCredentialIdentifier(credentialIdentifier);
    setSessionTranscript(sessionTranscript);
    setPinDerivedEphPubProofOfPossession(pinDerivedEphPubProofOfPossession);
    setRelyingPartyEphemeralPublicKey(relyingPartyEphemeralPublicKey);
    setProof(proof);
    setCredentialResponseEncryption(credentialResponseEncryption);
  }
}
