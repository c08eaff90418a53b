/*
 * Authenticates a wallet from a pre-authorized code in a Keycloak flow. getPreAuthcode reads the
 * code from the form and looks up its stored type among the session's single-use objects.
 * authenticate uses that type as the provider id of a PreAuthcodeParser, which turns the code into
 * a transient user and a set of authorized scopes. Any exception on this path turns into an
 * INVALID_CREDENTIALS failure. The same class serves as its own factory.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.authflow;

import de.drariren.autent.eudiwallet.keycloak.provider.authflow.preauthcode.PreAuthcodeParseResult;
import de.drariren.autent.eudiwallet.keycloak.provider.authflow.preauthcode.PreAuthcodeParser;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.Config;
import org.keycloak.OAuth2Constants;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.AuthenticationProcessor;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.http.HttpRequest;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("java:S6813")
public class PreAuthCodeAuthenticator implements Authenticator, AuthenticatorFactory {

  private static final Logger log = LoggerFactory.getLogger(PreAuthCodeAuthenticator.class);

  public static final String PROVIDER_ID = "pre-auth-code-flow";

  @Override
  public void authenticate(AuthenticationFlowContext context) {
    KeycloakSession keycloakSession = context.getSession();
    try {
      // A blank or unknown code makes getPreAuthcode throw; the catch below turns that into an
      // ordinary flow failure.
      PreAuthcodeRecord preAuthcodeRecord = getPreAuthcode(keycloakSession);

      // The type stored with the code picks which parser provider handles it, so differently
      // issued codes can be parsed differently.
      PreAuthcodeParser preAuthcodeParser = keycloakSession.getProvider(PreAuthcodeParser.class,
        preAuthcodeRecord.type());
      PreAuthcodeParseResult preAuthcodeParseResult = preAuthcodeParser.parse(preAuthcodeRecord.preAuthcode());

      UserModel transientUser = preAuthcodeParseResult.userModel();
      if (transientUser == null) {
        log.info("Credential could not be parsed.");
        context.failure(AuthenticationFlowError.UNKNOWN_USER);
        return;
      }

      // The user is enabled before it is handed to the context.
      transientUser.setEnabled(true);
      context.setUser(transientUser);
      context.success();
      ((AuthenticationProcessor.Result) context).getClientAuthAttributes().put(OAuth2Constants.SCOPE,
        preAuthcodeParseResult.authorizedScopes());

    } catch (Exception ex) {
      // Every exception, including the BadRequestException and ForbiddenException from
      // getPreAuthcode, ends as INVALID_CREDENTIALS; the message is logged at info and the stack
      // trace only at debug.
      log.info(ex.getMessage());
      log.debug(ex.getMessage(), ex);
      context.failure(AuthenticationFlowError.INVALID_CREDENTIALS);
    }
  }

  /**
   * Returns the pre-authorized_code form value paired with the type stored for it among the
   * single-use objects. A blank code gives BadRequestException; a code with no stored entry, or an
   * entry without pre-auth-code-type, gives ForbiddenException.
   */
  private PreAuthcodeRecord getPreAuthcode(KeycloakSession keycloakSession) {
    HttpRequest httpRequest = keycloakSession.getContext().getHttpRequest();
    MultivaluedMap<String, String> formParameters = httpRequest.getDecodedFormParameters();

    String preAuthorizedCode = formParameters.getFirst("pre-authorized_code");
    if (StringUtils.isBlank(preAuthorizedCode)) {
      throw new BadRequestException(String.format("Missing parameter '%s'.", "pre-authorized_code"));
    }

    Map<String, String> preAuthObjects = keycloakSession.singleUseObjects().get(preAuthorizedCode);
    // The Optional chain covers both a missing map and a map without the type key, so either case
    // reaches the check below as null.
    String preAuthcodeType = Optional.ofNullable(preAuthObjects)
      .map(map -> map.get("pre-auth-code-type"))
      .orElse(null);

    if (preAuthcodeType == null) {
      throw new ForbiddenException("Unknown pre-authorized-code.");
    }
    return new PreAuthcodeRecord(preAuthorizedCode, preAuthcodeType);
  }

  @Override
  public void action(AuthenticationFlowContext context) {

  }

  @Override
  public boolean requiresUser() {
    // The user comes from the parsed code, so no earlier step has to supply one.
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
    return "Elster Pre-Authorization Code Authenticator";
  }

  @Override
  public String getReferenceCategory() {
    return "";
  }

  @Override
  public boolean isConfigurable() {
    return false;
  }

  @Override
  public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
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
    return "Used to translate the LPID data from the push-endpoint into a user-instance";
  }

  @Override
  public List<ProviderConfigProperty> getConfigProperties() {
    return null;
  }

  @Override
  public Authenticator create(KeycloakSession session) {
    return new PreAuthCodeAuthenticator();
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

  /**
   * Pairs the raw code with its stored type so that authenticate can choose the parser and pass it
   * the code.
   */
  record PreAuthcodeRecord(String preAuthcode, String type) {
  }

}
