/*
 * Holds a credential issuer's metadata as a Jackson bean: each field maps to a snake_case JSON
 * key, and null fields are left out when written. parse builds an instance from a JSON string
 * using Keycloak's shared ObjectMapper, relying on the no-argument constructor and the setters.
 * Code can also build an instance with the Lombok builder generated over the all-field
 * constructor.
 */
package de.drariren.autent.eudiwallet.keycloak.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;

import org.keycloak.util.JsonSerialization;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@JsonInclude(Include.NON_NULL)
public class OpenId4VciMetadata {

  @JsonProperty("credential_issuer")
  private String credentialIssuer;

  @JsonProperty("credential_endpoint")
  private String credentialEndpoint;

  @JsonProperty("authorization_servers")
  private List<String> authorizationServers;

  @JsonProperty("batch_credential_endpoint")
  private String batchCredentialEndpoint;

  @JsonProperty("notification_endpoint")
  private String notificationEndpoint;

  /**
   * The Java name differs from the JSON key, so Java code uses credentialsSupported while the wire
   * form stays credential_configurations_supported.
   */
  @JsonProperty("credential_configurations_supported")
  private Map<String, CredentialConfigurationId> credentialsSupported;

  @JsonProperty("session_endpoint")
  private String sessionEndpoint;

  /**
   * Builder callers set values by name, so parameter order does not matter to them, and any value
   * they leave unset stays null and is omitted from output.
   */
  @Builder
  public OpenId4VciMetadata(
      List<String> authorizationServers,
      String batchCredentialEndpoint,
      String credentialEndpoint,
      String credentialIssuer,
      Map<String, CredentialConfigurationId> credentialsSupported,
      String notificationEndpoint,
      String sessionEndpoint) {
    this.authorizationServers = authorizationServers;
    this.batchCredentialEndpoint = batchCredentialEndpoint;
    this.credentialEndpoint = credentialEndpoint;
    this.credentialIssuer = credentialIssuer;
    this.credentialsSupported = credentialsSupported;
    this.notificationEndpoint = notificationEndpoint;
    this.sessionEndpoint = sessionEndpoint;
  }

  /**
   * Parses object from JSON
   *
   * @param data JSON object in string format
   * @return Self
   * @throws JsonProcessingException Exception
   */
  @SneakyThrows
  public static OpenId4VciMetadata parse(String data) {
    // readValue throws checked exceptions when reading or mapping fails; @SneakyThrows rethrows
    // them unwrapped and undeclared.
    return JsonSerialization.mapper.readValue(data, OpenId4VciMetadata.class);
  }
}
