package de.drariren.autent.sdk.saml.auth;

import java.security.Principal;

/**
 * A value from the SAML response (the subject name or one attribute value) as principal.
 */
public class AutentPrincipal implements Principal
{

  private final Object value;

  public AutentPrincipal(Object value)
  {
    this.value = value;
  }

  @Override
  public String getName()
  {
    return String.valueOf(value);
  }
}
