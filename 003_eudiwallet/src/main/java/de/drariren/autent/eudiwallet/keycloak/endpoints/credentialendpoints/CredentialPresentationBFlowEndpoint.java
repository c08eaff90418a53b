/*
 * Validates and answers presentation-flow credential requests. validateCredentialRequest first
 * requires the relying party's ephemeral public key, then branches: the exact format "vc+sd-jwt"
 * goes to the SD-JWT checks, and any other format goes to the mdoc checks. The SD-JWT path checks
 * that the format and vct are present, that the format is supported, that a client scope named by
 * vct exists, and that there is a jwt proof. It stores the verified proof header key on the
 * session as "kb_eph_pub", which is the only state this class leaves for later steps.
 * handleCredentialRequest picks a scope name from vct or doctype, then builds the response through
 * inherited helpers.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints.credentialendpoints;

import de.drariren.autent.eudiwallet.keycloak.constants.StaticContext;
import de.drariren.autent.eudiwallet.keycloak.database.ClientScopeRepository;
import de.drariren.autent.eudiwallet.keycloak.models.CredentialRequest;
import de.drariren.autent.eudiwallet.keycloak.models.Proof;
import de.drariren.autent.eudiwallet.keycloak.models.ProofOfPossessionDetails;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.common.VerificationException;
import org.keycloak.jose.jwk.JWK;
import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.protocol.oid4vc.model.CredentialResponse;
import org.keycloak.services.managers.AuthenticationManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoint to handle a presentation flow (B-flow) according to format {@code vc+sd-jwt} or {@code mdoc}
 */
public class CredentialPresentationBFlowEndpoint extends AbstractCredentialEndpoint
{
  private static final Logger log = LoggerFactory.getLogger(CredentialPresentationBFlowEndpoint.class);

  public CredentialPresentationBFlowEndpoint(KeycloakSession keycloakSession, AuthenticationManager.AuthResult authResult)
  {
    super(keycloakSession, authResult);
  }

  @Override
  public void validateCredentialRequest(CredentialRequest credentialRequest)
  {
    // The error message names the missing parameter "verifier_pub".
    JWK rpEphPub = credentialRequest.getRelyingPartyEphemeralPublicKey();
    if (rpEphPub == null)
    {
      throw getInvalidRequestException(String.format("Missing required parameter '%s'.", "verifier_pub"));
    }
    // Every format other than exactly "vc+sd-jwt", including null, falls through to the mdoc
    // validation.
    if ("vc+sd-jwt".equals(credentialRequest.getFormat()))
    {
      validateSdJwtFormatRequest(credentialRequest);
    }
    else
    {
      validateMdocFormatRequest(credentialRequest);
    }
  }

  private void validateSdJwtFormatRequest(CredentialRequest credentialRequest)
  {
    String format = credentialRequest.getFormat();
    String vct = credentialRequest.getVerifiableCredentialType();
    // The checks run in order and the first failure is the one reported. For example, if both
    // format and vct are blank, only the missing format is reported.
    if (StringUtils.isBlank(format))
    {
      throw getInvalidRequestException("Missing required parameter 'format'.");
    }
    else if (StringUtils.isBlank(vct))
    {
      throw getInvalidRequestException("Missing required parameter 'vct'.");
    }
    else if (!StaticContext.getSupportedVcFormats().contains(format)
             && !StringUtils.equals("seed_credential", format))
    {
      // A format is accepted if it is in StaticContext's supported VC formats or is
      // "seed_credential".
      throw getInvalidRequestException(String.format("Unsupported format '%s'.", format));
    }
    else
    {
      String errorMessage = String.format("vct value '%s' is not supported", vct);
      // The scope lookup comes before the proof checks, so an unknown vct is reported even when
      // the proof is also wrong.
      verifyIfScopeExists(vct, errorMessage);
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
      // For proof type "jwt", the proof object is read as the JWT string to be verified.
      String kbSdJwtKeyProofOfPossession = (String)credentialRequest.getProof().getProofObject();
      if (StringUtils.isBlank(kbSdJwtKeyProofOfPossession))
      {
        throw getInvalidRequestException(String.format("Missing required parameter 'proof.%s'", proofType));
      }
      ProofOfPossessionDetails kbSdJwtProofOfPossession;
      try
      {
        // A failed verification becomes an invalid-request error that carries the verification
        // message.
        kbSdJwtProofOfPossession = ProofOfPossessionDetails.parseAndVerify(keycloakSession,
                                                                           kbSdJwtKeyProofOfPossession,
                                                                           null);
      }
      catch (VerificationException ex)
      {
        // Throws an exception if the token is invalid
        throw getInvalidRequestException(ex.getMessage());
      }
      // store proof key in the session
      keycloakSession.setAttribute("kb_eph_pub", kbSdJwtProofOfPossession.getHeaderKey());
    }
  }

  /**
   * The lookup is only an existence check and its result is discarded. An IllegalArgumentException
   * from the repository becomes an invalid-request error with the caller's message.
   */
  private void verifyIfScopeExists(String vct, String errorMessage)
  {
    try
    {
      ClientScopeRepository.getClientScopeByName(keycloakSession, vct);
    }
    catch (IllegalArgumentException ex)
    {
      throw getInvalidRequestException(errorMessage);
    }
  }

  private void validateMdocFormatRequest(CredentialRequest credentialRequest)
  {
    // mdoc requests must carry a non-blank session_transcript.
    String sessionTranscript = credentialRequest.getSessionTranscript();
    if (StringUtils.isBlank(sessionTranscript))
    {
      throw getInvalidRequestException(String.format("Missing required parameter '%s'", "session_transcript"));
    }

    String documentType = credentialRequest.getMdocDocumentType();
    String credentialType = credentialRequest.getVerifiableCredentialType();

    // Either doctype or vct is enough, and the request is rejected only when both are blank. In
    // the message, %1$s is "vct" and %2$s is "doctype".
    if (StringUtils.isBlank(documentType) && StringUtils.isBlank(credentialType))
    {
      throw getInvalidRequestException(String.format("Missing required parameter '%1$s'. "
                                                     + "For mdoc use either the parameter '%2$s' or '%1$s'",
                                                     "vct",
                                                     "doctype"));
    }

    // mdoc requests are rejected if they carry any proof object at all.
    Proof proof = credentialRequest.getProof();
    if (proof != null)
    {
      throw getInvalidRequestException("Parameter 'proof' must not be present");
    }
  }

  @Override
  public CredentialResponse handleCredentialRequest(CredentialRequest credentialRequest)
  {
    // The format is normalized through parseFormat before it is used for the scope lookup and for
    // building the credential.
    String format = parseFormat(credentialRequest.getFormat());
    String vct = credentialRequest.getVerifiableCredentialType();
    String documentType = credentialRequest.getMdocDocumentType();
    // vct takes precedence over doctype. For example, vct "A" with doctype "B" selects scope "A",
    // and a null or blank vct with doctype "B" selects "B". If both are null, the scope name is null.
    String scopeName = Optional.ofNullable(vct).filter(StringUtils::isNotBlank).orElse(documentType);
    ClientScopeModel clientScope = getClientScope(scopeName, format);
    return buildCredential(clientScope, format).credentialResponse();
  }
}
