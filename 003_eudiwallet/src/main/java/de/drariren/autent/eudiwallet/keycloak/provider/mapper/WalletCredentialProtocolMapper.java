package de.drariren.autent.eudiwallet.keycloak.provider.mapper;

import de.drariren.autent.eudiwallet.keycloak.constants.StaticContext;
import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;
import de.drariren.autent.eudiwallet.keycloak.endpoints.discovery.ClaimRecord;

import java.util.List;
import java.util.Map;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserModel;
import org.keycloak.protocol.ProtocolMapper;
import org.keycloak.protocol.oid4vc.model.Claim;
import org.keycloak.protocol.oidc.OIDCLoginProtocol;

/**
 * Base class for the wallet credential protocol mappers.
 */
public abstract class WalletCredentialProtocolMapper implements ProtocolMapper {

  /**
   * Creates a new record containing the parsed {@link Claim} configured by the {@link
   * ProtocolMapperModel} and the claim-name.
   *
   * @param mappingModel the current protocol mapper being used.
   * @return a new instance of the {@link ClaimRecord} holding the claim-name and the initialized
   *     claim.
   */
  public ClaimRecord addMetadataToClaim(ProtocolMapperModel mappingModel) {
    // These literal keys must equal the CLAIM_NAME and YAML_CONFIGURATION values in the
    // subclasses' ConfigAttributeNames. Otherwise the metadata loses its claim name or settings.
    String claimName = mappingModel.getConfig().get("claimName");
    String yamlConfig = mappingModel.getConfig().get("yamlConfiguration");
    var claim = UtilityMethods.yamlToObject(yamlConfig, Claim.class);
    return new ClaimRecord(claimName, claim);
  }

  /**
   * Transforms the userData into the document data.
   *
   * @param credentialSubjectClaims the claims of the document. Any modifications to this object
   *     made by the mappers are included into the payload.
   * @param userModel the {@link UserModel} for which the data was collected
   * @param userAttributes the user-attributes
   * @param mappingModel is the current protocol mapper being used.
   */
  public abstract void transformUserToDocument(
      Map<String, Object> credentialSubjectClaims,
      UserModel userModel,
      Map<String, List<String>> userAttributes,
      ProtocolMapperModel mappingModel);

  /**
   * Transforms the document claims into the users data attributes.
   *
   * @param credentialSubjectClaims the claims of the document
   * @param userModel the {@link UserModel} to which the data is added
   * @param mappingModel is the current protocol mapper being used.
   */
  public abstract void transformDocumentToUser(
      Map<String, Object> credentialSubjectClaims,
      UserModel userModel,
      ProtocolMapperModel mappingModel);

  @Override
  public String getProtocol() {
    return OIDCLoginProtocol.LOGIN_PROTOCOL;
  }

  @Override
  public String getDisplayCategory() {
    return "Wallet Credential Mapper";
  }

  @Override
  public ProtocolMapper create(KeycloakSession session) {
    // Per-session instances are not supported. Any caller of create gets a RuntimeException.
    throw new RuntimeException("UNSUPPORTED METHOD");
  }

  @Override
  public void init(Config.Scope config) {}

  @Override
  public void postInit(KeycloakSessionFactory factory) {
    // Each mapper adds its provider id to the shared list in StaticContext when the factory
    // finishes starting.
    StaticContext.getVcProtocolMappers().add(this.getId());
  }

  @Override
  public void close() {}
}
