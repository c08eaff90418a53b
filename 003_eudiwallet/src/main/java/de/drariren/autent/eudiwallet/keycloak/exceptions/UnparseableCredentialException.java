package de.drariren.autent.eudiwallet.keycloak.exceptions;

/**
 * Thrown by a credential builder that cannot read the given credential back into a user.
 */
public class UnparseableCredentialException extends Exception {
}
