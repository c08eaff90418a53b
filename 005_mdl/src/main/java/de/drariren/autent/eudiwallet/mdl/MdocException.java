package de.drariren.autent.eudiwallet.mdl;

/**
 * Exception that indicates that building or validating an mdoc failed
 */
public class MdocException extends RuntimeException
{

  /**
   * Constructs an instance of {@link MdocException} with the specified detail message.
   *
   * @param message the detail message
   */
  public MdocException(String message)
  {
    super(message);
  }


  /**
   * Constructs an instance of {@link MdocException} with the specified detail message and cause.
   *
   * @param message the detail message
   * @param cause the throwable that caused this exception
   */
  public MdocException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
