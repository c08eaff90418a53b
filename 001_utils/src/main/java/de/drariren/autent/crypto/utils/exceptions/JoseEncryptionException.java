package de.drariren.autent.crypto.utils.exceptions;

/**
 * Thrown to indicate a problem during the creation of an JWE
 *
 */
public class JoseEncryptionException extends RuntimeException
{

  /**
   * Constructs an instance of {@link JoseEncryptionException} with the specified detail message.
   *
   * @param message the detail message
   */
  public JoseEncryptionException(String message)
  {
    super(message);
  }


  /**
   * Constructs an instance of {@link JoseEncryptionException} with the specified cause.
   *
   * @param cause the error that occured
   */
  public JoseEncryptionException(Throwable cause)
  {
    super(cause);
  }


  /**
   * Constructs an instance of {@link JoseEncryptionException} with the specified detail message and cause.
   *
   * @param message the detail message
   * @param cause the error that occured
   */
  public JoseEncryptionException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
