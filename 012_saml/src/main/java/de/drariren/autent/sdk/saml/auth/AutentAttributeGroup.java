package de.drariren.autent.sdk.saml.auth;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One attribute of the SAML response as principal: its name, with the attribute values as members.
 */
public class AutentAttributeGroup implements Principal
{

  private final String name;

  private final List<Principal> members = new ArrayList<>();

  public AutentAttributeGroup(String name)
  {
    this.name = name;
  }

  @Override
  public String getName()
  {
    return name;
  }

  public void addMember(Principal member)
  {
    members.add(member);
  }

  /** @return the attribute values */
  public List<Principal> getMembers()
  {
    return Collections.unmodifiableList(members);
  }
}
