/*
 * Handles the pre-authorized code grant by pointing the shared grant logic at the realm's
 * "pre-auth-code-flow" authentication flow. It finds the client from the request, and puts one
 * random c_nonce into both the access token and the token response. The flow lookup throws when
 * the realm lacks that alias, so the flow created by the event listener must exist first.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.granttypes;

import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;
import de.drariren.autent.eudiwallet.keycloak.database.AuthenticationFlowRepository;

import java.util.Optional;

import org.keycloak.common.util.SecretGenerator;
import org.keycloak.models.AuthenticationFlowModel;
import org.keycloak.models.ClientModel;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.util.BasicAuthHelper;

/**
 * This class handles the openid grant type 'urn:ietf:params:oauth:grant-type:pre-authorized_code'.
 */
public class PreAuthCodeFlowGrantType extends AbstractOidc4vciGrantType {

  /**
   * Drawn once per instance, so the token claim and the response field below always carry the same
   * nonce value.
   */
  private final String cNonce = SecretGenerator.getInstance().randomString();

  public PreAuthCodeFlowGrantType() {
    super("urn:ietf:params:oauth:grant-type:pre-authorized_code");
  }

  @Override
  protected AuthenticationFlowModel getAuthenticationFlow() {
    return AuthenticationFlowRepository
      .getAuthFlowByAlias(UtilityMethods.getEntityManager(session), realm, "pre-auth-code-flow")
      .orElseThrow(() -> new IllegalArgumentException(
        String.format("No AuthenticationFlowModel found with name '%s'", "pre-auth-code-flow")));
  }

  @Override
  protected ClientModel getClient() {
    // The resolved client is kept in the field, so later calls on the same instance skip the
    // lookup.
    if (client != null) {
      return client;
    }

    // client id from the form parameters, otherwise from the basic authorization header
    String clientId = Optional.ofNullable(formParams.getFirst("client_id")).orElseGet(() -> Optional
      .ofNullable(context.getHeaders().getHeaderString("Authorization"))
      .map(BasicAuthHelper.RFC6749::parseHeader)
      .map(basicAuthArray -> basicAuthArray[0])
      .orElse(null));

    // When neither the client_id form field nor an Authorization header is present, clientId is
    // null here. Element 0 of the parsed Basic header is the client id part.
    client = session.clients().getClientByClientId(realm, clientId);
    return client;
  }

  @Override
  protected void addAdditionalAccessTokenClaims(AccessToken accessToken) {
    accessToken.getOtherClaims().put("c_nonce", cNonce);
  }

  @Override
  protected void addAdditionalAccessTokenResponseClaims(AccessTokenResponse accessTokenResponse) {
    accessTokenResponse.getOtherClaims().put("c_nonce", cNonce);
  }
}
