package de.drariren.autent.eudiwallet.relyingparty.helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64URL;

import de.drariren.autent.eudiwallet.relyingparty.constants.CredentialFormat;
import de.drariren.autent.eudiwallet.relyingparty.constants.CredentialFormatValueMapper;
import de.drariren.autent.eudiwallet.relyingparty.constants.LevelOfAssurance;
import de.drariren.autent.eudiwallet.relyingparty.model.WorkflowSessionModel;
import de.drariren.autent.eudiwallet.relyingparty.projectconfig.RequestAttributesConfig;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Utils and helper functions to create, encapsulate or handle, e.g. a Signed-JWT (JWS).
 */

@Component
public class RelyingPartyHelper {

	public static final String AUD_VAL = "openid4vci://127.0.0.1:24727/wallet";
	public static final String CLIENT_ID_VAL = "eudiTestClient";
	
	private static final String RAR_TYP_VAL = "oauth-authz-req+jwt";
	private static final String PURPOSE_VAL = "Identity check for registration";
	
	public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	
	private final ResourceLoader resourceLoader;
	private final CredentialFormatValueMapper credentialFormatValueMapper;

	@Value("${rp.input.descriptor.id:seed_credential}")
	private String inputDescriptorId;
	@Value("${rp.key-store}")
	private String rpKeyStoreFileRef;
	@Value("${rp.key-store-type}")
	private String rpKeyStoreType;
	@Value("${rp.key-store-password}")
	private String rpKeyStorePassword;
	@Value("${rp.key-alias}")
	private String rpKeyAlias;
	@Value("${rp.key-password}")
	private String rpKeyPassword;
	@Value("${rp.mdoc.trusted-issuers}")
	private String trustedMdocIssuersFileRef;
	
	private ECPrivateKey rpPrivateKey;
	private List<X509Certificate> trustedMdocIssuers;
	private X509Certificate clientCert;
	private Base64URL clientX509CertSHA256Thumbprint;

	public RelyingPartyHelper(ResourceLoader resourceLoader, CredentialFormatValueMapper credentialFormatValueMapper) {
		this.resourceLoader = resourceLoader;
		this.credentialFormatValueMapper = credentialFormatValueMapper;
	}

	@PostConstruct
	@SneakyThrows
	void init() {
		KeyStore keyStore = KeyStore.getInstance(rpKeyStoreType);
		try (InputStream inputStream = resourceLoader.getResource(rpKeyStoreFileRef).getInputStream()) {
		    keyStore.load(inputStream, rpKeyStorePassword.toCharArray());
		}
		rpPrivateKey = (ECPrivateKey) keyStore.getKey(rpKeyAlias, rpKeyPassword.toCharArray());
		clientCert = (X509Certificate) keyStore.getCertificate(rpKeyAlias);
		clientX509CertSHA256Thumbprint = ECKey.parse(clientCert).getX509CertSHA256Thumbprint();
		try (InputStream inputStream = resourceLoader.getResource(trustedMdocIssuersFileRef).getInputStream()) {
		    trustedMdocIssuers = CertificateFactory.getInstance("X.509").generateCertificates(inputStream).stream()
		        .map(X509Certificate.class::cast)
		        .toList();
		}
	}

	/**
	 * The certificates of the mdoc issuers whose x5chain this relying party accepts.
	 */
	public List<X509Certificate> getTrustedMdocIssuers() {
		return trustedMdocIssuers;
	}

	/**
	 * Creates a signed JWS object with the given `uriComponentsBuilder`, `loa`,
	 * `requestAttributesConfig`, and `workflowSession` parameters.
	 *
	 * @param uriComponentsBuilder the UriComponentsBuilder used for building the URI
	 * @param loa the LevelOfAssurance
	 * @param requestAttributesConfig the RequestAttributesConfig
	 * @param workflowSession the WorkflowSessionModel
	 * @return the signed JWSObject
	 * @throws JOSEException if there is an error with the JOSE operations
	 */
	@SneakyThrows
	public JWSObject createRarJws(UriComponentsBuilder uriComponentsBuilder, LevelOfAssurance loa, RequestAttributesConfig requestAttributesConfig, WorkflowSessionModel workflowSession) {
		ECDSASigner signer = new ECDSASigner(rpPrivateKey);
		JWSHeader jwsHeader = new JWSHeader.Builder(JWSAlgorithm.ES256)
				.x509CertSHA256Thumbprint(clientX509CertSHA256Thumbprint)
				.type(new JOSEObjectType(RAR_TYP_VAL))
				.jwk(JWK.parse(clientCert))
				.build();
		JWSObject jwsObject = new JWSObject(jwsHeader, new Payload(getRarPayload(uriComponentsBuilder, loa, requestAttributesConfig, workflowSession)));
		jwsObject.sign(signer);
		return jwsObject;
	}

