/*
 * Decides whether a credential request is routed to CredentialPresentationBPrimeFlowEndpoint, and
 * builds that endpoint. supports requires the inherited seed-credential grant check to pass, a
 * relying-party ephemeral public key to be present, and a format of exactly "vc+sd-jwt" or
 * "mso_mdoc_authenticated_channel". create builds the endpoint from the session and the
 * authentication result stored under "auth_result". The lifecycle hooks do nothing.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints.credentialendpoints;

import de.drariren.autent.eudiwallet.keycloak.models.CredentialRequest;

import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.util.JsonSerialization;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialPresentationBPrimeFlowEndpointFactory implements CredentialEndpointFactory
{

  private static final Logger log = LoggerFactory.getLogger(CredentialPresentationBPrimeFlowEndpointFactory.class);

  /**
   * The id of this provider
   */
  public static final String PROVIDER_ID = "credential-presentation-b-prime-flow-endpoint";

  @SneakyThrows
  @Override
  public boolean supports(KeycloakSession keycloakSession, CredentialRequest credentialRequest)
  {
    boolean hasRelyingPartyPubKey = credentialRequest.getRelyingPartyEphemeralPublicKey() != null;
    boolean isFormatNotBlank = StringUtils.isNotBlank(credentialRequest.getFormat());
    // Both listed formats are non-blank, so whenever this flag is true, isFormatNotBlank is true
    // as well. For example, "vc+sd-jwt" passes and "mso_mdoc" fails.
    boolean isPresentationFormat = credentialRequest.getFormat() != null
                                   && List.of("vc+sd-jwt", "mso_mdoc_authenticated_channel")
                                          .contains(credentialRequest.getFormat());
    // This uses the seed-credential check rather than the accepted-grant-type check used by the
    // other factories.
    boolean isSeedCredentialGrantType = isSeedCredentialGrantAuthentication(keycloakSession);
    // All conditions must hold. A request without the relying-party key is rejected even when its
    // format matches.
    boolean isSupported = isSeedCredentialGrantType && hasRelyingPartyPubKey && isFormatNotBlank
                          && isPresentationFormat;

    if (isSupported)
    {
      if (log.isTraceEnabled())
      {
        log.trace("Identified credential request as B'-flow presentation request: {}",
                  JsonSerialization.mapper.writeValueAsString(credentialRequest));
      }
    }
    else
    {
      // Besides each flag, the message prints the raw format, so an unexpected format value shows
      // up in the debug log.
      log.debug("""
          Credential Request is not a B'-flow presentation request:
          isSupported = isSeedCredentialGrantType({})
                        && hasRelyingPartyPubKey({})
                        && isFormatNotBlank({});
                        && isPresentationFormat({} - {});
          """.stripIndent().strip(),
                isSeedCredentialGrantType,
                hasRelyingPartyPubKey,
                isFormatNotBlank,
                isPresentationFormat, credentialRequest.getFormat());
      if (log.isTraceEnabled())
      {
        log.trace(JsonSerialization.mapper.writeValueAsString(credentialRequest));
      }

    }
    return isSupported;
  }


  @Override
  public CredentialEndpoint create(KeycloakSession session)
  {
    AuthenticationManager.AuthResult authResult = session.getAttribute("auth_result",
                                                                       AuthenticationManager.AuthResult.class);
    // The session must already hold "auth_result", because the endpoint is built with that
    // attribute's current value.
    return new CredentialPresentationBPrimeFlowEndpoint(session, authResult);
  }

  @Override
  public void init(Config.Scope config)
  {
  }

  @Override
  public void postInit(KeycloakSessionFactory factory)
  {
  }

  @Override
  public void close()
  {
  }

  @Override
  public String getId()
  {
    return PROVIDER_ID;
  }

}
