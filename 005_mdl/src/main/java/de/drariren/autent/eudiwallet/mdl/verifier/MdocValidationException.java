/*
 * Signals a failed mdoc check, passing only a message to MdocException.
 */
package de.drariren.autent.eudiwallet.mdl.verifier;

import de.drariren.autent.eudiwallet.mdl.MdocException;

public class MdocValidationException extends MdocException
{

  public MdocValidationException(String message)
  {
    super(message);
  }

}
