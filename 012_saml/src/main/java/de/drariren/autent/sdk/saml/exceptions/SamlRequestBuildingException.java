package de.drariren.autent.sdk.saml.exceptions;

/**
 * Signalisiert, dass es beim generieren oder Marshallen des SAML Requests zu Problemen gekommen ist
 */
public class SamlRequestBuildingException extends SamlException
{

  /**
   * No constructor here sets a status code; the parent supplies an empty SamlStatusCode in its
   * place.
   */
  private static final long serialVersionUID = 3280335621280371753L;

  public SamlRequestBuildingException(String message)
  {
    super(message);
  }

  public SamlRequestBuildingException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public SamlRequestBuildingException(Throwable cause)
  {
    super(cause);
  }

}
