/*
 * Pairs a credential type with the wallet links for its SD-JWT and mdoc requests.
 */
package de.drariren.autent.eudiwallet.relyingparty.controller;

import de.drariren.autent.eudiwallet.relyingparty.constants.CredentialType;

record MembershipRequestUris(CredentialType credentialType, String sdJwtUrl, String mdocUrl) {

}
