/*
 * Carries the response encryption settings: a JWK plus key-wrap and content-encryption algorithm
 * names, serialized as jwk, alg and enc with nulls omitted.
 */
package de.drariren.autent.eudiwallet.keycloak.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.keycloak.jose.jwk.JWK;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CredentialResponseEncryption {

  private JWK jwk;

  @JsonProperty("alg")
  private String keyWrapAlgorithm;

  @JsonProperty("enc")
  private String contentEncryptionAlgorithm;
}
