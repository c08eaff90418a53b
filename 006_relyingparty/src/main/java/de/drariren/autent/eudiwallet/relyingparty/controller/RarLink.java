/*
 * Pairs a credential type with one URL for its authorization request.
 */
package de.drariren.autent.eudiwallet.relyingparty.controller;

import de.drariren.autent.eudiwallet.relyingparty.constants.CredentialType;

record RarLink(CredentialType credentialType, String url) {

}
