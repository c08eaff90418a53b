/*
 * Ensures every realm has two authentication flows and the "push-credential" realm role. A
 * listener registered on the session factory handles two events. On realm creation it inspects
 * only the new realm. After migration it queries all realms missing each item inside one
 * transaction. Each flow is a top-level basic-flow with one REQUIRED execution whose authenticator
 * id equals the flow alias, and those aliases must match the ones the grant types look up.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.listener;

import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;
import de.drariren.autent.eudiwallet.keycloak.database.AuthenticationFlowRepository;

import jakarta.persistence.EntityManager;

import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.AuthenticationFlowModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.jpa.RealmAdapter;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.models.utils.PostMigrationEvent;
import org.keycloak.provider.ProviderEvent;
import org.keycloak.provider.ProviderEventListener;

public class KeycloakEventListener {

  public static void registerEventListener(KeycloakSessionFactory keycloakSessionFactory) {
    // Events of any other type fall through both branches and are ignored.
    keycloakSessionFactory.register(new ProviderEventListener() {

      @Override
      public void onEvent(ProviderEvent event) {
        if (event instanceof RealmModel.RealmPostCreateEvent realmPostCreateEvent) {
          KeycloakSession keycloakSession = realmPostCreateEvent.getKeycloakSession();

          // test if the credential authentication flow exists
          EntityManager entityManager = UtilityMethods.getEntityManager(keycloakSession);
          RealmModel realmModel = realmPostCreateEvent.getCreatedRealm();
          AuthenticationFlowModel seedCredentialAuthFlow = AuthenticationFlowRepository
            .getAuthFlowByAlias(entityManager, realmModel, "credential-authentication-flow")
            .orElse(null);

          // Each flow is created only if the new realm lacks it.
          if (seedCredentialAuthFlow == null) {
            createSeedCredentialAuthenticationFlow(realmModel);
          }
          // Same alias check as above, done inline; the flow is only added when the lookup comes
          // back empty.
          if (AuthenticationFlowRepository.getAuthFlowByAlias(entityManager, realmModel, "pre-auth-code-flow").isEmpty()) {
            createPreAuthCodeAuthenticationFlow(realmModel);
          }

          // No pre-check is needed because the per-realm method itself skips realms that already
          // have the role.
          createCustomRealmRoles(realmModel);
        }
        else if (event instanceof PostMigrationEvent) {
          // add missing flows and roles to all realms present after migration
          KeycloakModelUtils.runJobInTransaction(keycloakSessionFactory, keycloakSession -> {
            createSeedCredentialAuthenticationFlow(keycloakSession);
            createPreAuthCodeAuthenticationFlow(keycloakSession);
            createCustomRealmRoles(keycloakSession);
          });
        }
      }
    });
  }

  private static void createCustomRealmRoles(KeycloakSession keycloakSession) {
    EntityManager entityManager = UtilityMethods.getEntityManager(keycloakSession);
    // Selects realms that have no role named push-credential. For example, with realms A (has the
    // role) and B (lacks it), only B is returned.
    String statement = """
                       select R from RealmEntity R
                       where R.id not in (select R2.id from RealmEntity R2
                                          inner join RoleEntity ROLE on R2.id = ROLE.realmId
                                          where ROLE.name = :roleName)
                       """;

    entityManager.createQuery(statement, RealmEntity.class)
      .setParameter("roleName", "push-credential")
      .getResultStream()
      .map(realmEntity -> new RealmAdapter(keycloakSession, entityManager, realmEntity))
      .forEach(KeycloakEventListener::createCustomRealmRoles);
  }

  private static void createPreAuthCodeAuthenticationFlow(KeycloakSession keycloakSession) {
    EntityManager entityManager = UtilityMethods.getEntityManager(keycloakSession);
    // Selects realms with no authentication flow aliased pre-auth-code-flow; each is wrapped and
    // handed to the per-realm builder.
    String statement = """
                       select R from RealmEntity R
                       where R.id not in (select R2.id from RealmEntity R2
                                          inner join AuthenticationFlowEntity AF on R2.id = AF.realm.id
                                          where AF.alias = :alias)
                       """;

    entityManager.createQuery(statement, RealmEntity.class)
      .setParameter("alias", "pre-auth-code-flow")
      .getResultStream()
      .map(realmEntity -> new RealmAdapter(keycloakSession, entityManager, realmEntity))
      .forEach(KeycloakEventListener::createPreAuthCodeAuthenticationFlow);
  }

  /**
   * Builds a top-level 'basic-flow' whose only step is the pre-authorized code authenticator.
   */
  private static void createPreAuthCodeAuthenticationFlow(RealmModel realmModel) {
    // create empty standard flow
    AuthenticationFlowModel preAuthCodeAuthFlow = new AuthenticationFlowModel();
    preAuthCodeAuthFlow.setAlias("pre-auth-code-flow");
    preAuthCodeAuthFlow
      .setDescription(String.format(
        "Elster-User-authentication flow that is used for the grant_type '%s' during credential issuance.",
        "urn:ietf:params:oauth:grant-type:pre-authorized_code"));
    preAuthCodeAuthFlow.setBuiltIn(false);
    preAuthCodeAuthFlow.setTopLevel(true);
    preAuthCodeAuthFlow.setProviderId("basic-flow");

    // The returned model is kept because its id, not set on the unsaved object, is needed as the
    // execution's parent.
    preAuthCodeAuthFlow = realmModel.addAuthenticationFlow(preAuthCodeAuthFlow);

    // add pre-authorized code authenticator to start the authentication flow
    AuthenticationExecutionModel authExecutionModel = new AuthenticationExecutionModel();
    authExecutionModel.setParentFlow(preAuthCodeAuthFlow.getId());
    // Must name a registered authenticator id. Here it is the same string as the flow alias.
    authExecutionModel.setAuthenticator("pre-auth-code-flow");
    authExecutionModel.setAuthenticatorFlow(false);
    authExecutionModel.setRequirement(AuthenticationExecutionModel.Requirement.REQUIRED);
    // With a single execution, priority 0 only fixes its position within the flow.
    authExecutionModel.setPriority(0);

    realmModel.addAuthenticatorExecution(authExecutionModel);
  }

  private static void createSeedCredentialAuthenticationFlow(KeycloakSession keycloakSession) {
    EntityManager entityManager = UtilityMethods.getEntityManager(keycloakSession);
    // Same realm filter as the pre-auth query, here for the credential-authentication-flow alias.
    String statement = """
                       select R from RealmEntity R
                       where R.id not in (select R2.id from RealmEntity R2
                                          inner join AuthenticationFlowEntity AF on R2.id = AF.realm.id
                                          where AF.alias = :alias)
                       """;

    entityManager.createQuery(statement, RealmEntity.class)
      .setParameter("alias", "credential-authentication-flow")
      .getResultStream()
      .map(realmEntity -> new RealmAdapter(keycloakSession, entityManager, realmEntity))
      .forEach(KeycloakEventListener::createSeedCredentialAuthenticationFlow);
  }

  /**
   * Same shape as the pre-authorized flow builder: a top-level basic-flow with one REQUIRED
   * execution, under this alias.
   */
  private static void createSeedCredentialAuthenticationFlow(RealmModel realmModel) {
    // create empty standard flow
    AuthenticationFlowModel seedCredentialAuthFlow = new AuthenticationFlowModel();
    seedCredentialAuthFlow.setAlias("credential-authentication-flow");
    seedCredentialAuthFlow.setDescription(String.format(
      "User-authentication flow for the grant_type '%s' when authenticating with wallet-credential.",
      "urn:ietf:params:oauth:grant-type:seed_credential"));
    seedCredentialAuthFlow.setBuiltIn(false);
    seedCredentialAuthFlow.setTopLevel(true);
    seedCredentialAuthFlow.setProviderId("basic-flow");

    seedCredentialAuthFlow = realmModel.addAuthenticationFlow(seedCredentialAuthFlow);

    // add credential authenticator to start the authentication flow
    AuthenticationExecutionModel authExecutionModel = new AuthenticationExecutionModel();
    authExecutionModel.setParentFlow(seedCredentialAuthFlow.getId());
    // Must name a registered authenticator id. Here it is the same string as the flow alias.
    authExecutionModel.setAuthenticator("credential-authentication-flow");
    authExecutionModel.setAuthenticatorFlow(false);
    authExecutionModel.setRequirement(AuthenticationExecutionModel.Requirement.REQUIRED);
    authExecutionModel.setPriority(0);

    realmModel.addAuthenticatorExecution(authExecutionModel);
  }

  private static void createCustomRealmRoles(RealmModel realmModel) {
    // Adding only when absent lets both the realm-creation path and the post-migration path call
    // this without conflicting.
    RoleModel pushCredentialRole = realmModel.getRole("push-credential");
    if (pushCredentialRole == null) {
      RoleModel roleModel = realmModel.addRole("push-credential");
      roleModel
        .setDescription("Role required by a service account client in order to access the push-credentials endpoint");
    }
  }
}
