package de.drariren.autent.eudiwallet.keycloak.endpoints.credentialendpoints;

import de.drariren.autent.eudiwallet.keycloak.database.ClientScopeRepository;
import de.drariren.autent.eudiwallet.keycloak.endpoints.CorsEndpoint;
import de.drariren.autent.eudiwallet.keycloak.services.CredentialService;
import de.drariren.autent.eudiwallet.keycloak.services.JweService;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.TokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.common.util.SecretGenerator;
import org.keycloak.common.util.Time;
import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.protocol.oid4vc.model.CredentialResponse;
import org.keycloak.representations.JsonWebToken;
import org.keycloak.services.managers.AuthenticationManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This endpoint handles the credential request and the generation of the verifiable credential
 */
public abstract class AbstractCredentialEndpoint extends CorsEndpoint implements CredentialEndpoint
{

  /**
   * Private logger; it does not reuse the WebAppExceptionHandler logger.
   */
  private static final Logger log = LoggerFactory.getLogger(AbstractCredentialEndpoint.class);

  protected final AuthenticationManager.AuthResult authResult;

  protected final UserModel authenticatedUser;

  public AbstractCredentialEndpoint(KeycloakSession keycloakSession, AuthenticationManager.AuthResult authResult)
  {
    super(keycloakSession);
    this.authResult = authResult;
    this.authenticatedUser = authResult.getUser();
  }

  /**
   * replace certain formats with their json equivalent
   *
   * @param format the requested credential format
   * @return
   * <ul>
   *   <li>mso_mdoc_authenticated_channel if mso_mdoc is part of the format</li>
   *   <li>jwt_vc_json if jwt_vc is part of the format</li>
   *   <li>passed format in any other case</li>
   * </ul>
   */
  protected String parseFormat(String format)
  {
    // mso_mdoc is checked first, so a format containing both markers maps to mdoc. A null format
    // is returned unchanged. Examples: "MSO_MDOC" gives "mso_mdoc_authenticated_channel",
    // "jwt_vc_json" stays as is, and "vc+sd-jwt" is returned untouched.
    if (StringUtils.containsIgnoreCase(format, "mso_mdoc"))
    {
      return "mso_mdoc_authenticated_channel";
    }
    if (StringUtils.containsIgnoreCase(format, "jwt_vc"))
    {
      return "jwt_vc_json";
    }
    return format;
  }

  /**
   * Checks that the access token grants the requested scope, then builds, signs and encrypts the credential for the
   * authenticated user
   *
   * @param clientScope the client scope for the requested credential
   * @param format the format which the credential should be signed with
   * @return a {@link CredentialResponseRecord} containing the response with the encrypted credential and the signed
   *         credential
   */
  protected CredentialResponseRecord buildCredential(ClientScopeModel clientScope, String format)
  {
    log.debug("Requested scope '{}' in format '{}'", clientScope.getName(), format);
    // The access token's scope must name this client scope; otherwise the request fails with 401
    // before any signing happens.
    boolean isAuthorizedToGetScope = authResult.getToken().getScope().contains(clientScope.getName());
    if (!isAuthorizedToGetScope)
    {
      throw getUnauthorizedException(
        String.format("Not authorized to access credential of type '%s'", clientScope.getName()));
    }
    CredentialService credentialService = new CredentialService(keycloakSession);
    // The credential is signed first and then encrypted. The record also keeps the signed,
    // unencrypted form for callers that need it, such as the retry counter digest.
    String signedCredential = credentialService.getSignedCredential(clientScope, format, authenticatedUser);
    String responseCredential = JweService.encryptPayload(keycloakSession, signedCredential);
    CredentialResponse credentialResponse = new CredentialResponse();
    credentialResponse.setCredential(responseCredential);
    // Each response carries a new random c_nonce. Its lifetime is sent as a string of seconds: 5
    // minutes gives "300".
    credentialResponse.setcNonce(SecretGenerator.getInstance().randomString());
    credentialResponse.setcNonceExpiresIn(String.valueOf(Duration.of(5, ChronoUnit.MINUTES).toSeconds()));
    return new CredentialResponseRecord(credentialResponse, signedCredential);
  }

  /**
   * get the {@link ClientScopeModel} which is a representation of an authorization detail object (vct) and a format
   * (jwt_vc_json, mso_mdoc, etc.)
   *
   * @return the configured {@link ClientScopeModel} for the given type and format
   */
  protected ClientScopeModel getClientScope(String scopeName, String format)
  {
    try
    {
      // The repository signals an unknown vct/format pair with IllegalArgumentException, which is
      // turned into a 400 invalid_request.
      return ClientScopeRepository.getClientScopeByVctAndFormat(this.keycloakSession, scopeName, format);
    }
    catch (IllegalArgumentException ex)
    {
      throw getInvalidRequestException(String.format(
        "Invalid request parameters. Could not find configured credential with type '%s' and format '%s'", scopeName,
        format));
    }
  }

  /**
   * Verifies the lifetime of a proof of possession of a credential token, which should be 30 seconds.
   */
  public static class ProofOfPossessionLifetimeVerifier implements TokenVerifier.Predicate<JsonWebToken>
  {

