/*
 * Fetches the realm's OpenID credential issuer metadata from the well-known path. It compares the
 * issuer and the credential endpoint with URLs built from the realm URL, and checks one field of
 * each of three credential configurations.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.drariren.autent.eudiwallet.keycloak.KeycloakServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.keycloak.util.JsonSerialization;

/**
 * The credential issuer metadata lists the credentials of the realm's client scopes.
 */
@ExtendWith(KeycloakServer.class)
class WalletOid4VcIssuerWellKnownEndpointIT
{

  @Test
  void metadataListsConfiguredCredentials() throws Exception
  {
    var response = KeycloakServer.get(KeycloakServer.realmUrl() + "/.well-known/openid-credential-issuer");
    // The body is the failure message, so a non-200 answer shows the server's error text.
    assertEquals(200, response.statusCode(), response.body());
    var metadata = JsonSerialization.mapper.readTree(response.body());
    // credential_configurations_supported is an object keyed by configuration id. Each assertion
    // below picks one id and reads format, vct or doctype from it. An id that is not listed makes
    // get return null, which fails with a NullPointerException.
    var credentials = metadata.get("credential_configurations_supported");

    assertEquals(KeycloakServer.realmUrl(), metadata.get("credential_issuer").asText());
    assertEquals(KeycloakServer.realmUrl() + "/oid4vci/secured/credential", metadata.get("credential_endpoint").asText());
    assertEquals("jwt_json", credentials.get("https://elster.de/credential/lpid_JWT_JSON").get("format").asText());
    assertEquals("https://example.bmi.bund.de/credential/pid/1.0",
                 credentials.get("https://example.bmi.bund.de/credential/pid/1.0_SEED_CREDENTIAL").get("vct").asText());
    assertEquals("eu.europa.ec.eudi.pid.1",
                 credentials.get("https://example.bmi.bund.de/credential/pid/1.0_MSO_MDOC_AUTHENTICATED_CHANNEL")
                            .get("doctype")
                            .asText());
  }
}