	/**
	 * Retrieves the payload for the given parameters.
	 *
	 * @param uriComponentsBuilder the UriComponentsBuilder used for building URIs
	 * @param loa the LevelOfAssurance used for the payload
	 * @param requestAttributesConfig the RequestAttributesConfig used for the payload
	 * @param workflowSession the WorkflowSessionModel used for the payload
	 * @return the payload as a string
	 */
	@SneakyThrows
	private String getRarPayload(UriComponentsBuilder uriComponentsBuilder, LevelOfAssurance loa, RequestAttributesConfig requestAttributesConfig, WorkflowSessionModel workflowSession) {
		ObjectNode payloadNode = OBJECT_MAPPER.createObjectNode();
		payloadNode.put("aud", AUD_VAL);
		payloadNode.put("iat", Instant.now().getEpochSecond());

		ECKey key = new ECKey.Builder(Curve.P_256, workflowSession.getRpEphPub()).build();
		JsonNode rpEphPubJson = OBJECT_MAPPER.valueToTree(key.toJSONObject());
		payloadNode.put("rp_eph_pub", rpEphPubJson);
		payloadNode.put("acr_values", loa.toString());

		payloadNode.put("presentation_definition", getPresentationDefinition(workflowSession.getRequestedCredentialFormat(), requestAttributesConfig));
		payloadNode.put("purpose", PURPOSE_VAL);
		payloadNode.put("state", workflowSession.getState());
		payloadNode.put("nonce", workflowSession.getNonce());
		payloadNode.put("response_uri", buildUriPath(uriComponentsBuilder, "/rp-auth-response"));
		payloadNode.put("metadata_url", buildUriPath(uriComponentsBuilder, "/wallet/.well-known/metadata"));
		return payloadNode.toString();
	}

	/**
	 * Retrieves the metadata for a given `UriComponentsBuilder`.
	 *
	 * @param uriComponentsBuilder the `UriComponentsBuilder` for building the URIs
	 * @return the metadata as a string
	 */
	public String getMetadata(UriComponentsBuilder uriComponentsBuilder) {
		ObjectNode metadata = OBJECT_MAPPER.createObjectNode();
		metadata.put("aud", AUD_VAL);
		metadata.put("auth_response_url", buildUriPath(uriComponentsBuilder, "/rp-auth-response"));
		metadata.put("jwks_uri", buildUriPath(uriComponentsBuilder, "/jwks"));
		return metadata.toString();
	}

	/**
	 * Retrieves the JSON Web Key Set (JWKS) for the client certificate.
	 *
	 * @return The JWKS as a string representation of a JSON array.
	 * @throws JOSEException If there is an error parsing the client certificate.
	 */
	@SneakyThrows
	public String getJwks() {
		ArrayNode jwkSet = OBJECT_MAPPER.createArrayNode();
		JsonNode jwkJson = OBJECT_MAPPER.valueToTree(JWK.parse(clientCert).toJSONObject());
		jwkSet.add(jwkJson);
		return jwkSet.toString();
	}

	/**
	 * Retrieves the presentation definition based on the provided credential format and requested attributes.
	 *
	 * @param format the credential format
	 * @param requestedAttributes the requested attributes config
	 * @return the presentation definition JSON object
	 */
	private ObjectNode getPresentationDefinition(CredentialFormat format, RequestAttributesConfig requestedAttributes) {
		String inputDescriptorName = "Default descriptors for relying party";
		String inputDescriptorPurpose = "Test case of the relying party";
		List<String> alg = List.of(JWSAlgorithm.ES256.getName(), JWSAlgorithm.RS256.getName(), JWSAlgorithm.RS384.getName(), JWSAlgorithm.RS512.getName());
		
		PresentationDefinition.InputDescriptor.InputDescriptorBuilder inputDescriptorBuilder = PresentationDefinition.InputDescriptor.builder()
				.id(inputDescriptorId)
				.name(inputDescriptorName)
				.purpose(inputDescriptorPurpose)
				.format(credentialFormatValueMapper.getFormatValue(format))
				.alg(alg)
				.requestedAttributes(requestedAttributes);

		PresentationDefinition.PresentationDefinitionBuilder presentationDefinitionbuilder = PresentationDefinition.builder();
		presentationDefinitionbuilder.id(UUID.randomUUID().toString());
		presentationDefinitionbuilder.inputDescriptor(inputDescriptorBuilder.build());

		return presentationDefinitionbuilder.build().getAsJson();		
	}

	/**
	 * Builds a URI path by cloning the provided UriComponentsBuilder and appending the specified path.
	 *
	 * @param uriComponentsBuilder the UriComponentsBuilder to be cloned and modified
	 * @param path the path to be appended to the cloned UriComponentsBuilder
	 * @return the string representation of the modified URI path
	 */
	public String buildUriPath(UriComponentsBuilder uriComponentsBuilder, String path) {
		return uriComponentsBuilder.cloneBuilder().path(path).build().toString();
	}
}
