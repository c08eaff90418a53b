/*
 * Takes a JSON credential request, stores it in the session, and hands it to a CredentialEndpoint
 * provider whose factory reports support for it. The provider first validates and then handles the
 * request. The resulting CredentialResponse is returned as JSON with the base class's CORS
 * headers, and failures are turned into HTTP responses instead of propagating.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints;

import de.drariren.autent.eudiwallet.keycloak.endpoints.credentialendpoints.CredentialEndpoint;
import de.drariren.autent.eudiwallet.keycloak.endpoints.credentialendpoints.CredentialEndpointFactory;
import de.drariren.autent.eudiwallet.keycloak.models.CredentialRequest;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.KeycloakSession;
import org.keycloak.protocol.oid4vc.model.CredentialResponse;
import org.keycloak.util.JsonSerialization;

@Slf4j
public class CredentialEndpointHandler extends CorsEndpoint {

  public CredentialEndpointHandler(KeycloakSession keycloakSession) {
    super(keycloakSession);
  }

  @SneakyThrows
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response requestCredential(CredentialRequest credentialRequest) {
    // The guard skips pretty-printing when debug is off. A serialization failure is rethrown
    // unchecked through SneakyThrows.
    if (log.isDebugEnabled()) {
      log.debug("Incoming Credential Request:\n{}", JsonSerialization.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(credentialRequest));
    }

    // Stored under "credential_request" so code running later in the same session can read the
    // request.
    keycloakSession.setAttribute("credential_request", credentialRequest);

    // find the right version that can handle the given request
    CredentialEndpointFactory factory = keycloakSession
        .getKeycloakSessionFactory()
        .getProviderFactoriesStream(CredentialEndpoint.class)
        .map(CredentialEndpointFactory.class::cast)
        .filter(providerFactory -> providerFactory.supports(keycloakSession, credentialRequest))
        .findAny().orElseThrow(() -> this.getInvalidRequestException("No handler found that is able to handle given CredentialRequest"));

    // The factory above comes from findAny, so when several factories support the request any one
    // of them may be chosen; when none does, an invalid-request exception is thrown. create builds
    // a fresh provider for each request.
    CredentialEndpoint credentialEndpointProvider = factory.create(keycloakSession);

    CredentialResponse credentialResponse;
    try {
      credentialEndpointProvider.validateCredentialRequest(credentialRequest);
      credentialResponse = credentialEndpointProvider.handleCredentialRequest(credentialRequest);
    } catch (WebApplicationException ex) {
      log.debug(ex.getMessage(), ex);
      return ex.getResponse();
    } catch (Exception ex) {
      // Any other failure becomes an internal server error built from the exception message.
      log.info(ex.getMessage(), ex);
      return this.getInternalServerException(ex.getMessage()).getResponse();
    }

    // cors.add attaches the CORS headers and builds the final response.
    return cors.add(Response.ok()
                            .entity(credentialResponse)
                            .type(MediaType.APPLICATION_JSON));
  }

}
