/*
 * getSignedCredential picks a builder by format, and the Java type of the built object chooses the
 * signing path. A JsonWebToken goes to JwtJsonSigningProvider and an SdJwtBodyDetails goes to
 * signSdJwt; any other object is cast to MdocNameSpaces for signMdoc. Both presentation paths need
 * a CredentialRequest stored in the session attribute 'credential_request' before the call. Each
 * path makes its own P-256 ephemeral key pair per call, and getEcdhSecret pairs that private key
 * with the relying party's public key. The verifier can then derive the same MAC key from the
 * published ephemeral public key.
 */
package de.drariren.autent.eudiwallet.keycloak.services;

import com.authlete.mdoc.DeviceSigned;
import com.authlete.mdoc.Document;
import com.authlete.mdoc.IssuerSigned;
import com.authlete.sd.Disclosure;

import de.drariren.autent.eudiwallet.ecdh.KeyService;
import de.drariren.autent.eudiwallet.keycloak.constants.StaticContext;
import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;
import de.drariren.autent.eudiwallet.keycloak.models.CredentialRequest;
import de.drariren.autent.eudiwallet.keycloak.models.MdocNameSpaces;
import de.drariren.autent.eudiwallet.keycloak.models.SdJwtBodyDetails;
import de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder.OpenId4VciCredentialBuilderProvider;
import de.drariren.autent.eudiwallet.keycloak.provider.signingservices.JwtJsonSigningProvider;
import de.drariren.autent.eudiwallet.mdl.MdocDeviceSigned;
import de.drariren.autent.eudiwallet.mdl.MdocIssuerSigned;

import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;

import org.keycloak.common.util.CertificateUtils;
import org.keycloak.common.util.Time;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.MacSignatureSignerContext;
import org.keycloak.jose.jwk.JWKBuilder;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.representations.JsonWebToken;
import org.keycloak.util.JsonSerialization;

/**
 * Builds a credential with the builder registered for its format and signs it: JWT credentials with
 * the realm key; presentations (vc+sd-jwt, mso_mdoc_authenticated_channel) over the authenticated
 * channel with a MAC keyed by the ECDH secret of an ephemeral key and the verifier's key
 * 'verifier_pub'.
 */
public class CredentialService {

  /**
   * The request's session, used to look up providers and to read the 'credential_request' and
   * 'kb_eph_pub' attributes.
   */
  private final KeycloakSession keycloakSession;

  public CredentialService(KeycloakSession keycloakSession) {
    this.keycloakSession = keycloakSession;
  }

  public String getSignedCredential(ClientScopeModel clientScope, String format, UserModel user) {
    OpenId4VciCredentialBuilderProvider<?> credentialBuilder = keycloakSession.getProvider(
      OpenId4VciCredentialBuilderProvider.class, format);
    // A format with no registered builder stops here, before any key is generated or read.
    if (credentialBuilder == null) {
      throw new IllegalArgumentException(String.format("No credential builder for format '%s'", format));
    }
    Object credential = credentialBuilder.buildCredential(clientScope, user);
    if (credential instanceof JsonWebToken jsonWebToken) {
      return new JwtJsonSigningProvider(keycloakSession).signCredential(clientScope, jsonWebToken);
    }
    if (credential instanceof SdJwtBodyDetails sdJwtBodyDetails) {
      return signSdJwt(clientScope, format, sdJwtBodyDetails);
    }
    // Fallback path: a built object of any other type fails this cast with a ClassCastException.
    return signMdoc(clientScope, (MdocNameSpaces) credential);
  }

