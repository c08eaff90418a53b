package de.drariren.autent.sdk.eidservice.exceptions;

/**
 * Exception for problems creating the TLS context of the eID webservice connection.
 */
public class SslConfigException extends RuntimeException
{

  public SslConfigException(Throwable cause)
  {
    super(cause);
  }

  public SslConfigException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
