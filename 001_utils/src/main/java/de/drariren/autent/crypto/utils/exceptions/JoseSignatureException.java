package de.drariren.autent.crypto.utils.exceptions;

/**
 * Thrown to indicate a problem during validation or creation of a JWS.
 *
 */
public class JoseSignatureException extends RuntimeException
{

  /**
   * Constructs an instance of {@link JoseSignatureException} with the specified detail message.
   *
   * @param message the detail message
   */
  public JoseSignatureException(String message)
  {
    super(message);
  }


  /**
   * Constructs an instance of {@link JoseSignatureException} with the specified detail message and cause.
   *
   * @param message the detail message
   * @param cause the error that occurred
   */
  public JoseSignatureException(String message, Throwable cause)
  {
    super(message, cause);
  }


  /**
   * Constructs an instance of {@link JoseSignatureException} with the specified cause.
   *
   * @param cause the error that occurred
   */
  public JoseSignatureException(Throwable cause)
  {
    super(cause);
  }

}
