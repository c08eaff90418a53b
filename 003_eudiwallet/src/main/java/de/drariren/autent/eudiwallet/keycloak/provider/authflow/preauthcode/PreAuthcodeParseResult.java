package de.drariren.autent.eudiwallet.keycloak.provider.authflow.preauthcode;

import org.keycloak.models.UserModel;

/**
 * @param userModel the transient user of the code, null if it could not be built
 * @param authorizedScopes the space separated scopes the code grants
 */
public record PreAuthcodeParseResult(UserModel userModel, String authorizedScopes) {
}
