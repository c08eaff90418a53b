/*
 * Looks up an authentication flow in a realm by alias with a JPQL query. It copies the first
 * match's id, alias and description into a new AuthenticationFlowModel, and returns an empty
 * Optional when no row matches.
 */
package de.drariren.autent.eudiwallet.keycloak.database;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Optional;

import org.keycloak.models.AuthenticationFlowModel;
import org.keycloak.models.RealmModel;
import org.keycloak.models.jpa.entities.AuthenticationFlowEntity;

public class AuthenticationFlowRepository {

  public static Optional<AuthenticationFlowModel> getAuthFlowByAlias(EntityManager entityManager, RealmModel realm, String alias) {
    String jpql = """
            select A from AuthenticationFlowEntity A
             where A.realm.id = :realmId
               and A.alias = :alias
            """;

    // The query is created without a result class, so the raw result list is assigned by unchecked
    // conversion. If several flows share the alias, only the first row is used.
    List<AuthenticationFlowEntity> authFlowEntities = entityManager
        .createQuery(jpql)
        .setParameter("alias", alias)
        .setParameter("realmId", realm.getId())
        .getResultList();

    if (authFlowEntities.isEmpty()) {
      return Optional.empty();
    }

    AuthenticationFlowModel authenticationFlowModel = new AuthenticationFlowModel();
    AuthenticationFlowEntity authenticationFlowEntity = authFlowEntities.get(0);
    authenticationFlowModel.setId(authenticationFlowEntity.getId());
    // The alias is taken from the argument the query matched on, not read back from the entity.
    authenticationFlowModel.setAlias(alias);
    authenticationFlowModel.setDescription(authenticationFlowEntity.getDescription());

    return Optional.of(authenticationFlowModel);
  }

}
