/*
 * Turns error messages into WebApplicationExceptions that carry OAuth2 error responses.
 * Implementers supply the Cors and OAuth2Error instances. Each default method logs its message at
 * info level before building the exception from the implementer's OAuth2Error, so callers only
 * need to throw the result.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import org.keycloak.OAuthErrorException;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.AuthenticationFlowException;
import org.keycloak.services.cors.Cors;
import org.keycloak.utils.OAuth2Error;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface handling webapplication exceptions
 */
public interface WebAppExceptionHandler
{

  /**
   * Interface fields are implicitly static and final, so every implementer shares this one logger.
   */
  Logger log = LoggerFactory.getLogger(WebAppExceptionHandler.class);

  Cors getCors();

  OAuth2Error getOAuth2Error();

  default WebApplicationException getInvalidRequestException(String message)
  {
    log.info(message);
    // Only the invalid-request variant attaches CORS headers, opened to all origins through the
    // supplied Cors.
    return getOAuth2Error().cors(getCors().allowAllOrigins()).invalidRequest(message);
  }

  default WebApplicationException getInternalServerException(String message)
  {
    log.info(message);
    return getOAuth2Error().status(Response.Status.INTERNAL_SERVER_ERROR).errorDescription(message).build();
  }

  default WebApplicationException getUnauthorizedException(String message)
  {
    log.info(message);
    return getOAuth2Error().status(Response.Status.UNAUTHORIZED).errorDescription(message).build();
  }

  /**
   * Responds 401 with error invalid_token; the description comes from the flow error, or is null
   * when the exception has no error.
   */
  default WebApplicationException getUnauthorizedException(AuthenticationFlowException ex)
  {
    log.info("{}: {}", ex.getError(), ex.getMessage());
    return getOAuth2Error().status(Response.Status.UNAUTHORIZED)
      .error(OAuthErrorException.INVALID_TOKEN)
      .errorDescription(Optional.ofNullable(ex.getError()).map(this::toErrorMessage).orElse(null))
      .build();
  }

  private String toErrorMessage(AuthenticationFlowError authenticationFlowError)
  {
    // INVALID_CREDENTIALS maps to "Invalid credentials" and UNKNOWN_USER to "Unparseable
    // credential"; any other flow error maps to null, so no description is sent.
    return switch (authenticationFlowError)
    {
      case INVALID_CREDENTIALS -> "Invalid credentials";
      case USER_DISABLED -> "Credential is disabled";
      case UNKNOWN_USER -> "Unparseable credential";
      default -> null;
    };
  }
}
