package de.drariren.autent.crypto.utils.exceptions;

/**
 * Exception that indicates that the key used in an JWS or JWE operation is not valid
 *
 */
public class JoseInvalidKeyException extends RuntimeException
{

  /**
   * Constructs an instance of {@link JoseInvalidKeyException} with the specified detail message.
   *
   * @param message the detail message
   */
  public JoseInvalidKeyException(String message)
  {
    super(message);
  }


  /**
   * Constructs an instance of {@link JoseInvalidKeyException} with the specified detail message and cause.
   *
   * @param message the detail message
   * @param cause the throwable that caused this exception
   */
  public JoseInvalidKeyException(String message, Throwable cause)
  {
    super(message, cause);
  }


  /**
   * Constructs an instance of {@link JoseInvalidKeyException} with the specified cause.
   *
   * @param cause the throwable that caused this exception
   */
  public JoseInvalidKeyException(Throwable cause)
  {
    super(cause);
  }

}
