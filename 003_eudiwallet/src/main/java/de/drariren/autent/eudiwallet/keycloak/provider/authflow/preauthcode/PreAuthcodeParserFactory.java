package de.drariren.autent.eudiwallet.keycloak.provider.authflow.preauthcode;

import org.keycloak.provider.ProviderFactory;

/**
 * Factory of a pre-authorized code parser; its id is the code's type.
 */
public interface PreAuthcodeParserFactory extends ProviderFactory<PreAuthcodeParser> {
}
