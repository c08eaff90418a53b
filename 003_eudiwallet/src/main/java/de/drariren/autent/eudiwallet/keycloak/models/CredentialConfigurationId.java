/*
 * Jackson model of one supported credential configuration that adds a document type, written as
 * "doctype", to Keycloak's class.
 */
package de.drariren.autent.eudiwallet.keycloak.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

import org.keycloak.protocol.oid4vc.model.SupportedCredentialConfiguration;

/**
 * One entry of credential_configurations_supported; adds the mdoc document type.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CredentialConfigurationId extends SupportedCredentialConfiguration {

  /**
   * Null for configurations without a document type; NON_NULL then leaves the key out of the JSON.
   */
  @JsonProperty("doctype")
  private String documentType;

}
