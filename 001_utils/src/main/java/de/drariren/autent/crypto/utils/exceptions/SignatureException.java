package de.drariren.autent.crypto.utils.exceptions;

/**
 * Thrown to indicate a problem during creation or validation of a signature.
 *
 */
public class SignatureException extends RuntimeException
{

  /**
   * Constructs an instance of {@link SignatureException} with the specified detail message.
   *
   * @param message the detail message
   */
  public SignatureException(String message)
  {
    super(message);
  }


  /**
   * Constructs an instance of {@link SignatureException} with the specified detail message and cause.
   *
   * @param message the detail message
   * @param cause the error that occurred
   */
  public SignatureException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
