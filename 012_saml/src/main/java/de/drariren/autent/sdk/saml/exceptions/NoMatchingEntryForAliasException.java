/*
 * Unchecked exception raised when no keystore entry fits a requested alias; all three constructors
 * simply delegate to SamlException.
 */
package de.drariren.autent.sdk.saml.exceptions;

/**
 * Signalisiert, dass kein passender Eintrag für einen Alias gefunden wurde.
 */
public class NoMatchingEntryForAliasException extends SamlException
{

  private static final long serialVersionUID = 5684817346574470887L;

  public NoMatchingEntryForAliasException(String message)
  {
    super(message);
  }

  public NoMatchingEntryForAliasException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * The message becomes cause.toString(), or null for a null cause.
   */
  public NoMatchingEntryForAliasException(Throwable cause)
  {
    super(cause);
  }

}
