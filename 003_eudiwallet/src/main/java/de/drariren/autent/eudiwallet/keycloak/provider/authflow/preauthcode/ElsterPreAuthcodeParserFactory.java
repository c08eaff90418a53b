/*
 * Stateless Keycloak factory that creates an ElsterPreAuthcodeParser for each session; its
 * lifecycle methods are empty.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.authflow.preauthcode;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Parser for the codes of type 'elster-pre-authcode-provider' that the push endpoint makes.
 */
public class ElsterPreAuthcodeParserFactory implements PreAuthcodeParserFactory {

  /**
   * Must equal the type stored with a pushed code, because this id is how the matching parser is
   * found.
   */
  public static final String PROVIDER_ID = "elster-pre-authcode-provider";

  @Override
  public PreAuthcodeParser create(KeycloakSession session) {
    // The parser removes the code from single-use storage, so redeeming it a second time is
    // refused.
    return new ElsterPreAuthcodeParser(session);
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
