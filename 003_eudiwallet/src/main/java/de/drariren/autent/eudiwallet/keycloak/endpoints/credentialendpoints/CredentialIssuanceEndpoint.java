/*
 * Issues credentials only after two linked JWT proofs of possession check out. The device-key
 * proof and the PIN-derived ephemeral-key proof must each embed the other's key.
 * validateCredentialRequest checks both against the access token's c_nonce and the issuer and
 * stores them as session attributes. handleCredentialRequest then builds the credential and reads
 * those attributes back to persist a retry counter. The two calls must therefore run in that order
 * on the same KeycloakSession.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints.credentialendpoints;

import de.drariren.autent.eudiwallet.keycloak.constants.StaticContext;
import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;
import de.drariren.autent.eudiwallet.keycloak.database.RetryCounterEntity;
import de.drariren.autent.eudiwallet.keycloak.database.RetryCounterRepository;
import de.drariren.autent.eudiwallet.keycloak.models.CredentialRequest;
import de.drariren.autent.eudiwallet.keycloak.models.Proof;
import de.drariren.autent.eudiwallet.keycloak.models.ProofOfPossessionDetails;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.TokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.jose.jws.crypto.HashUtils;
import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.protocol.oid4vc.model.CredentialResponse;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.util.JsonSerialization;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoint handling credential issuance requests secured by a proof and a cross proof of possession.
 */
public class CredentialIssuanceEndpoint extends AbstractCredentialEndpoint
{

  private static final Logger log = LoggerFactory.getLogger(CredentialIssuanceEndpoint.class);

  public CredentialIssuanceEndpoint(KeycloakSession keycloakSession, AuthenticationManager.AuthResult authResult)
  {
    super(keycloakSession, authResult);
  }

  @Override
  public void validateCredentialRequest(CredentialRequest credentialRequest)
  {
    // Rewrites a seed_credential request before validation, so the later format and scope lookups
    // see jwt_vc_json.
    doWorkaroundForIssuanceRequest(credentialRequest);
    try
    {
      validateProofOfPossessions(credentialRequest);
    }
    catch (VerificationException ex)
    {
      // Only VerificationExceptions from parsing and the predicates become invalid-request errors
      // here; the WebApplicationExceptions thrown inside already carry their own status.
      throw getInvalidRequestException(ex.getMessage());
    }
  }

  /**
   * Validates the proof (proof of possession of device key) and cross proof (proof of possession of pin derived
   * public key)
   */
  private void validateProofOfPossessions(CredentialRequest credentialRequest) throws VerificationException
  {

    Proof proof = credentialRequest.getProof();
    if (proof == null)
    {
      throw getInvalidRequestException("Missing required parameter 'proof'");
    }
    String proofType = proof.getProofType();
    if (!StringUtils.equals("jwt", proofType))
    {
      throw getInvalidRequestException(String.format("Unsupported proof type '%s'", proofType));
    }

    // The nonce comes from the access token's claims, not from the request, and both proofs must
    // repeat it exactly.
    final String cNonce = (String)authResult.getToken().getOtherClaims().get("c_nonce");
    if (StringUtils.isBlank(cNonce))
    {
      throw getUnauthorizedException("""
        Invalid AccessToken. Token cannot be used for credential issuance. Missing object '%s'
        """.stripIndent().strip().formatted("c_nonce"));
    }

    final String expectedIssuer = StaticContext.getIssuer(keycloakSession);
    final String pinDerivedEphPubProofOfPossession = credentialRequest.getPinDerivedEphPubProofOfPossession();
    // The PIN-derived proof must carry the device key in its body under "device_key"; the
    // device-key proof below must carry the PIN-derived key under "pin_derived_eph_pub".
    final ProofOfPossessionDetails pinDerivedEphPubPopDetails =
      ProofOfPossessionDetails.parseAndVerify(keycloakSession,
        pinDerivedEphPubProofOfPossession,
        getTokenVerifiers(expectedIssuer, cNonce, "device_key"));
    pinDerivedEphPubPopDetails.extractBodyKey("device_key");

    String devKeyProofOfPossession = (String)credentialRequest.getProof().getProofObject();
    if (StringUtils.isBlank(devKeyProofOfPossession))
    {
      throw getInvalidRequestException(String.format("Missing required parameter 'proof.%s'", proofType));
    }
    final ProofOfPossessionDetails devKeyPopDetails = ProofOfPossessionDetails.parseAndVerify(keycloakSession,
      devKeyProofOfPossession,
      getTokenVerifiers(expectedIssuer, cNonce, "pin_derived_eph_pub"));
    devKeyPopDetails.extractBodyKey("pin_derived_eph_pub");
    // The key match is checked in both directions. Each proof's body key must match the other
    // proof's header key, which binds the two keys to each other.
    if (!pinDerivedEphPubPopDetails.isCrossProofOfPossessionKeyRefEquals(devKeyPopDetails))
    {
      throw getInvalidRequestException("""
        Found invalid key in '%s'. Key does not match cross proof of possession in field 'proof'
        """.stripIndent().strip().formatted("pin_derived_eph_key_pop"));
    }
    if (!devKeyPopDetails.isCrossProofOfPossessionKeyRefEquals(pinDerivedEphPubPopDetails))
    {
      throw getInvalidRequestException("""
        Found invalid key in 'proof'. Key does not match cross proof of possession in field '%s'
        """.stripIndent().strip().formatted("pin_derived_eph_key_pop"));
    }
    // These attributes are the only channel to createRetryCounter. Without them,
    // handleCredentialRequest cannot compute the key digests.
    keycloakSession.setAttribute("pin_derived_eph_key_pop", pinDerivedEphPubPopDetails);
    keycloakSession.setAttribute("device_key_pop", devKeyPopDetails);
  }

