/*
 * Saves and loads RetryCounterEntity rows through the session's JPA entity manager, keyed by
 * credential digest.
 */
package de.drariren.autent.eudiwallet.keycloak.database;

import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;

import jakarta.persistence.EntityManager;

import java.util.Optional;

import org.keycloak.models.KeycloakSession;

public class RetryCounterRepository {

  public static RetryCounterEntity saveRetryCounter(KeycloakSession keycloakSession, RetryCounterEntity retryCounter) {
    EntityManager entityManager = UtilityMethods.getEntityManager(keycloakSession);
    // persist makes the entity managed; the row is written when the enclosing transaction flushes.
    // An existing digest fails either here or at flush.
    entityManager.persist(retryCounter);
    return retryCounter;
  }

  public static Optional<RetryCounterEntity> getRetryCounter(KeycloakSession keycloakSession, String credentialDigest) {
    EntityManager entityManager = UtilityMethods.getEntityManager(keycloakSession);
    // find returns null when no row has this digest, and that null becomes an empty Optional.
    return Optional.ofNullable(entityManager.find(RetryCounterEntity.class, credentialDigest));
  }

}
