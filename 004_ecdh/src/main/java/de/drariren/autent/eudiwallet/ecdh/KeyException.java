package de.drariren.autent.eudiwallet.ecdh;

/**
 * Exception that indicates that a key operation (key generation or key agreement) failed
 */
public class KeyException extends RuntimeException
{

  /**
   * Constructs an instance of {@link KeyException} with the specified detail message and cause.
   *
   * @param message the detail message
   * @param cause the throwable that caused this exception
   */
  public KeyException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
