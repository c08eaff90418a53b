package de.drariren.autent.crypto.utils.exceptions;

/**
 * Thrown to indicate a problem during its creation of JWS.
 *
 */
public class JoseSecurityFailureException extends RuntimeException
{

  /**
   * Constructs an instance of {@link JoseSecurityFailureException} with the specified detail message.
   *
   * @param message the detail message
   */
  public JoseSecurityFailureException(String message)
  {
    super(message);
  }


  /**
   * Constructs an instance of {@link JoseSecurityFailureException} with the specified cause.
   *
   * @param cause the error that occurred
   */
  public JoseSecurityFailureException(Throwable cause)
  {
    super(cause);
  }


  /**
   * Constructs an instance of {@link JoseSecurityFailureException} with the specified detail message and cause.
   *
   * @param message the detail message
   * @param cause the error that occurred
   */
  public JoseSecurityFailureException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
