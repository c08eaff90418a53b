/*
 * Pairs a claim map with its SD-JWT disclosures in final fields; Lombok @Data adds getters,
 * equals, hashCode and toString.
 */
package de.drariren.autent.eudiwallet.keycloak.models;

import com.authlete.sd.Disclosure;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class SdJwtBodyDetails {
  public SdJwtBodyDetails(Map<String, Object> claims, List<Disclosure> disclosures) {
    this.claims = claims;
    this.disclosures = disclosures;
  }

  private final Map<String, Object> claims;

  private final List<Disclosure> disclosures;
}
