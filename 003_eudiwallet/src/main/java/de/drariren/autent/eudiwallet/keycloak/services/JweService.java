/*
 * encryptPayload reads the CredentialRequest from the session attribute 'credential_request' and
 * takes the recipient JWK and both algorithm names from it. It looks up the matching Keycloak
 * providers and returns the payload as a compact JWE. A missing request, encryption block or JWK,
 * or an algorithm with no provider, each ends in a BadRequestException before any encryption is
 * done. @SneakyThrows lets checked exceptions from the encoding pass without a throws clause.
 */
package de.drariren.autent.eudiwallet.keycloak.services;

import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;
import de.drariren.autent.eudiwallet.keycloak.models.CredentialRequest;
import de.drariren.autent.eudiwallet.keycloak.models.CredentialResponseEncryption;

import jakarta.ws.rs.BadRequestException;

import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

import org.keycloak.crypto.CekManagementProvider;
import org.keycloak.crypto.ContentEncryptionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.util.TokenUtil;

/**
 * Encrypts credential responses to the key that the wallet sent in credential_response_encryption,
 * with the key management (e.g. ECDH-ES, RSA-OAEP) and content encryption (e.g. A256GCM) that the
 * server provides.
 */
@UtilityClass
public class JweService {

  @SneakyThrows
  public static String encryptPayload(KeycloakSession keycloakSession, String payload) {
    CredentialRequest credentialRequest = (CredentialRequest) keycloakSession.getAttribute("credential_request");
    // A session without the attribute is handled like a request without encryption parameters.
    CredentialResponseEncryption encryption = credentialRequest == null ? null
      : credentialRequest.getCredentialResponseEncryption();
    if (encryption == null || encryption.getJwk() == null) {
      throw new BadRequestException(String.format("Missing required parameter '%s'", "credential_response_encryption"));
    }
    CekManagementProvider keyManagement = keycloakSession.getProvider(CekManagementProvider.class,
      encryption.getKeyWrapAlgorithm());
    ContentEncryptionProvider contentEncryption = keycloakSession.getProvider(ContentEncryptionProvider.class,
      encryption.getContentEncryptionAlgorithm());
    // Lookup by algorithm name gives null for names the server has no provider for, so an unknown
    // alg or enc is reported as a client error.
    if (keyManagement == null || contentEncryption == null) {
      throw new BadRequestException(String.format("Unsupported credential_response_encryption '%s' / '%s'",
        encryption.getKeyWrapAlgorithm(), encryption.getContentEncryptionAlgorithm()));
    }
    // The JWK's kid is passed on so that the wallet can tell which of its keys to decrypt with.
    return TokenUtil.jweKeyEncryptionEncode(UtilityMethods.getPublicKeyFromJwk(encryption.getJwk()),
      payload.getBytes(StandardCharsets.UTF_8),
      encryption.getKeyWrapAlgorithm(),
      encryption.getContentEncryptionAlgorithm(),
      encryption.getJwk().getKeyId(),
      keyManagement.jweAlgorithmProvider(),
      contentEncryption.jweEncryptionProvider());
  }
}
