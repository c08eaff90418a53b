/*
 * Base for JAX-RS resources that, per request, builds one Cors helper and one OAuth2Error from the
 * session context. Both are exposed through the WebAppExceptionHandler getters, so subclass error
 * responses carry CORS headers and the realm.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.cors.Cors;
import org.keycloak.utils.OAuth2Error;

@Slf4j
public abstract class CorsEndpoint implements WebAppExceptionHandler {

  protected final KeycloakSession keycloakSession;

  protected final OAuth2Error oAuth2Error;

  protected Cors cors;

  public CorsEndpoint(KeycloakSession keycloakSession) {
    this.keycloakSession = keycloakSession;

    // The only allowed method is the current request's own HTTP method, and
    // Access-Control-Allow-Methods is exposed to browser scripts.
    this.cors = Cors.builder()
                    .auth()
                    .allowedMethods(keycloakSession.getContext().getHttpRequest().getHttpMethod())
                    .auth()
                    .exposedHeaders("Access-Control-Allow-Methods");

    this.oAuth2Error = new OAuth2Error()
        .json(false)
        .realm(keycloakSession.getContext().getRealm());
    // Attaching cors and calling json(true) overrides the json(false) set above, so errors are
    // rendered as JSON.
    this.oAuth2Error.cors(cors).json(true);
  }

  @Override
  public OAuth2Error getOAuth2Error() {
    return this.oAuth2Error;
  }

  @Override
  public Cors getCors() {
    return this.cors;
  }

}
