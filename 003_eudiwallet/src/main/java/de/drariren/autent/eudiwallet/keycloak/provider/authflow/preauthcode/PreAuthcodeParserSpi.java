/*
 * Declares the Keycloak SPI "pre-authcode-parser", with PreAuthcodeParser as its provider type and
 * PreAuthcodeParserFactory as the factory type that implementations register.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.authflow.preauthcode;

import org.keycloak.provider.Provider;
import org.keycloak.provider.ProviderFactory;
import org.keycloak.provider.Spi;

/**
 * Registers the pre-authorized code parsers as a Keycloak SPI named "pre-authcode-parser".
 */
public class PreAuthcodeParserSpi implements Spi {

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public String getName() {
    return "pre-authcode-parser";
  }

  @Override
  public Class<? extends Provider> getProviderClass() {
    return PreAuthcodeParser.class;
  }

  @Override
  public Class<? extends ProviderFactory> getProviderFactoryClass() {
    // Each factory found for this SPI must implement this interface; its id is the code type it
    // handles.
    return PreAuthcodeParserFactory.class;
  }
}
