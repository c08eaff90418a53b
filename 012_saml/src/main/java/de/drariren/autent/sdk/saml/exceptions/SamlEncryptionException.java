package de.drariren.autent.sdk.saml.exceptions;

/**
 * Signalisiert, dass es bei der Verschlüsselung der SAML Nachricht zu Problemen gekommen ist
 */
public class SamlEncryptionException extends SamlException
{

  /**
   * Subclass constructors pass no status code; getStatusCode then returns the empty default from
   * SamlException.
   */
  private static final long serialVersionUID = 3112275063323905538L;

  public SamlEncryptionException(String message)
  {
    super(message);
  }

  public SamlEncryptionException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public SamlEncryptionException(Throwable cause)
  {
    super(cause);
  }

}
