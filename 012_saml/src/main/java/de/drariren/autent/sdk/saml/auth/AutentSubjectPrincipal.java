/*
 * Subtype that marks the principal holding the authenticated subject's name.
 */
package de.drariren.autent.sdk.saml.auth;

public class AutentSubjectPrincipal extends AutentPrincipal
{

  public AutentSubjectPrincipal(String subjectName)
  {
    super(subjectName);
  }

}