  /**
   * HS512 keyed with the ECDH secret; the ephemeral key's certificate travels in x5c, the wallet's
   * key binding key 'kb_eph_pub' in cnf.
   */
  private String signSdJwt(ClientScopeModel clientScope, String format, SdJwtBodyDetails sdJwtBodyDetails) {
    // A fresh pair on each call. Its private half feeds the MAC key, and its public half goes out
    // in the x5c certificate so the verifier can derive the same secret.
    KeyPair ephemeralKeyPair = KeyService.setupECKeyPairGenerator("secp256r1").generateKeyPair();
    // The builder's claims are copied so that adding iss, iat, vct and cnf leaves them unchanged;
    // these four keys override any builder claims of the same name.
    Map<String, Object> claims = new HashMap<>(sdJwtBodyDetails.getClaims());
    claims.put("iss", StaticContext.getIssuer(keycloakSession));
    claims.put("iat", Time.currentTime());
    // vct is the scope attribute named by getVctOverride(format) when that attribute is set, and
    // otherwise the scope's name.
    claims.put("vct", Optional.ofNullable(clientScope.getAttribute(UtilityMethods.getVctOverride(format)))
                              .orElse(clientScope.getName()));
    // cnf is added only when the session holds 'kb_eph_pub'; without it the SD-JWT carries no key
    // binding.
    Optional.ofNullable(keycloakSession.getAttribute("kb_eph_pub")).ifPresent(key -> claims.put("cnf", Map.of("jwk", key)));

    KeyWrapper macKey = new KeyWrapper();
    macKey.setAlgorithm("HS512");
    // The raw ECDH output is used directly as the HMAC-SHA512 key, with no key derivation step in
    // between.
    macKey.setSecretKey(new SecretKeySpec(getEcdhSecret(ephemeralKeyPair), "HmacSHA512"));
    // The typ header is the format string itself.
    String jws = new JWSBuilder().type(format)
                                 .x5c(List.of(CertificateUtils.generateV1SelfSignedCertificate(ephemeralKeyPair, "PID Provider")))
                                 .jsonContent(claims)
                                 .sign(new MacSignatureSignerContext(macKey));
    // The result has the form jws~d1~d2~ with a trailing tilde; with no disclosures the prefix and
    // suffix alone give jws~~.
    return sdJwtBodyDetails.getDisclosures()
                           .stream()
                           .map(Disclosure::getDisclosure)
                           .collect(Collectors.joining("~", jws + "~", "~"));
  }

  /**
   * IssuerSigned by the realm's EC key (the ephemeral key as device key), DeviceSigned with a MAC
   * over the claims and the wallet's session_transcript; the Document, CBOR and base64url encoded.
   */
  private String signMdoc(ClientScopeModel clientScope, MdocNameSpaces mdocNameSpaces) {
    // Supplies the session transcript and the document type; getEcdhSecret reads the same
    // attribute again.
    CredentialRequest credentialRequest = (CredentialRequest) keycloakSession.getAttribute("credential_request");
    KeyPair ephemeralKeyPair = KeyService.setupECKeyPairGenerator("secp256r1").generateKeyPair();
    // The scope's realm key signs IssuerSigned, and it is cast to ECPrivateKey below, so that key
    // must be an EC key.
    KeyWrapper issuerKey = UtilityMethods.getPidProviderSigningKey(keycloakSession, clientScope);
    Map<String, Object> deviceKeyAsJwk = JsonSerialization.mapper.convertValue(
      JWKBuilder.create().ec(ephemeralKeyPair.getPublic()), Map.class);
    // use and kid are removed so that the device key keeps only the EC public key fields.
    deviceKeyAsJwk.remove("use");
    deviceKeyAsJwk.remove("kid");
    // A key with no chain has its single certificate passed as a one-element chain.
    IssuerSigned issuerSigned = new MdocIssuerSigned(issuerKey.getAlgorithm(),
      deviceKeyAsJwk,
      issuerKey.getCertificateChain() == null ? List.of(issuerKey.getCertificate()) : issuerKey.getCertificateChain(),
      (ECPrivateKey) issuerKey.getPrivateKey()).getIssuerSigned();
    // The device MAC uses the ECDH secret of the same ephemeral pair whose public key is the
    // device key in IssuerSigned, which ties the two together.
    DeviceSigned deviceSigned = new MdocDeviceSigned(mdocNameSpaces.getClaims(),
      credentialRequest.getSessionTranscript()).getDeviceSigned(getEcdhSecret(ephemeralKeyPair));
    // The document type defaults to eu.europa.ec.eudi.pid.1 when the request names none.
    Document document = new Document(Optional.ofNullable(credentialRequest.getMdocDocumentType())
                                             .orElse("eu.europa.ec.eudi.pid.1"), issuerSigned, deviceSigned, null);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(document.encode());
  }

  /**
   * Each side gets the same bytes from its own private key and the other side's public key. Here
   * that is the ephemeral private key and the relying party's ephemeral JWK from the request.
   */
  private byte[] getEcdhSecret(KeyPair ephemeralKeyPair) {
    CredentialRequest credentialRequest = (CredentialRequest) keycloakSession.getAttribute("credential_request");
    return KeyService.deriveKeyFrom(ephemeralKeyPair.getPrivate(),
      UtilityMethods.getPublicKeyFromJwk(credentialRequest.getRelyingPartyEphemeralPublicKey()));
  }
}
