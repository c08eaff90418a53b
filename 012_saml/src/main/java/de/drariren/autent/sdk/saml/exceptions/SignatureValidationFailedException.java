/*
 * Unchecked exception signalling a failed SAML signature check; each constructor only forwards to
 * SamlException, which fills in a default empty status code.
 */
package de.drariren.autent.sdk.saml.exceptions;

/**
 * Signalisiert, dass irgendetwas mit der SAML Signatur nicht geklappt hat.
 */
public class SignatureValidationFailedException extends SamlException
{

  private static final long serialVersionUID = -5328203838250975451L;

  public SignatureValidationFailedException(String message)
  {
    super(message);
  }

  /**
   * The underlying error is kept as cause, so its stack trace stays attached.
   */
  public SignatureValidationFailedException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public SignatureValidationFailedException(Throwable cause)
  {
    super(cause);
  }
}
