/*
 * Accepts claims pushed by a client authenticated through its service account and signs them as a
 * credential. The result is stored in the session's single-use object store under a random
 * pre-authorized code, which is returned to the caller. The constructor performs the access check,
 * so an unauthorized client fails with ForbiddenException before any request method runs. The
 * stored map holds both the signed credential and a pre-auth code type entry.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.drariren.autent.eudiwallet.keycloak.database.ClientScopeRepository;
import de.drariren.autent.eudiwallet.keycloak.provider.signingservices.JwtJsonSigningProvider;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.SecureRandom;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomStringUtils;
import org.keycloak.models.ClientModel;
import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;
import org.keycloak.representations.JsonWebToken;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.util.JsonSerialization;

@Slf4j
public class PushCredentialHandler {

  private final KeycloakSession keycloakSession;

  public PushCredentialHandler(KeycloakSession keycloakSession, AuthenticationManager.AuthResult authResult) {
    this.keycloakSession = keycloakSession;
    this.authenticateClientAccess(authResult);
  }

  /**
   * Three checks run in order: the realm role push-credential must exist, the authenticated client
   * must have a service-account user, and that user must hold the role. The first check that fails
   * produces a 403.
   */
  private void authenticateClientAccess(AuthenticationManager.AuthResult authResult) {
    // check that push-credential role is used to authenticate
    RealmModel realm = keycloakSession.getContext().getRealm();
    ClientModel clientModel = authResult.getClient();

    RoleModel roleModel = keycloakSession.roles().getRealmRole(realm, "push-credential");
    if (roleModel == null) {
      throw new ForbiddenException(String.format("Cannot perform authentication. RealmRole '%s' is missing.", "push-credential"));
    }

    UserModel userModel = keycloakSession.users().getServiceAccount(clientModel);
    if (userModel == null) {
      throw new ForbiddenException(String.format("Client '%s' is not a service account client (ClientCredentialsGrant).", clientModel.getClientId()));
    }

    if (!userModel.hasRole(roleModel)) {
      throw new ForbiddenException(String.format("Client '%s' does not have the role '%s'", clientModel.getClientId(), "push-credential"));
    }
  }

  @POST
  public Response handleCredentialPush(String requestBody) {
    // generated authCode, 43 to 49 alphanumeric characters
    SecureRandom secureRandom = new SecureRandom();
    // With start and end both 0 and letters and digits enabled, the characters come from ASCII
    // letters and digits. The length is 43 plus nextInt(7), which is 0 to 6, so it ranges from 43
    // to 49; for example, a draw of 6 gives 49.
    String preAuthorizedCode = RandomStringUtils.random(43 + secureRandom.nextInt(7), 0, 0, true, true, null, secureRandom);

    // signed credential built from the request body
    String jsonStructure;
    try {
      // The body's claims become the credential payload; its typ is then overwritten with the
      // fixed credential type string.
      JsonWebToken jsonWebToken = JsonSerialization.mapper.readValue(requestBody, JsonWebToken.class);
      jsonWebToken.type("https://elster.de/credential/lpid");

      JwtJsonSigningProvider signingProvider = new JwtJsonSigningProvider(keycloakSession);
      // Throws IllegalArgumentException if the realm has no scope by this name. Only JSON parse
      // errors are caught below.
      ClientScopeModel lpidClientScope = ClientScopeRepository.getClientScopeByName(keycloakSession, "https://elster.de/credential/lpid");
      jsonStructure = signingProvider.signCredential(lpidClientScope, jsonWebToken);
    } catch (JsonProcessingException e) {
      log.debug(e.getMessage(), e);
      return Response.status(Response.Status.BAD_REQUEST)
                     .type(MediaType.TEXT_PLAIN_TYPE)
                     .entity("Failed to parse request-body into appropriate JSON")
                     .build();
    }

    // updates internal cache
    keycloakSession.singleUseObjects().put(preAuthorizedCode, 300L,
                                           Map.of("push-credential", jsonStructure,
                                                  "pre-auth-code-type", "elster-pre-authcode-provider"));
    // The entry expires after 300 seconds. The 201 response has no Location header and returns the
    // code as plain text.
    return Response.created(null).entity(preAuthorizedCode).type(MediaType.TEXT_PLAIN_TYPE).build();
  }

}
