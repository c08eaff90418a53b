/*
 * Authenticates a wallet in a Keycloak flow from a posted credential, guarded by a PIN check and a
 * retry counter. authenticate first has verifyRequestParams validate two proof-of-possession JWTs
 * that name each other's keys, and takes the pin-derived key from them. It then hashes the
 * credential to find its RetryCounterEntity and compares a digest of that key with the one stored
 * on the entity. Only after that match is the credential parsed into a transient user. The same
 * class serves as its own factory.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.authflow;

import de.drariren.autent.eudiwallet.keycloak.constants.Constants;
import de.drariren.autent.eudiwallet.keycloak.constants.StaticContext;
import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;
import de.drariren.autent.eudiwallet.keycloak.database.RetryCounterEntity;
import de.drariren.autent.eudiwallet.keycloak.database.RetryCounterRepository;
import de.drariren.autent.eudiwallet.keycloak.endpoints.credentialendpoints.AbstractCredentialEndpoint;
import de.drariren.autent.eudiwallet.keycloak.models.ProofOfPossessionDetails;
import de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder.OpenId4VciCredentialBuilderProvider;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.MultivaluedMap;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.Config;
import org.keycloak.TokenVerifier;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.common.VerificationException;
import org.keycloak.http.HttpRequest;
import org.keycloak.jose.jwk.JWK;
import org.keycloak.jose.jws.crypto.HashUtils;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("java:S6813")
public class CredentialAuthenticator implements Authenticator, AuthenticatorFactory {

  private static final Logger log = LoggerFactory.getLogger(CredentialAuthenticator.class);

  public static final String PROVIDER_ID = "credential-authentication-flow";

  @Override
  public void authenticate(AuthenticationFlowContext context) {
    log.debug("Trying to authenticate wallet by credential");
    KeycloakSession keycloakSession = context.getSession();
    // The same algorithm hashes both the credential and the pin-derived public key, so each digest
    // can be compared with what the retry-counter entity holds.
    String messageDigestName = "SHA-512";
    // The proofs are checked before the credential is read, so a missing or invalid proof throws
    // BadRequestException out of authenticate instead of ending in a flow failure.
    JWK pinDerivedEphPubJwk = verifyRequestParams(context.getSession());
    MultivaluedMap<String, String> requestParams = context.getHttpRequest()
      .getDecodedFormParameters();
    // seed_credential takes precedence; credential is read only when seed_credential is absent,
    // and with neither present the flow fails.
    String credential = Optional.ofNullable(requestParams.getFirst("seed_credential"))
      .orElse(requestParams.getFirst("credential"));
    if (credential == null) {
      context.failure(AuthenticationFlowError.INVALID_CREDENTIALS);
      return;
    }
    // The credential is not looked up as given: the digest of its UTF-8 bytes is the key into the
    // retry-counter repository.
    byte[] credentialBytes = credential.getBytes(StandardCharsets.UTF_8);
    String credentialDigest = HashUtils.encodeHashToOIDC(
      HashUtils.hash(messageDigestName, credentialBytes), true);

    /*
     * The credential must be registered within the database by its digest, otherwise the authentication fails.
     */
    Optional<RetryCounterEntity> retryCounterOptional = RetryCounterRepository.getRetryCounter(keycloakSession,
      credentialDigest);
    if (retryCounterOptional.isEmpty()) {
      log.info("Unknown credential. Not registered within the database.");
      context.failure(AuthenticationFlowError.INVALID_CREDENTIALS);
      return;
    }
    RetryCounterEntity retryCounter = retryCounterOptional.get();
    log.debug("Credential is unknown and cannot be verified");

    // The cap is checked before the PIN, so a credential whose counter has reached the maximum
    // fails as USER_DISABLED even with a correct PIN, and the counter is not increased further.
    if (retryCounter.getRetryCounter() >= Constants.MAXIMUM_NUMBER_OF_PIN_RETRIES) {
      log.info("Maximum number of retries exceeded. Credential is disabled");
      context.failure(AuthenticationFlowError.USER_DISABLED);
      return;
    }

    // A wrong PIN shows up as a different pin-derived key: the digest of its encoded form must
    // equal the digest stored on the entity.
    PublicKey pinDerivedEphPub = UtilityMethods.getPublicKeyFromJwk(pinDerivedEphPubJwk);
    String pinDerivedEphPubDigest = HashUtils.encodeHashToOIDC(
      HashUtils.hash(messageDigestName, pinDerivedEphPub.getEncoded()), true);
    if (!StringUtils.equals(pinDerivedEphPubDigest, retryCounter.getPinDerivedEphPublicDigest())) {
      log.info("Invalid Pin detected. Increasing retry counter by 1.");
      // Each mismatch calls increaseByOne before failing, so repeated wrong PINs move the counter
      // toward the maximum checked above.
      retryCounter.increaseByOne();
      context.failure(AuthenticationFlowError.INVALID_CREDENTIALS);
      return;
    }

    // Parsing happens only after the PIN matches; if it yields no user, the flow fails as
    // UNKNOWN_USER and the counter is neither reset nor increased.
    UserModel transientUser = OpenId4VciCredentialBuilderProvider
      .parseCredential(keycloakSession, credential);
    if (transientUser == null) {
      log.info("Credential could not be parsed.");
      context.failure(AuthenticationFlowError.UNKNOWN_USER);
      return;
    }

    // The counter is reset only on this path, where PIN and credential both succeeded.
    retryCounter.resetRetryCounter();
    context.setUser(transientUser);
    context.success();
  }

  @SneakyThrows
  private JWK verifyRequestParams(KeycloakSession keycloakSession) {
    HttpRequest httpRequest = keycloakSession.getContext().getHttpRequest();
    MultivaluedMap<String, String> formParameters = httpRequest.getDecodedFormParameters();

    ProofOfPossessionDetails pinDerivedKeyProofOfPossession = validateProofOfPossession(keycloakSession,
      formParameters,
      "pin_derived_eph_key_pop", "device_key");
    ProofOfPossessionDetails devKeyProofOfPossession = validateProofOfPossession(keycloakSession, formParameters,
      "device_key_pop", "pin_derived_eph_pub");
    if (!pinDerivedKeyProofOfPossession.isCrossProofOfPossessionKeyRefEquals(devKeyProofOfPossession)) {
      throw new BadRequestException("The proofs of possession do not reference each other's keys");
    }

    return pinDerivedKeyProofOfPossession.getHeaderKey();
  }

  /**
   * Reads one proof JWT from the form and verifies it: its audience must equal the realm's issuer,
   * it must pass the lifetime check, its session_id claim must name an existing single-use object,
   * and requiredBodyParamName must be present in its body. A blank parameter or any
   * VerificationException becomes a BadRequestException carrying the same message.
   */
  private ProofOfPossessionDetails validateProofOfPossession(KeycloakSession keycloakSession,
    MultivaluedMap<String, String> formParameters, String parameterName, String requiredBodyParamName) {
    String proofOfPossessionString = formParameters.getFirst(parameterName);
    if (StringUtils.isBlank(proofOfPossessionString)) {
      throw new BadRequestException(String.format("Missing required parameter '%s'", parameterName));
    }
    String expectedIssuer = StaticContext.getIssuer(keycloakSession);
    var comparisonVerifier = new AbstractCredentialEndpoint.ProofOfPossessionComparisonVerifier(
      "session_id", sessionId -> keycloakSession.singleUseObjects().get(sessionId) != null
    );
    TokenVerifier.Predicate[] tokenVerifiers = new TokenVerifier.Predicate[] {
      new TokenVerifier.AudienceCheck(expectedIssuer),
      new AbstractCredentialEndpoint.ProofOfPossessionLifetimeVerifier(),
      comparisonVerifier,
      new AbstractCredentialEndpoint.ProofOfPossessionBodyKeyPresentVerifier(
        requiredBodyParamName)
    };
    try {
      var proofOfPossessionDetails = ProofOfPossessionDetails.parseAndVerify(keycloakSession,
        proofOfPossessionString, tokenVerifiers);
      // Pulls the key named by requiredBodyParamName out of the proof body; the presence verifier
      // has already required that parameter.
      proofOfPossessionDetails.extractBodyKey(requiredBodyParamName);
      return proofOfPossessionDetails;
    } catch (VerificationException ex) {
      throw new BadRequestException(ex.getMessage());
    }
  }

  @Override
  public void action(AuthenticationFlowContext context) {

  }

  @Override
  public boolean requiresUser() {
    // No earlier step has to supply a user, because this authenticator builds one from the
    // credential.
    return false;
  }

  @Override
  public boolean configuredFor(KeycloakSession session, RealmModel realm,
    UserModel user) {
    return true;
  }

  @Override
  public void setRequiredActions(KeycloakSession session, RealmModel realm,
    UserModel user) {

  }

  @Override
  public String getDisplayType() {
    return "Seed Credential Authenticator";
  }

  @Override
  public String getReferenceCategory() {
    return null;
  }

  @Override
  public boolean isConfigurable() {
    return false;
  }

  @Override
  public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
    // REQUIRED is the only choice offered.
    return new AuthenticationExecutionModel.Requirement[] {
      AuthenticationExecutionModel.Requirement.REQUIRED
    };
  }

  @Override
  public boolean isUserSetupAllowed() {
    return false;
  }

  @Override
  public String getHelpText() {
    return String.format("Used as authentication for the grant_type '%s'.",
      "urn:ietf:params:oauth:grant-type:seed_credential");
  }

  @Override
  public List<ProviderConfigProperty> getConfigProperties() {
    return null;
  }

  @Override
  public Authenticator create(KeycloakSession session) {
    // The factory and the authenticator are one class; each session gets a fresh instance, which
    // holds no state beyond the static logger.
    return new CredentialAuthenticator();
  }

  @Override
  public void init(Config.Scope config) {

  }

  @Override
  public void postInit(KeycloakSessionFactory factory) {

  }

  @Override
  public void close() {

  }

  @Override
  public String getId() {
    return PROVIDER_ID;
  }

}
