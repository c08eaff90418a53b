package de.drariren.autent.sdk.eidservice.exceptions;

/**
 * Exception for an invalid eID webservice configuration.
 */
public class ConfigurationException extends RuntimeException
{

  public ConfigurationException(String message)
  {
    super(message);
  }

  public ConfigurationException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
