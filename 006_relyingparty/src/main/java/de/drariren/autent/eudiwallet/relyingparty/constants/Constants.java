/*
 * Holds the property identifiers that name the seed and LPID credential configurations;
 * CredentialType passes them as bean names when looking up attribute configs.
 */
package de.drariren.autent.eudiwallet.relyingparty.constants;

/**
 * Constants that are needed application wide
 *
 */
public final class Constants
{

  private Constants()
  {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  public static final String SEED_CREDENTIAL_PROPERTY_IDENTFIER = "seed-credential";

  public static final String LPID_CREDENTIAL_PROPERTY_IDENTFIER = "lpid-credential";

}
