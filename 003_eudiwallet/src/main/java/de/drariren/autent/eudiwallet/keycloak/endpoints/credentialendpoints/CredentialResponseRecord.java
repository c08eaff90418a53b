package de.drariren.autent.eudiwallet.keycloak.endpoints.credentialendpoints;

import org.keycloak.protocol.oid4vc.model.CredentialResponse;

/**
 * A wrapper class for a {@link CredentialResponse} which provides the raw {@link String} of the signed credential.
 *
 * @param credentialResponse {@link CredentialResponse}
 * @param signedCredential The raw credential object as string
 */
public record CredentialResponseRecord(CredentialResponse credentialResponse, String signedCredential)
{
}
