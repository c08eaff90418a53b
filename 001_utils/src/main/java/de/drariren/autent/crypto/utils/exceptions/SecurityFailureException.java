/*
 * Unchecked exception for security failures, so methods need not declare it; each constructor
 * passes its arguments straight to RuntimeException.
 */
package de.drariren.autent.crypto.utils.exceptions;

public class SecurityFailureException extends RuntimeException {

  public SecurityFailureException(String message) {
    super(message);
  }

  /**
   * With only a cause, the message becomes the cause's toString, or null if the cause is null.
   */
  public SecurityFailureException(Throwable cause) {
    super(cause);
  }

  public SecurityFailureException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
