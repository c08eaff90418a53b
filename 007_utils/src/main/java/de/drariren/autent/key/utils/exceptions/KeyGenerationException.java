package de.drariren.autent.key.utils.exceptions;

/**
 * Thrown when a key could not be generated.
 */
public class KeyGenerationException extends RuntimeException {

  public KeyGenerationException(String message, Throwable cause) {
    super(message, cause);
  }
}