    private final int lifetimeSeconds = 30;

    private final int clockSkewSeconds = 5;

    @Override
    public boolean test(JsonWebToken jsonWebToken) throws VerificationException
    {
      final Long iat = jsonWebToken.getIat();
      if (iat == null)
      {
        return true;
      }
      // Example with time = 1000: iat must satisfy iat <= 1005 and iat > 970, so 971..1005 is
      // accepted. That allows 5 s of future skew and up to 30 s of age.
      final long time = Time.currentTime();
      // 30 seconds lifetime, 5 seconds clock skew
      if (iat <= time + clockSkewSeconds && iat > time - lifetimeSeconds)
      {
        return true;
      }
      // Instead of returning false, a failure throws, so the message with the actual numbers
      // reaches the caller.
      throw new VerificationException("""
        Proof of Possession not active: %1$s(iat) <= %2$s(time) + %3$s(clockSkew) && \
                                        %1$s(iat) > %2$s(time) - %4$s(lifetime)
        """.stripIndent().strip().formatted(iat, time, clockSkewSeconds, lifetimeSeconds));
    }
  }

  /**
   * Compares a claim of the proof of possession with an expected value or checks it with a verifier function.
   */
  public static class ProofOfPossessionComparisonVerifier implements TokenVerifier.Predicate<JsonWebToken>
  {

    private final String parameterName;

    private final String expectedValue;

    private final Function<String, Boolean> expectedValueVerifier;

    /**
     * Exact-match mode: the claim must equal expectedValue.
     */
    public ProofOfPossessionComparisonVerifier(String parameterName, String expectedValue)
    {
      this.parameterName = Objects.requireNonNull(parameterName);
      this.expectedValue = Objects.requireNonNull(expectedValue);
      this.expectedValueVerifier = null;
    }

    /**
     * Function mode: the claim passes only if the function returns true.
     */
    public ProofOfPossessionComparisonVerifier(String parameterName, Function<String, Boolean> expectedValueVerifier)
    {
      this.parameterName = Objects.requireNonNull(parameterName);
      this.expectedValue = null;
      this.expectedValueVerifier = Objects.requireNonNull(expectedValueVerifier);
    }

    /**
     * Unlike the other constructors, nulls are accepted here. test uses expectedValue when it is
     * non-null and otherwise calls the function.
     */
    public ProofOfPossessionComparisonVerifier(String parameterName,
                                               String expectedValue,
                                               Function<String, Boolean> expectedValueVerifier)
    {
      this.parameterName = parameterName;
      this.expectedValue = expectedValue;
      this.expectedValueVerifier = expectedValueVerifier;
    }


    @Override
    public boolean test(JsonWebToken jsonWebToken) throws VerificationException
    {
      // The claim is read from the token's non-standard claims and must be a non-blank string.
      final Object actualParameter = jsonWebToken.getOtherClaims().get(parameterName);
      final String actualParameterValue = actualParameter instanceof String ? (String)actualParameter : null;
      if (StringUtils.isBlank(actualParameterValue))
      {
        throw new VerificationException("""
          Invalid proof of possession. Missing parameter '%s'
          """.stripIndent().strip().formatted(parameterName));
      }
      if (expectedValue != null)
      {
        // The comparison is exact and case-sensitive.
        if (!StringUtils.equals(expectedValue, actualParameterValue))
        {
          throw new VerificationException("""
            Invalid proof of possession. Invalid value for '%s'. Does not match expected value.
            """.stripIndent().strip().formatted(parameterName));
        }
      }
      else if (!expectedValueVerifier.apply(actualParameterValue))
      {
        throw new VerificationException("""
          Invalid proof of possession. Invalid value for '%s'. Does not match expected value.
          """.stripIndent().strip().formatted(parameterName));
      }
      return true;
    }
  }

  /**
   * Verifies if there is a key contained in the json web token.
   */
  public static class ProofOfPossessionBodyKeyPresentVerifier implements TokenVerifier.Predicate<JsonWebToken>
  {

    private final String bodyKeyParamName;

    public ProofOfPossessionBodyKeyPresentVerifier(String bodyKeyParam)
    {
      this.bodyKeyParamName = bodyKeyParam;
    }

    @Override
    public boolean test(JsonWebToken jsonWebToken) throws VerificationException
    {
      // The claim must be a JSON object, and its 'kty' member must be a non-blank string. Nothing
      // else about the key is checked here.
      final Map<String, Object> jwkMap = (Map<String, Object>)jsonWebToken.getOtherClaims().get(bodyKeyParamName);
      if (jwkMap == null)
      {
        throw new VerificationException(
          String.format("Missing '%s' key in JWS body in proof of possession", bodyKeyParamName));
      }
      if (!(jwkMap.get("kty") instanceof String ktyString) || StringUtils.isBlank(ktyString))
      {
        throw new VerificationException("Missing 'kty' parameter in key representation. Cannot be a JWK.");
      }
      return true;

    }

  }


}
