package de.drariren.autent.eudiwallet.keycloak.provider.authflow.preauthcode;

import org.keycloak.provider.Provider;

/**
 * Turns a pre-authorized code into the user it was issued for. The code's stored type
 * 'pre-auth-code-type' names the parser.
 */
public interface PreAuthcodeParser extends Provider {

  PreAuthcodeParseResult parse(String preAuthcode);

  @Override
  default void close() {
    // nothing to close
  }
}
