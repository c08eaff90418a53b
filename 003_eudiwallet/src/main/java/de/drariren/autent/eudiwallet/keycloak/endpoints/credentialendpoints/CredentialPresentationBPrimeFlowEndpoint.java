/*
 * Reuses the B-flow validation unchanged and only changes how the scope name is chosen. vct is
 * used whenever it is non-null, and doctype is used otherwise.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints.credentialendpoints;

import de.drariren.autent.eudiwallet.keycloak.models.CredentialRequest;

import java.util.Optional;

import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.protocol.oid4vc.model.CredentialResponse;
import org.keycloak.services.managers.AuthenticationManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialPresentationBPrimeFlowEndpoint extends CredentialPresentationBFlowEndpoint
{
  private static final Logger log = LoggerFactory.getLogger(CredentialPresentationBPrimeFlowEndpoint.class);

  public CredentialPresentationBPrimeFlowEndpoint(KeycloakSession keycloakSession, AuthenticationManager.AuthResult authResult)
  {
    super(keycloakSession, authResult);
  }

  @Override
  public CredentialResponse handleCredentialRequest(CredentialRequest credentialRequest)
  {
    String format = parseFormat(credentialRequest.getFormat());
    String vct = credentialRequest.getVerifiableCredentialType();
    String doctype = credentialRequest.getMdocDocumentType();

    // Unlike the parent, a blank vct that is not null still wins. For example, vct "" with doctype
    // "B" selects scope "", while a null vct with doctype "B" selects "B".
    String scopeName = Optional.ofNullable(vct).orElse(doctype);

    ClientScopeModel clientScope = getClientScope(scopeName, format);
    return buildCredential(clientScope, format).credentialResponse();
  }
}