  /**
   * Generates the predicates that respectively verify the object fields
   * @param expectedIssuer the expected issuer name in the object field 'aud'
   * @param cNonce the expected 'c_nonce' in the object field 'c_nonce'
   * @param keyBodyParameterName the name of the JWS body claim holding the embedded JWK
   * @return the predicates per object field
   */
  private TokenVerifier.Predicate[] getTokenVerifiers(String expectedIssuer,
    String cNonce,
    String keyBodyParameterName)
  {
    // Each proof must pass all four checks: audience equal to the issuer; an iat inside the
    // window; a matching c_nonce; and a body key with a non-blank kty. For example, at time 1000
    // an iat is accepted from 971 through 1005, and a missing iat passes.
    return new TokenVerifier.Predicate[] {
      new TokenVerifier.AudienceCheck(expectedIssuer),
      new ProofOfPossessionLifetimeVerifier(),
      new ProofOfPossessionComparisonVerifier("c_nonce", cNonce),
      new ProofOfPossessionBodyKeyPresentVerifier(keyBodyParameterName)
    };
  }


  @Override
  public CredentialResponse handleCredentialRequest(CredentialRequest credentialRequest)
  {
    String format = parseFormat(credentialRequest.getFormat());
    String vct = credentialRequest.getVerifiableCredentialType();
    String documentType = credentialRequest.getMdocDocumentType();
    // The credential type wins over the mdoc document type. For example, format "mso_mdoc" with no
    // vct becomes "mso_mdoc_authenticated_channel" and is looked up by its document type.
    String scopeName = Optional.ofNullable(vct).orElse(documentType);
    ClientScopeModel clientScope = getClientScope(scopeName, format);
    CredentialResponseRecord credentialResponseRecord = buildCredential(clientScope, format);
    // The retry counter is stored only after buildCredential has passed the scope check and
    // produced the signed credential.
    createRetryCounter(credentialResponseRecord.signedCredential());
    return credentialResponseRecord.credentialResponse();
  }

  /**
   * Generates the retry counter fields and persists them to the database
   * @param signedCredential the credential to add to the retry counter
   */
  private void createRetryCounter(String signedCredential)
  {
    String messageDigestName = "SHA-512";
    byte[] signedCredentialBytes = signedCredential.getBytes(StandardCharsets.UTF_8);
    // The digest is taken over the signed credential before encryption, so it identifies the
    // credential independently of the encrypted response.
    String credentialDigest = HashUtils.encodeHashToOIDC(HashUtils.hash(messageDigestName, signedCredentialBytes),
      true);

    ProofOfPossessionDetails pinDerivedEphPop = (ProofOfPossessionDetails)keycloakSession.getAttribute("pin_derived_eph_key_pop");
    // The PIN-derived key is hashed over the encoded public key bytes produced from its header
    // JWK.
    PublicKey pinDerivedEphPub = UtilityMethods.getPublicKeyFromJwk(pinDerivedEphPop.getHeaderKey());
    String pinDerivedEphPubDigest = HashUtils.encodeHashToOIDC(HashUtils.hash("SHA-512", pinDerivedEphPub.getEncoded()),
      true);

    ProofOfPossessionDetails devKeyPop = (ProofOfPossessionDetails)keycloakSession.getAttribute("device_key_pop");
    // The device key is hashed over the JSON serialization of its header JWK, not over key bytes.
    // Its digest therefore depends on the exact JSON the mapper emits.
    byte[] devKeyPubBytes = JsonSerialization.mapper.valueToTree(devKeyPop.getHeaderKey()).toString().getBytes(StandardCharsets.UTF_8);
    String devKeyPubDigest = HashUtils.encodeHashToOIDC(HashUtils.hash("SHA-512", devKeyPubBytes), true);

    final RetryCounterEntity retryCounter = RetryCounterEntity.builder()
      .credentialDigest(credentialDigest)
      .pinDerivedEphPublicDigest(pinDerivedEphPubDigest)
      .devicePublicDigest(devKeyPubDigest)
      .build();

    RetryCounterRepository.saveRetryCounter(keycloakSession, retryCounter);
  }

  private void doWorkaroundForIssuanceRequest(CredentialRequest credentialRequest)
  {
    // The match is exact and case-sensitive. The fixed credential type is set because a
    // seed_credential request carries none, and format lookups expect jwt_vc_json.
    if (StringUtils.equals("seed_credential", credentialRequest.getFormat()))
    {
      // this is done because of the format seed_credential, which has no vct and jwt_vc_json as
      // format
      credentialRequest.setVerifiableCredentialType("https://example.bmi.bund.de/credential/pid/1.0");
      credentialRequest.setFormat("jwt_vc_json");
    }
  }

}
