package de.drariren.autent.eudiwallet.keycloak.endpoints;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.keycloak.common.util.SecretGenerator;
import org.keycloak.models.KeycloakSession;

/**
 * Unauthenticated endpoint that starts a credential issuance process by handing out a fresh
 * session id.
 */
public class UnsecuredEndpoints extends CorsEndpoint
{

  private final KeycloakSession keycloakSession;

  public UnsecuredEndpoints(KeycloakSession keycloakSession)
  {
    super(keycloakSession);
    this.keycloakSession = keycloakSession;
  }

  /**
   * This is the issuer session endpoint which generates a unique identifier for the credential issuance
   * process
   *
   * @return the unique identifier
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("session-endpoint")
  public Response requestPidIssuerSessionId()
  {
    // The id is random and used as both the store key and its value, so a later step can look it
    // up once by the id alone.
    String pidIssuerSessionId = SecretGenerator.getInstance().randomString();
    long minimumLifetimeInSeconds = 10;
    // A single-use entry expires after minimumLifetimeInSeconds (10 s), so the id must be
    // redeemed within that time.
    keycloakSession.singleUseObjects()
      .put(pidIssuerSessionId, minimumLifetimeInSeconds, Map.of(pidIssuerSessionId, pidIssuerSessionId));
    ObjectNode sessionIdResponse = new ObjectNode(JsonNodeFactory.instance);
    sessionIdResponse.set("session_id", new TextNode(pidIssuerSessionId));
    // Answers 201 with no Location and a body like {"session_id":"<id>"}; cors.add attaches the
    // CORS headers to the response.
    return cors.add(Response.created(null).entity(sessionIdResponse.toString()).type(MediaType.APPLICATION_JSON));
  }


}
