package de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder;

import de.drariren.autent.eudiwallet.keycloak.exceptions.UnparseableCredentialException;
import de.drariren.autent.eudiwallet.keycloak.models.MdocNameSpaces;

import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;

/**
 * Collects the claims of an mdoc presented over the authenticated channel; CredentialService signs
 * them with 005's MdocIssuerSigned and MdocDeviceSigned.
 * see: OpenID4VCI
 */
public class MdocCredentialBuilderProvider implements OpenId4VciCredentialBuilderProvider<MdocNameSpaces> {

  private final KeycloakSession keycloakSession;

  public MdocCredentialBuilderProvider(KeycloakSession keycloakSession) {
    this.keycloakSession = keycloakSession;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MdocNameSpaces buildCredential(ClientScopeModel vcClientScope, UserModel user) {
    return new MdocNameSpaces(getSubjectClaimsForPresentation(keycloakSession, vcClientScope, user));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserModel parseCredential(String credential) throws UnparseableCredentialException {
    // mdocs are only presented, never read back
    throw new UnparseableCredentialException();
  }

}
