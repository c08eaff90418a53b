package de.drariren.autent.crypto.utils.exceptions;

/**
 * Thrown to indicate a problem during the decryption of an JWE content encryption key
 *
 */
public class JoseDecryptionException extends RuntimeException
{

  /**
   * Constructs an instance of {@link JoseDecryptionException} with the specified detail message.
   *
   * @param message the detail message
   */
  public JoseDecryptionException(String message)
  {
    super(message);
  }


  /**
   * Constructs an instance of {@link JoseDecryptionException} with the specified cause.
   *
   * @param cause the error that occured
   */
  public JoseDecryptionException(Throwable cause)
  {
    super(cause);
  }


  /**
   * Constructs an instance of {@link JoseDecryptionException} with the specified detail message and cause.
   *
   * @param message the detail message
   * @param cause the error that occured
   */
  public JoseDecryptionException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
