/*
 * Decides whether a credential request is handled by a CredentialIssuanceEndpoint, and builds that
 * endpoint. supports accepts a request only when the inherited grant-type check passes and the
 * format is either "seed_credential" or one of the issuance formats from StaticContext. create
 * takes the authentication result that was stored on the session under "auth_result" and passes
 * it, with the session, to the new endpoint. The lifecycle hooks do nothing, and the provider is
 * known by PROVIDER_ID.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints.credentialendpoints;

import de.drariren.autent.eudiwallet.keycloak.constants.StaticContext;
import de.drariren.autent.eudiwallet.keycloak.models.CredentialRequest;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.util.JsonSerialization;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to instantiate a {@link CredentialIssuanceEndpoint} for a {@link CredentialRequest} with the
 * {@code seed_credential} format or one of the configured issuance formats.
 */
public class CredentialIssuanceEndpointFactory implements CredentialEndpointFactory
{
  private static final Logger log = LoggerFactory.getLogger(CredentialIssuanceEndpointFactory.class);

  /**
   * The id of this provider
   */
  public static final String PROVIDER_ID = "credential-issuance-endpoint";

  @SneakyThrows
  @Override
  public boolean supports(KeycloakSession keycloakSession, CredentialRequest credentialRequest)
  {
    boolean isFormatSeedCredential = StringUtils.equals("seed_credential", credentialRequest.getFormat());
    // A null format is treated as not an issuance format, so the configured set is never asked
    // whether it contains null.
    boolean isIssuanceFormat = credentialRequest.getFormat() != null
                               && StaticContext.getIssuanceFormats().contains(credentialRequest.getFormat());
    boolean isAcceptedGrantType = isAcceptedGrantType(keycloakSession);
    // The grant type must be accepted in every case. For example, format "seed_credential" with an
    // accepted grant type gives true, and the same format with a rejected grant type gives false.
    boolean isSupported = isAcceptedGrantType && (isFormatSeedCredential || isIssuanceFormat);
    if (isSupported)
    {
      // The guard keeps the whole request from being serialized to JSON when trace logging is off.
      if (log.isTraceEnabled())
      {
        log.trace("Identified credential request as B' issuance request: {}",
                  JsonSerialization.mapper.writeValueAsString(credentialRequest));
      }
    }
    else
    {
      log.debug("""
          Credential Request is not a B' issuance request:
          isSupported = isAuthorizationCodeGrantType({})
                        && (isFormatSeedCredential({}) || isIssuanceFormat({}));
          """.stripIndent().strip(), isAcceptedGrantType, isFormatSeedCredential, isIssuanceFormat);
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
    // The attribute must be stored on the session under "auth_result" before create is called,
    // because the endpoint gets whatever value the attribute holds at that point.
    AuthenticationManager.AuthResult authResult = session.getAttribute("auth_result",
                                                                       AuthenticationManager.AuthResult.class);
    return new CredentialIssuanceEndpoint(session, authResult);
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
