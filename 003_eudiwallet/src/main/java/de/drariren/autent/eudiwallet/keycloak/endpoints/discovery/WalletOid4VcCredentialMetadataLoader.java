/*
 * Builds the credential-configuration metadata map for a realm by turning each
 * verifiable-credential client scope into one entry per supported format. For each scope, its
 * wallet protocol mappers are resolved through the session factory and collected into two claim
 * sets: an issuance set and a presentation set. Each format then yields a configuration whose
 * claims and signing algorithms depend on whether that format is an issuance format. Entries are
 * keyed by an ID derived from the scope name and the effective format.
 */
package de.drariren.autent.eudiwallet.keycloak.endpoints.discovery;

import de.drariren.autent.eudiwallet.keycloak.constants.StaticContext;
import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;
import de.drariren.autent.eudiwallet.keycloak.database.ClientScopeRepository;
import de.drariren.autent.eudiwallet.keycloak.models.CredentialConfigurationId;
import de.drariren.autent.eudiwallet.keycloak.provider.mapper.CredentialAttributeMapper;
import de.drariren.autent.eudiwallet.keycloak.provider.mapper.WalletCredentialProtocolMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.protocol.ProtocolMapper;
import org.keycloak.protocol.oid4vc.model.Claims;
import org.keycloak.protocol.oid4vc.model.ProofTypeJWT;
import org.keycloak.protocol.oid4vc.model.ProofTypesSupported;

/**
 * Helper class used to load the supported vc metadata into memory.
 */
public class WalletOid4VcCredentialMetadataLoader {

    /**
     * Load the supported vc metadata out of the client scopes of the realm in memory data structure.
     *
     * @param keycloakSession - the keycloak session instance
     * @return - the supported credentials metadata
     */
    public static Map<String, CredentialConfigurationId> loadSupportedCredentialsMetadata(KeycloakSession keycloakSession) {
        // The size of this list sets how many configurations each scope produces, so the result
        // normally holds scopes × formats entries.
        List<String> supportedFormats = StaticContext.getSupportedVcFormats();
        KeycloakSessionFactory sessionFactory = keycloakSession.getKeycloakSessionFactory();

        // This single proof-types object is built once and shared by reference with every
        // configuration returned.
        ProofTypesSupported proofTypesSupported = new ProofTypesSupported();
        ProofTypeJWT proofTypeJWT = new ProofTypeJWT();
        proofTypeJWT.setProofSigningAlgValuesSupported(StaticContext.getProofTypeSignatureAlgorithms());
        proofTypesSupported.setJwt(proofTypeJWT);

        // flatMap turns each scope into one pair per format. Collectors.toMap throws
        // IllegalStateException if two pairs carry the same configuration ID.
        return ClientScopeRepository.getVcClientScopes(keycloakSession)
                .flatMap(vcClientScope -> {
                    // Both claim sets are filled once per scope and the same instances are then
                    // assigned to every format of that scope.
                    Claims claimsIssuance = new Claims();
                    Claims claimsPresentation = new Claims();

                    vcClientScope.getProtocolMappersStream()
                            .map(protocolMapperModel -> {
                                // The provider factory is looked up by the mapper's type id. If it
                                // is not a WalletCredentialProtocolMapper, including when the
                                // lookup returns null, the mapper maps to null and the filter
                                // drops it.
                                ProtocolMapper protocolMapper = (ProtocolMapper) sessionFactory.getProviderFactory(ProtocolMapper.class, protocolMapperModel.getProtocolMapper());
                                if (!(protocolMapper instanceof WalletCredentialProtocolMapper)) {
                                    return null;
                                }
                                return Pair.of(protocolMapperModel, protocolMapper);
                            })
                            .filter(Objects::nonNull)
                            .forEach(pair -> {
                                ProtocolMapperModel protocolMapperModel = pair.getLeft();
                                WalletCredentialProtocolMapper protocolMapper = (WalletCredentialProtocolMapper) pair.getRight();

                                // Every wallet mapper adds its claim to the presentation set, but
                                // only CredentialAttributeMapper instances add it to the issuance
                                // set. The presentation set therefore holds every claim in the
                                // issuance set plus the others.
                                ClaimRecord claimRecord = protocolMapper.addMetadataToClaim(protocolMapperModel);
                                if (protocolMapper instanceof CredentialAttributeMapper) {
                                    claimsIssuance.put(claimRecord.claimName(), claimRecord.claim());
                                }
                                claimsPresentation.put(claimRecord.claimName(), claimRecord.claim());
                            });

                    return supportedFormats.stream()
                            .map(supportedFormat -> {
                                CredentialConfigurationId credentialConfiguration = new CredentialConfigurationId();

                                String effectiveFormat;
                                // For one hard-coded scope name combined with jwt_vc_json, the
                                // format is replaced by seed_credential. That replaced format then
                                // drives the ID, the vct override key and the issuance check
                                // below.
                                if ("https://example.bmi.bund.de/credential/pid/1.0".equals(vcClientScope.getName()) &&
                                    "jwt_vc_json".equals(supportedFormat)) {
                                    effectiveFormat = "seed_credential";
                                } else {
                                    effectiveFormat = supportedFormat;
                                }
                                String credentialConfigurationId = UtilityMethods.toCredentialConfigurationId(vcClientScope.getName(), effectiveFormat);
                                credentialConfiguration.setFormat(effectiveFormat);
                                credentialConfiguration.setScope(vcClientScope.getName());

                                Map<String, String> attributes = vcClientScope.getAttributes();
                                // For example, with scope "x" and format f, a scope attribute
                                // stored under getVctOverride(f) wins; if that attribute is
                                // absent, "x" is used.
                                String effectiveDocumentType = Optional.ofNullable(attributes.get(UtilityMethods.getVctOverride(effectiveFormat)))
                                        .orElse(vcClientScope.getName());
                                // Only this format also receives the value as its document type;
                                // all formats get it as vct.
                                if (effectiveFormat.equals("mso_mdoc_authenticated_channel")) {
                                    credentialConfiguration.setDocumentType(effectiveDocumentType);
                                    credentialConfiguration.setVct(effectiveDocumentType);
                                } else {
                                    credentialConfiguration.setVct(effectiveDocumentType);
                                }


                                credentialConfiguration.setProofTypesSupported(proofTypesSupported);

                                // Issuance formats advertise the scope-specific signing algorithms
                                // and only the issuance claims.
                                if (StaticContext.getIssuanceFormats().contains(effectiveFormat)) {
                                    // The scope's algorithm list is copied into a new ArrayList
                                    // before it is set on the configuration.
                                    List<String> issuanceSignatureAlgorithms = UtilityMethods.getClientScopeSupportedSignatureAlgorithms(keycloakSession, vcClientScope);
                                    credentialConfiguration.setClaims(claimsIssuance);
                                    credentialConfiguration.setCredentialSigningAlgValuesSupported(
                                            new ArrayList<>(issuanceSignatureAlgorithms)
                                    );
                                } else {
                                    // Every other format advertises the full presentation claim
                                    // set and the static presentation algorithms.
                                    credentialConfiguration.setClaims(claimsPresentation);
                                    credentialConfiguration.setCredentialSigningAlgValuesSupported(
                                            StaticContext.getPresentationSupportedSigAlgorithms()
                                    );
                                }
                                // The key is the derived ID computed above, not the raw format.
                                return Pair.of(credentialConfigurationId, credentialConfiguration);
                            });
                }).collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

}
