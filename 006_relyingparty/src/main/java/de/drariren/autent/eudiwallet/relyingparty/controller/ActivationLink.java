/*
 * Pairs a credential type with the wallet links for its high and substantial assurance levels.
 */
package de.drariren.autent.eudiwallet.relyingparty.controller;

import de.drariren.autent.eudiwallet.relyingparty.constants.CredentialType;

record ActivationLink(CredentialType credentialType, String loaHighUrl, String loaSubstantialUrl) {
  
}
