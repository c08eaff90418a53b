/*
 * Handles the seed_credential grant by pointing the shared grant logic at the realm's
 * "credential-authentication-flow" authentication flow. It adds no claims to the token or the
 * response. The client is not looked up from the request; whatever the inherited field holds is
 * returned.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.granttypes;

import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;
import de.drariren.autent.eudiwallet.keycloak.database.AuthenticationFlowRepository;

import org.keycloak.models.AuthenticationFlowModel;
import org.keycloak.models.ClientModel;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeedCredentialGrantType extends AbstractOidc4vciGrantType {

  private static final Logger log = LoggerFactory.getLogger(SeedCredentialGrantType.class);

  public SeedCredentialGrantType() {
    super("urn:ietf:params:oauth:grant-type:seed_credential");
  }

  @Override
  protected AuthenticationFlowModel getAuthenticationFlow() {
    // Throws IllegalArgumentException when the realm has no flow with this alias; the event
    // listener creates it on realm creation and after migration.
    return AuthenticationFlowRepository
      .getAuthFlowByAlias(UtilityMethods.getEntityManager(session), realm, "credential-authentication-flow")
      .orElseThrow(() -> new IllegalArgumentException(
        String.format("No AuthenticationFlowModel found with name '%s'", "credential-authentication-flow")));
  }

  @Override
  protected ClientModel getClient() {
    // Unlike the pre-authorized variant, no form or header lookup happens, so the result depends
    // entirely on how the inherited field was set.
    return client;
  }

  @Override
  protected void addAdditionalAccessTokenClaims(AccessToken accessToken) {
    // nothing to do here
  }

  @Override
  protected void addAdditionalAccessTokenResponseClaims(AccessTokenResponse accessTokenResponse) {
    // nothing to do here
  }
}
