/*
 * Models a proof as a proof_type field plus a flat map of extra JSON members, where the payload
 * sits under the key equal to proof_type. For example, type "jwt" with payload p serializes as
 * {"proof_type":"jwt","jwt":p}, and reading that JSON sends the unknown "jwt" member into the map
 * through the any-setter.
 */
package de.drariren.autent.eudiwallet.keycloak.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@JsonInclude(Include.NON_NULL)
@NoArgsConstructor
public class Proof {

  @JsonProperty("proof_type")
  private String proofType;

  @Getter(value = AccessLevel.NONE)
  @Setter(value = AccessLevel.NONE)
  private Map<String, Object> opaqueProofClaim = new HashMap<>();

  @Builder
  public Proof(String proofType, Object proofObject) {
    this.proofType = proofType;
    // Only set anything if the proofObject is set
    Optional.ofNullable(proofObject).ifPresent(object -> opaqueProofClaim.put(proofType, object));
  }

  /**
   * Returns the live map, whose entries are written as top-level JSON members beside proof_type.
   */
  @JsonAnyGetter
  public Map<String, Object> getOpaqueProofClaim() {
    return opaqueProofClaim;
  }

  @JsonAnySetter
  public void setOpaqueProofClaim(String name, String value) {
    opaqueProofClaim.put(name, value);
  }

  /**
   * Looks up by the current proofType, so changing the type after storing a payload returns null
   * until the payload is stored again under the new key.
   */
  @JsonIgnore
  public Object getProofObject() {
    return opaqueProofClaim.get(proofType);
  }

  @JsonIgnore
  public void setProofObject(Object proofObject) {
    opaqueProofClaim.put(proofType, proofObject);
  }

  @JsonProperty("proof_type")
  public void setProofType(String proofType) {
    this.proofType = proofType;
  }

  public void setOpaqueProofClaim(Map<String, Object> opaqueProofClaim) {
    this.opaqueProofClaim = opaqueProofClaim;
  }
}
