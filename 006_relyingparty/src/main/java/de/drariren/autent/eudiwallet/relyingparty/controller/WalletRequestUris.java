/*
 * Holds, for one credential type, same-device and QR-code wallet links for both SD-JWT and mdoc.
 */
package de.drariren.autent.eudiwallet.relyingparty.controller;

import de.drariren.autent.eudiwallet.relyingparty.constants.CredentialType;

record WalletRequestUris(CredentialType credentialType, String sdJwtUrl, String sdJwtQrCodeUrl,
                        String mdocUrl, String mdocQrCodeUrl) {

}
