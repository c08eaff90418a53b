/*
 * Registers a realm REST resource and creates one endpoint provider per session. After Keycloak
 * has initialised its factories, postInit sets up the shared static context and registers an event
 * listener, passing the session factory to both.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.endpoints;

import de.drariren.autent.eudiwallet.keycloak.constants.StaticContext;
import de.drariren.autent.eudiwallet.keycloak.provider.listener.KeycloakEventListener;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class Oid4VciEndpointProviderFactory implements RealmResourceProviderFactory {

  /**
   * Keycloak uses a realm resource provider's id as the path segment after the realm URL. The
   * endpoints are therefore reached under the realm URL followed by oid4vci.
   */
  public static final String PROVIDER_ID = "oid4vci";

  /**
   * {@inheritDoc}
   */
  @Override
  public RealmResourceProvider create(KeycloakSession session) {
    return new Oid4VciEndpointProvider(session);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(Config.Scope config) {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void postInit(KeycloakSessionFactory factory) {
    // postInit is the first hook that receives the session factory, which both of these calls
    // need. The static context is set up before the listener is registered.
    StaticContext.initializeStaticContext(factory);
    KeycloakEventListener.registerEventListener(factory);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {
    //intentionally empty
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId() {
    return PROVIDER_ID;
  }

}
