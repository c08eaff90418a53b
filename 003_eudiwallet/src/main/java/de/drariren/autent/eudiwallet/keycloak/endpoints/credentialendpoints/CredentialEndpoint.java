package de.drariren.autent.eudiwallet.keycloak.endpoints.credentialendpoints;

import de.drariren.autent.eudiwallet.keycloak.models.CredentialRequest;

import org.keycloak.protocol.oid4vc.model.CredentialResponse;
import org.keycloak.provider.Provider;

/**
 * Provider interface for the credential-endpoints SPI. For a given request,
 * validateCredentialRequest is expected to run before handleCredentialRequest.
 */
public interface CredentialEndpoint extends Provider
{

  /**
   * validates the credential issuance request per specification
   * @param credentialRequest the request to validate
   */
  void validateCredentialRequest(CredentialRequest credentialRequest);

  /**
   * Generates the credential, encrypts it and provides the response with the encrypted credential
   * @param credentialRequest the request to handle
   * @return the response containing the encrypted credential
   */
  CredentialResponse handleCredentialRequest(CredentialRequest credentialRequest);

  /**
   * Endpoints hold no resources of their own, so closing does nothing.
   */
  @Override
  default void close()
  {
    // nothing to do
  }

}
