/*
 * Finds client scopes of the realm currently set in the session context, using JPQL on the
 * session's entity manager. Each result entity is wrapped in a ClientScopeAdapter bound to that
 * realm, manager and session. The two single-result lookups throw IllegalArgumentException when
 * nothing matches and otherwise use the first row. The listing method returns a lazy stream of
 * every scope that has at least one protocol mapper from the configured VC mapper list. A realm
 * must be present in the context, because every method reads its id before querying.
 */
package de.drariren.autent.eudiwallet.keycloak.database;

import de.drariren.autent.eudiwallet.keycloak.constants.StaticContext;
import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.stream.Stream;

import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.jpa.ClientScopeAdapter;
import org.keycloak.models.jpa.entities.ClientScopeEntity;

public final class ClientScopeRepository {

  /**
   * Throws so that even reflective instantiation of this static-only helper fails at once.
   */
  private ClientScopeRepository() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  public static ClientScopeModel getClientScopeByName(KeycloakSession keycloakSession, String name) {
    EntityManager entityManager = UtilityMethods.getEntityManager(keycloakSession);
    RealmModel realm = keycloakSession.getContext().getRealm();

    String jpql = """
            select C from ClientScopeEntity C
             where C.realmId = :realmId
               and C.name = :name
            """;
    List<ClientScopeEntity> clientScopeEntities = entityManager
        .createQuery(jpql, ClientScopeEntity.class)
        .setParameter("name", name)
        .setParameter("realmId", realm.getId())
        .getResultList();

    if (clientScopeEntities.isEmpty()) {
      throw new IllegalArgumentException(String.format("No ClientScopeEntity found with name '%s'", name));
    }

    return new ClientScopeAdapter(realm, entityManager, keycloakSession, clientScopeEntities.get(0));

  }

  /**
   * A scope matches either when its name equals the vct, or when it has an attribute named
   * vc.vct.override.<format> whose value equals the vct. Example: vct "A" with format "f" finds a
   * scope named "A", or one whose attribute vc.vct.override.f is "A".
   */
  public static ClientScopeModel getClientScopeByVctAndFormat(KeycloakSession keycloakSession, String vct, String format) {
    EntityManager entityManager = UtilityMethods.getEntityManager(keycloakSession);
    RealmModel realm = keycloakSession.getContext().getRealm();

    // The left join keeps scopes that lack the override attribute, so a plain name match still
    // returns them. The join condition admits only the override attribute with the matching value,
    // so CA.value = :name is true only in that case.
    String jpql = """
            select C from ClientScopeEntity C
             left join C.attributes CA on CA.name = :propertyName
                                       and CA.value = :name
             where C.realmId = :realmId
               and (C.name = :name
                    or CA.value = :name)
            """;
    // The single parameter "name" carries the vct into the name test, the join condition and the
    // attribute test alike.
    List<ClientScopeEntity> clientScopeEntities = entityManager
        .createQuery(jpql, ClientScopeEntity.class)
        .setParameter("name", vct)
        .setParameter("propertyName", String.format("vc.vct.override.%s", format))
        .setParameter("realmId", realm.getId())
        .getResultList();

    if (clientScopeEntities.isEmpty()) {
      throw new IllegalArgumentException(String.format("No ClientScopeEntity found with vct '%s' and format '%s'", vct, format));
    }

    // The query has no order by, so if one scope matches by name and another by override, which
    // one is first depends on the database.
    return new ClientScopeAdapter(realm, entityManager, keycloakSession, clientScopeEntities.get(0));

  }

  public static Stream<ClientScopeModel> getVcClientScopes(KeycloakSession keycloakSession) {
    EntityManager entityManager = UtilityMethods.getEntityManager(keycloakSession);
    RealmModel realm = keycloakSession.getContext().getRealm();

    // distinct removes the repeats that appear when one scope has several mappers from the list.
    String jpql = """
            select distinct C from ClientScopeEntity C
            inner join C.protocolMappers PM
             where C.realmId = :realmId
               and PM.protocolMapper in (:vcProtocolMappers)
            """;
    // getResultStream yields rows lazily, so the adapter mapping below runs only as the caller
    // consumes the stream.
    Stream<ClientScopeEntity> clientScopeEntities = entityManager
        .createQuery(jpql, ClientScopeEntity.class)
        .setParameter("realmId", realm.getId())
        .setParameter("vcProtocolMappers", StaticContext.getVcProtocolMappers())
        .getResultStream();

    return clientScopeEntities
        .map(clientScopeEntity -> new ClientScopeAdapter(realm, entityManager, keycloakSession, clientScopeEntity));
  }


}
