package de.drariren.autent.eudiwallet.keycloak.endpoints.discovery;

import org.keycloak.protocol.oid4vc.model.Claim;

/**
 * A claim of the credential issuer metadata with the name it is published under.
 *
 * @param claimName the claim name, dotted for nested claims
 * @param claim the claim's metadata
 */
public record ClaimRecord(String claimName, Claim claim) {
}
