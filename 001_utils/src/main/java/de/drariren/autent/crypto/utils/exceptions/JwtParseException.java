package de.drariren.autent.crypto.utils.exceptions;

/**
 * Thrown to indicate that a string could not be parsed as a JWT.
 *
 */
public class JwtParseException extends RuntimeException
{

  /**
   * Constructs an instance of {@link JwtParseException} with the specified detail message and cause.
   *
   * @param message the detail message
   * @param cause the error that occurred
   */
  public JwtParseException(String message, Throwable cause)
  {
    super(message, cause);
  }


  /**
   * Constructs an instance of {@link JwtParseException} with the specified cause.
   *
   * @param cause the error that occurred
   */
  public JwtParseException(Throwable cause)
  {
    super(cause);
  }

}
