package de.drariren.autent.sdk.saml.exceptions;

/**
 * Signalisiert, dass ein Schlüssel nicht im erwarteten Format vorliegt.
 */
public class WrongKeyFormatException extends SamlException
{

  private static final long serialVersionUID = 1L;

  public WrongKeyFormatException(String message)
  {
    super(message);
  }

}
