/*
 * Decides whether a credential request is routed to CredentialPresentationBFlowEndpoint, and
 * builds that endpoint. supports requires four things: the inherited grant-type check passes, the
 * pin-derived ephemeral-key proof of possession is blank, the format is not blank, and the format
 * is none of "jwt_vc_json", "jwt_json" or "seed_credential". Requests in those three formats are
 * therefore never claimed here. create builds the endpoint from the session and the authentication
 * result stored under "auth_result".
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

public class CredentialPresentationBFlowEndpointFactory implements CredentialEndpointFactory
{

  private static final Logger log = LoggerFactory.getLogger(CredentialPresentationBFlowEndpointFactory.class);

  /**
   * The id of this provider
   */
  public static final String PROVIDER_ID = "credential-presentation-b-flow-endpoint";

  @SneakyThrows
  @Override
  public boolean supports(KeycloakSession keycloakSession, CredentialRequest credentialRequest)
  {
    // StringUtils.isBlank counts null, empty and whitespace-only values as blank, so any of them
    // means there is no proof of possession.
    boolean hasNoProofOfPossession = StringUtils.isBlank(credentialRequest.getPinDerivedEphPubProofOfPossession());
    boolean isFormatNotBlank = StringUtils.isNotBlank(credentialRequest.getFormat());
    // For example, "vc+sd-jwt" gives true and "seed_credential" gives false. A null format also
    // gives true here, but isFormatNotBlank then rejects it.
    boolean isNotIssuanceFormat = credentialRequest.getFormat() == null
                                  || !List.of("jwt_vc_json",
                                              "jwt_json",
                                              "seed_credential")
                                          .contains(credentialRequest.getFormat());
    boolean isAuthorizationCodeGrantType = isAcceptedGrantType(keycloakSession);
    // All four conditions must hold. A request that carries a pin-derived proof of possession is
    // never claimed, whatever its format.
    boolean isSupported = isAuthorizationCodeGrantType && hasNoProofOfPossession && isFormatNotBlank
                          && isNotIssuanceFormat;
    if (isSupported)
    {
      if (log.isTraceEnabled())
      {
        log.trace("Identified credential request as B-flow presentation request: {}",
                  JsonSerialization.mapper.writeValueAsString(credentialRequest));
      }
    }
    else
    {
      // The debug message prints each flag, so a rejected request can be traced to the condition
      // that failed.
      log.debug("""
          Credential Request is not a B-flow presentation request:
          isSupported = isAuthorizationCodeGrantType({})
                        && hasNoProofOfPossession({})
                        && isFormatNotBlank({})
                        && isNotIssuanceFormat({});
          """.stripIndent().strip(),
                isAuthorizationCodeGrantType,
                hasNoProofOfPossession,
                isFormatNotBlank,
                isNotIssuanceFormat);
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
    return new CredentialPresentationBFlowEndpoint(session, authResult);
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
