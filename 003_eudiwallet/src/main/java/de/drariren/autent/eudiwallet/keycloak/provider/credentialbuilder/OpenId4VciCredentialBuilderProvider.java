package de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder;

import de.drariren.autent.eudiwallet.keycloak.exceptions.UnparseableCredentialException;
import de.drariren.autent.eudiwallet.keycloak.provider.mapper.WalletCredentialProtocolMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.protocol.ProtocolMapper;
import org.keycloak.provider.Provider;

/**
 * Builds the unsigned body of a credential of one format from a user, and reads a credential of
 * that format back into a user.
 * see: OpenID4VCI
 *
 * @param <T> the body type of the format
 */
public interface OpenId4VciCredentialBuilderProvider<T> extends Provider {

  /**
   * Builds the credential body for the given scope and user.
   */
  T buildCredential(ClientScopeModel vcClientScope, UserModel user);

  /**
   * Reads a credential of this format into a transient user.
   *
   * @throws UnparseableCredentialException if the credential is not of this format or not valid
   */
  UserModel parseCredential(String credential) throws UnparseableCredentialException;

  /**
   * The claims that the wallet mappers of the scope make from the user's attributes.
   */
  default Map<String, Object> getSubjectClaimsForPresentation(KeycloakSession keycloakSession,
    ClientScopeModel vcClientScope, UserModel user) {
    Map<String, Object> credentialSubjectClaims = new HashMap<>();
    vcClientScope.getProtocolMappersStream().forEach(mappingModel -> {
      if (keycloakSession.getKeycloakSessionFactory()
        .getProviderFactory(ProtocolMapper.class, mappingModel.getProtocolMapper()) instanceof WalletCredentialProtocolMapper mapper) {
        mapper.transformUserToDocument(credentialSubjectClaims, user, user.getAttributes(), mappingModel);
      }
    });
    return credentialSubjectClaims;
  }

  /**
   * Lets every registered builder try the credential.
   *
   * @return the user of the first builder that can read it, or null if none can
   */
  static UserModel parseCredential(KeycloakSession keycloakSession, String credential) {
    return keycloakSession.getKeycloakSessionFactory()
      .getProviderFactoriesStream(OpenId4VciCredentialBuilderProvider.class)
      .map(factory -> keycloakSession.getProvider(OpenId4VciCredentialBuilderProvider.class, factory.getId()))
      .map(builder -> {
        try {
          return builder.parseCredential(credential);
        } catch (UnparseableCredentialException ex) {
          return null;
        }
      })
      .filter(Objects::nonNull)
      .findFirst()
      .orElse(null);
  }

  @Override
  default void close() {
    // nothing to close
  }

}
