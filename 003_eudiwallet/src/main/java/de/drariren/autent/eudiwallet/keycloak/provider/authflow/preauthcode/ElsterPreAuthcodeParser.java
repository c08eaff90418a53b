package de.drariren.autent.eudiwallet.keycloak.provider.authflow.preauthcode;

import de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder.OpenId4VciCredentialBuilderProvider;

import jakarta.ws.rs.ForbiddenException;

import java.util.Map;

import lombok.SneakyThrows;

import org.keycloak.models.KeycloakSession;

/**
 * Redeems a code made by the push endpoint: the LPID credential (jwt_json) pushed for it becomes
 * the user, and the code grants the LPID scope. The code is used up.
 */
public class ElsterPreAuthcodeParser implements PreAuthcodeParser {

  private final KeycloakSession keycloakSession;

  public ElsterPreAuthcodeParser(KeycloakSession keycloakSession) {
    this.keycloakSession = keycloakSession;
  }

  @SneakyThrows
  @Override
  public PreAuthcodeParseResult parse(String preAuthcode) {
    Map<String, String> preAuthObjects = keycloakSession.singleUseObjects().remove(preAuthcode);
    String pushedCredential = preAuthObjects == null ? null : preAuthObjects.get("push-credential");
    if (pushedCredential == null) {
      throw new ForbiddenException("Unknown pre-authorized-code.");
    }
    OpenId4VciCredentialBuilderProvider<?> credentialBuilder = keycloakSession.getProvider(
      OpenId4VciCredentialBuilderProvider.class, "jwt_json");
    return new PreAuthcodeParseResult(credentialBuilder.parseCredential(pushedCredential),
      "https://elster.de/credential/lpid");
  }
}
