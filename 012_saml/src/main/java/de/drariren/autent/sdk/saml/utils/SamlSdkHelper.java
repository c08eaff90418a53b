package de.drariren.autent.sdk.saml.utils;

import de.dalrefen.gov.autent.common.AttributeNameNPA;
import de.dalrefen.gov.autent.common.HttpRedirectUtils;
import de.dalrefen.gov.autent.common.XmlHelper;
import de.bund.bsi.eid230.LevelOfAssuranceType;
import de.drariren.autent.saml.client.utils.ParsedResponse;
import de.drariren.autent.saml.client.utils.ResponseParser;
import de.drariren.autent.saml.client.utils.ReturnedAttributesNPA;
import de.drariren.autent.sdk.saml.RequestGeneratorNPA;
import de.drariren.autent.sdk.saml.SamlConfiguration;
import de.drariren.autent.sdk.saml.exceptions.SamlException;
import de.drariren.autent.sdk.saml.exceptions.SamlRequestBuildingException;
import de.drariren.autent.sdk.saml.exceptions.SignatureValidationFailedException;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.NonNull;

import net.shibboleth.utilities.java.support.collection.Pair;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * This class holds static helpers for building SAML requests and resolving responses. The private
 * constructor prevents instances.
 */
public class SamlSdkHelper {

	private static final Logger log = LoggerFactory.getLogger(
			SamlSdkHelper.class);

	/**
	 * This minor code is shared by the cancellation case and all card-related error mappings
	 * below.
	 */
	private static final String SAML_ECARD_ERROR = "urn:bos-bremen.de:SAML:minorCode:ECARD_ERROR";

	private static final String SAML_AUTHN_FAILED = "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed";

	private SamlSdkHelper() {
		//empty
	}

	/**
	 * gets the client url which takes the tctokenurl as parameter
	 *
	 * @param url the clienturl
	 * @param tcTokenUrl the tCTokenUrl
	 * @return the eID-Client url in the form is of '{@code url + "?tcTokenURL=" + tokenUrl}'
	 */
	public static String getEidClientUrl(final String url, final String tcTokenUrl) {
		try {
			// Only tcTokenUrl is encoded, and url is appended as is, so url must not already
			// contain a query. For example, tcTokenUrl "a/b?c=d" becomes
			// "tcTokenURL=a%2Fb%3Fc%3Dd".
			return url + "?tcTokenURL=" + URLEncoder.encode(tcTokenUrl, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch does not occur at runtime.
			throw new IllegalStateException("Hardcoded charset does not exist", e);
		}
	}

	/**
	 * gets the ausweisapp2 url which takes the tctokenurl as parameter
	 *
	 * @param tcTokenUrl the tCTokenUrl
	 * @return the client url in the form '{@code "http://127.0.0.1:24727/eID-Client" + "?tcTokenURL=" + tokenUrl}'
	 */
	public static String getAusweisApp2Url(final String tcTokenUrl) {
		// The client address is fixed to the local machine. Only the token URL varies between
		// calls.
		return getEidClientUrl("http://127.0.0.1:24727/eID-Client", tcTokenUrl);
	}

	/**
	 * creates the saml redirecturl which can be used to interact with the nPA-Dienst over a webbrowser
	 *
	 * @param config the {@link SamlConfiguration}
	 * @param relayState the last url the user visited
	 * @param requiredAttributes the attributes which are required, can be null
	 * @param optionalAttributes the attributes which are optional, can be null
	 * @param samlConsumerUrl the url the user gets back to after the nPA-Dienst is finished
	 * @return the created url with the query string
	 * @see SamlSdkHelper#createSamlRedirectBindingUrl(SamlConfiguration, String, String[], String[], String, Integer, String, boolean)
	 */
	public static String createSamlRedirectBindingUrl(
			@NonNull final SamlConfiguration config,
			final String relayState,
			final String[] requiredAttributes,
			final String[] optionalAttributes,
			@NonNull final String samlConsumerUrl) {
		// This overload uses defaults: PSS padding on, no minimum age and no community ID.
		return createSamlRedirectBindingUrl(config, relayState, requiredAttributes, optionalAttributes, samlConsumerUrl,
				null, null, true);
	}

	/**
	 * creates the saml redirecturl which can be used to interact with the nPA-Dienst over a webbrowser
	 *
	 * @param config the {@link SamlConfiguration}
	 * @param relayState the last url the user visited
	 * @param requiredAttributes the attributes which are required, can be null
	 * @param optionalAttributes the attributes which are optional, can be null
	 * @param samlConsumerUrl the url the user gets back to after the nPA-Dienst is finished
	 * @param usePss whether to use PSS padding when signing the SAML request
	 * @return the created url with the query string
	 * @see SamlSdkHelper#createSamlRedirectBindingUrl(SamlConfiguration, String, String[], String[], String, Integer, String, boolean)
	 */
	public static String createSamlRedirectBindingUrl(
			@NonNull final SamlConfiguration config,
			final String relayState,
			final String[] requiredAttributes,
			final String[] optionalAttributes,
			@NonNull final String samlConsumerUrl,
			final boolean usePss) {
		return createSamlRedirectBindingUrl(config, relayState, requiredAttributes, optionalAttributes, samlConsumerUrl,
				null, null, usePss);
	}

	/**
	 * creates the saml redirecturl which can be used to interact with the nPA-Dienst over a webbrowser
	 *
	 * @param config the {@link SamlConfiguration}
	 * @param relayState the last url the user visited
	 * @param requiredAttributes the attributes which are required, can be null
	 * @param optionalAttributes the attributes which are optional, can be null
	 * @param samlConsumerUrl the url the user gets back to after the nPA-Dienst is finished
	 * @param minAge the minimum age which is needed for AgeVerification (has no effect if AgeVerification is missing), can be null
	 * @param communityID the communityID which is needed for PlaceVerification (has no effect if PlaceVerification is missing), canbe null
	 * @return the created url with the query string
	 * @see SamlSdkHelper#createSamlRedirectBindingUrl(SamlConfiguration, String, String[], String[], String, Integer, String, boolean)
	 */
	public static String createSamlRedirectBindingUrl(
			@NonNull final SamlConfiguration config,
			final String relayState,
			final String[] requiredAttributes,
			final String[] optionalAttributes,
			@NonNull final String samlConsumerUrl,
			final Integer minAge,
			final String communityID) {
		// PSS padding defaults to on here.
		return createSamlRedirectBindingUrl(config, relayState, requiredAttributes, optionalAttributes, samlConsumerUrl,
				minAge, communityID, true);
	}

	/**
	 * creates the saml redirecturl which can be used to interact with the nPA-Dienst over a webbrowser
	 *
	 * @param config the {@link SamlConfiguration}
	 * @param relayState the last url the user visited
	 * @param requiredAttributes the attributes which are required, can be null
	 * @param optionalAttributes the attributes which are optional, can be null
	 * @param samlConsumerUrl the url the user gets back to after the nPA-Dienst is finished
	 * @param minAge the minimum age which is needed for AgeVerification (has no effect if AgeVerification is missing), can be null
	 * @param communityID the communityID which is needed for PlaceVerification (has no effect if PlaceVerification is missing), canbe null
	 * @param usePss whether to use PSS padding when signing the SAML request
	 * @return the created url with the query string
	 * @see SamlSdkHelper#createSamlRedirectBindingUrl(SamlConfiguration, String, String[], String[], String, Integer, String, boolean, String, String)
	 */
	public static String createSamlRedirectBindingUrl(
			@NonNull final SamlConfiguration config,
			final String relayState,
			final String[] requiredAttributes,
			final String[] optionalAttributes,
			@NonNull final String samlConsumerUrl,
			final Integer minAge,
			final String communityID,
			final boolean usePss) {
		// The defaults are AES-256 in GCM mode for the content and RSA-OAEP with MGF1 for the key
		// transport.
		return createSamlRedirectBindingUrl(config, relayState, requiredAttributes, optionalAttributes, samlConsumerUrl,
				minAge, communityID, usePss, "http://www.w3.org/2009/xmlenc11#aes256-gcm",
				"http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p");
	}

	/**
	 * creates the saml redirecturl which can be used to interact with the nPA-Dienst over a webbrowser
	 *
	 * @param config the {@link SamlConfiguration}
	 * @param relayState the last url the user visited
	 * @param requiredAttributes the attributes which are required, can be null
	 * @param optionalAttributes the attributes which are optional, can be null
	 * @param samlConsumerUrl the url the user gets back to after the nPA-Dienst is finished
	 * @param minAge the minimum age which is needed for AgeVerification (has no effect if AgeVerification is missing), can be null
	 * @param communityID the communityID which is needed for PlaceVerification (has no effect if PlaceVerification is missing), canbe null
	 * @param usePss whether to use PSS padding when signing the SAML request
	 * @param blockCipherUri the URI of the block cipher which is used
	 * @param keyTransportUri the URI of the key transport algorithm which is used
	 * @return the created url with the query string
	 * @see SamlSdkHelper#createSamlRedirectBindingUrl(SamlConfiguration, String, String[], String[], String, Integer, String, boolean, String, String, String, char[], LevelOfAssuranceType)
	 */
	public static String createSamlRedirectBindingUrl(
			@NonNull final SamlConfiguration config,
			final String relayState,
			final String[] requiredAttributes,
			final String[] optionalAttributes,
			@NonNull final String samlConsumerUrl,
			final Integer minAge,
			final String communityID,
			final boolean usePss,
			final String blockCipherUri,
			final String keyTransportUri) {
		// This overload passes no username, no password and no level of assurance.
		return createSamlRedirectBindingUrl(config, relayState, requiredAttributes, optionalAttributes, samlConsumerUrl,
				minAge, communityID, usePss, blockCipherUri, keyTransportUri, null, null, null);
	}

	/**
	 * creates the saml redirecturl which can be used to interact with the nPA-Dienst over a webbrowser
	 *
	 * @param config the {@link SamlConfiguration}
	 * @param relayState the last url the user visited
	 * @param requiredAttributes the attributes which are required, can be null
	 * @param optionalAttributes the attributes which are optional, can be null
	 * @param samlConsumerUrl the url the user gets back to after the nPA-Dienst is finished
	 * @param minAge the minimum age which is needed for AgeVerification (has no effect if AgeVerification is missing), can be null
	 * @param communityID the communityID which is needed for PlaceVerification (has no effect if PlaceVerification is missing), canbe null
	 * @param usePss whether to use PSS padding when signing the SAML request
	 * @param blockCipherUri the URI of the block cipher which is used
	 * @param keyTransportUri the URI of the key transport algorithm which is used
	 * @param levelOfAssuranceType the {@link LevelOfAssuranceType} which should be used for eIDAS
	 * @return the created url with the query string
	 * @see SamlSdkHelper#createSamlRedirectBindingUrl(SamlConfiguration, String, String[], String[], String, Integer, String, boolean, String, String, String, char[], LevelOfAssuranceType)
	 */
	public static String createSamlRedirectBindingUrl(
			@NonNull final SamlConfiguration config,
			final String relayState,
			final String[] requiredAttributes,
			final String[] optionalAttributes,
			@NonNull final String samlConsumerUrl,
			final Integer minAge,
			final String communityID,
			final boolean usePss,
			final String blockCipherUri,
			final String keyTransportUri,
			final LevelOfAssuranceType levelOfAssuranceType) {
		// Credentials stay null. The level is forwarded, but it is applied only if
		// isLevelOfAssuranceBSIType accepts it or UseEidas is requested.
		return createSamlRedirectBindingUrl(config, relayState, requiredAttributes, optionalAttributes, samlConsumerUrl,
				minAge, communityID, usePss, blockCipherUri, keyTransportUri, null, null, levelOfAssuranceType);
	}

	/**
	 * creates the saml redirecturl which can be used to interact with the nPA-Dienst over a webbrowser
	 *
	 * @param config the {@link SamlConfiguration}
	 * @param relayState the last url the user visited
	 * @param requiredAttributes the attributes which are required, can be null
	 * @param optionalAttributes the attributes which are optional, can be null
	 * @param samlConsumerUrl the url the user gets back to after the nPA-Dienst is finished
	 * @param minAge the minimum age which is needed for AgeVerification (has no effect if AgeVerification is missing), can be null
	 * @param communityID the communityID which is needed for PlaceVerification (has no effect if PlaceVerification is missing), canbe null
	 * @param usePss whether to use PSS padding when signing the SAML request
	 * @param blockCipherUri the URI of the block cipher which is used
	 * @param keyTransportUri the URI of the key transport algorithm which is used
	 * @param username the username which is used to login on the {@link RequestGeneratorNPA}
	 * @param password the password which is used to login on the {@link RequestGeneratorNPA}
	 * @param levelOfAssuranceType the {@link LevelOfAssuranceType} which should be used for eIDAS
	 *
	 * @return the created url with the query string
	 */
	public static String createSamlRedirectBindingUrl(
			@NonNull final SamlConfiguration config,
			final String relayState,
			final String[] requiredAttributes,
			final String[] optionalAttributes,
			@NonNull final String samlConsumerUrl,
			final Integer minAge,
			final String communityID,
			final boolean usePss,
			final String blockCipherUri,
			final String keyTransportUri,
			final String username,
			final char[] password,
			final LevelOfAssuranceType levelOfAssuranceType) {
		// The request is built with sign=false because the redirect binding signs the query string
		// instead. createQueryString below signs it with the same private key and the same usePss
		// flag. Only this path passes null for sendingMemberState and false for eidasTest.
		byte[] samlRequest = createSamlRequest(config, requiredAttributes, optionalAttributes, samlConsumerUrl,
				minAge, communityID, usePss, blockCipherUri, keyTransportUri, username, password,
				levelOfAssuranceType, null, false);

		try {
			String autentSamlServiceUrl = config.getAutentSamlServiceUrl();
			log.trace("building saml request for autent on '{}' with relaystate '{}'", autentSamlServiceUrl,
					relayState);
			// The pair's second element is the PrivateKey, matching the order used by
			// setSigner. Checked failures from building and signing the URL are wrapped in
			// SamlRequestBuildingException.
			return HttpRedirectUtils.createQueryString(autentSamlServiceUrl, samlRequest, true, relayState,
					config.getSignatureKeyPair().getSecond(),
					"SHA256", null,
					true, usePss);
		}
		catch (UnsupportedEncodingException | GeneralSecurityException | MalformedURLException e) {
			throw new SamlRequestBuildingException(e.getMessage(), e);
		}
	}

	/**
	 * creates the raw saml request bytes for the nPA-Dienst
	 *
	 * @param config the {@link SamlConfiguration}
	 * @param requiredAttributes the attributes which are required, can be null
	 * @param optionalAttributes the attributes which are optional, can be null
	 * @param samlConsumerUrl the url the user gets back to after the nPA-Dienst is finished
	 * @param minAge the minimum age which is needed for AgeVerification (has no effect if AgeVerification is missing), can be null
	 * @param communityID the communityID which is needed for PlaceVerification (has no effect if PlaceVerification is missing), canbe null
	 * @param usePss whether to use PSS padding when signing the SAML request
	 * @param blockCipherUri the URI of the block cipher which is used
	 * @param keyTransportUri the URI of the key transport algorithm which is used
	 * @param username the username which is used to login on the {@link RequestGeneratorNPA}
	 * @param password the password which is used to login on the {@link RequestGeneratorNPA}
	 * @param levelOfAssuranceType the {@link LevelOfAssuranceType} which should be used for eIDAS
	 * @param sendingMemberState the short country code which is required if eIDAS is used
	 * @param sign whether the request should be signed or not
	 * @param eidasTest if the request should be for a eidas test system
	 *
	 * @return the raw bytes of the request
	 *
	 */
	public static byte[] createSamlRequest(final SamlConfiguration config,
			final String[] requiredAttributes,
			final String[] optionalAttributes,
			final String samlConsumerUrl,
			final Integer minAge,
			final String communityID,
			final boolean usePss,
			final String blockCipherUri,
			final String keyTransportUri,
			final String username,
			final char[] password,
			final LevelOfAssuranceType levelOfAssuranceType,
			final String sendingMemberState,
			final boolean sign,
			final boolean eidasTest) {
		log.trace("building saml request");
		RequestGeneratorNPA requestGenerator = new RequestGeneratorNPA(
				config.getServiceProviderName(), config.getAutentSamlServiceUrl());
		requestGenerator.setAssertionConsumerURL(samlConsumerUrl);
		// Encryption is prepared only when an encryption certificate is configured. Otherwise the
		// cipher and key transport URIs are ignored. Any failure while setting the encrypter is
		// wrapped.
		if (config.getAutentSamlEncryptionCertificate() != null) {
			try {
				requestGenerator.setEncrypter(false, config.getAutentSamlEncryptionCertificate(),
						blockCipherUri, keyTransportUri);
			}
			catch (Exception e) {
				throw new SamlRequestBuildingException("There was an exception during the encryption preparation", e);
			}
		}

		if (sign) {
			// The signer is set only when keystore, alias and key password are all configured.
			// Otherwise the request stays unsigned even with sign=true, and no error is raised.
			if (config.getServiceProviderSignatureKeystore() != null
					&& config.getSignatureAlias() != null
					&& config.getSignatureKeyPassword() != null) {
				// The signature key pair holds the certificate first and the private key second.
				// The redirect path also reads it this way, so both calls depend on that order.
				requestGenerator.setSigner(false, config.getSignatureKeyPair().getSecond(),
						config.getSignatureKeyPair().getFirst(),
						"SHA-256",
						usePss);
			}
		}

		if (requiredAttributes != null) {
			for (String wantedAttribute : requiredAttributes) {
				// Six names are control flags and never go through addRequestedAttribute. The
				// first branch excludes all six, so the later branches see only those flags.
				// LevelOfAssurance and IdentityFlavour match no later branch and are dropped here.
				// AgeVerification with a null minAge is silently ignored, as is PlaceVerification
				// with a blank communityID.
				if (!(AttributeNameNPA.AgeVerification.name().equals(wantedAttribute))
						&& !(AttributeNameNPA.PlaceVerification.name().equals(wantedAttribute))
						&& !(AttributeNameNPA.UseEidas.name().equals(wantedAttribute))
						&& !(AttributeNameNPA.TransactionAttestation.name().equals(wantedAttribute))
						&& !(AttributeNameNPA.LevelOfAssurance.name().equals(wantedAttribute))
						&& !(AttributeNameNPA.IdentityFlavour.name().equals(wantedAttribute))) {
					requestGenerator.addRequestedAttribute(wantedAttribute, true);
				}
				else if (AttributeNameNPA.AgeVerification.name().equals(wantedAttribute) && minAge != null) {
					requestGenerator.setMinAgeVerification(minAge, true);
				}
				else if (AttributeNameNPA.PlaceVerification.name().equals(wantedAttribute)
						&& StringUtils.isNotBlank(communityID)) {
					requestGenerator.setCommunityIDVerification(communityID, true);
				}
				else if (AttributeNameNPA.UseEidas.name().equals(wantedAttribute)) {
					// The eIDAS settings come from the method parameters, not from the attribute
					// entry. If UseEidas appears in both arrays, setEidas runs twice with the same
					// arguments.
					requestGenerator.setEidas(levelOfAssuranceType, sendingMemberState, eidasTest);
				}
				else if (AttributeNameNPA.TransactionAttestation.name().equals(wantedAttribute)) {
					requestGenerator.setTransactionAttestation(
							"https://raw.githubusercontent.com/Drariren/IdentificationReport/1.0.1/schema/identification-report.json",
							null);
				}

			}
		}

		if (optionalAttributes != null) {
			for (String wantedAttribute : optionalAttributes) {
				// This filter must list the same six names as the required loop. The loops differ
				// only in the required flag passed on, which is false here.
				if (!(AttributeNameNPA.AgeVerification.name().equals(wantedAttribute))
						&& !(AttributeNameNPA.PlaceVerification.name().equals(wantedAttribute))
						&& !(AttributeNameNPA.UseEidas.name().equals(wantedAttribute))
						&& !(AttributeNameNPA.TransactionAttestation.name().equals(wantedAttribute))
						&& !(AttributeNameNPA.LevelOfAssurance.name().equals(wantedAttribute))
						&& !(AttributeNameNPA.IdentityFlavour.name().equals(wantedAttribute))) {
					requestGenerator.addRequestedAttribute(wantedAttribute, false);
				}
				else if (AttributeNameNPA.AgeVerification.name().equals(wantedAttribute) && minAge != null) {
					requestGenerator.setMinAgeVerification(minAge, false);
				}
				else if (AttributeNameNPA.PlaceVerification.name().equals(wantedAttribute)
						&& StringUtils.isNotBlank(communityID)) {
					requestGenerator.setCommunityIDVerification(communityID, false);
				}
				else if (AttributeNameNPA.UseEidas.name().equals(wantedAttribute)) {
					requestGenerator.setEidas(levelOfAssuranceType, sendingMemberState, eidasTest);
				}
				else if (AttributeNameNPA.TransactionAttestation.name().equals(wantedAttribute)) {
					requestGenerator.setTransactionAttestation(
							"https://raw.githubusercontent.com/Drariren/IdentificationReport/1.0.1/schema/identification-report.json",
							null);
				}
			}
		}

		// The level is set only for the three values isLevelOfAssuranceBSIType accepts. Any other
		// value reaches the generator only through setEidas, and only when UseEidas is requested.
		if (isLevelOfAssuranceBSIType(levelOfAssuranceType)) {
			requestGenerator.setLevelOfAssurance(levelOfAssuranceType);
		}

		// This is called even with null credentials. Every redirect-binding overload passes null
		// for both.
		requestGenerator.setUserNameAndPassword(username, password);

		try {
			// Encrypter, signer and all attribute settings must be applied before this call, since
			// it produces the final bytes.
			byte[] samlRequest = requestGenerator.createSAMLRequest();
			// The guard skips parsing and re-serializing the request XML when trace logging is
			// off. The bytes are decoded with the platform default charset.
			if (log.isTraceEnabled()) {
				log.trace("created SAMLRequest: {}", prettyPrintXml(new String(samlRequest), 2));
			}
			return samlRequest;
		}
		catch (Exception e) {
			throw new SamlRequestBuildingException(e.getMessage(), e);
		}
	}

	/**
	 * creates the raw saml request bytes for the nPA-Dienst
	 *
	 * @param config the {@link SamlConfiguration}
	 * @param requiredAttributes the attributes which are required, can be null
	 * @param optionalAttributes the attributes which are optional, can be null
	 * @param samlConsumerUrl the url the user gets back to after the nPA-Dienst is finished
	 * @param minAge the minimum age which is needed for AgeVerification (has no effect if AgeVerification is missing), can be null
	 * @param communityID the communityID which is needed for PlaceVerification (has no effect if PlaceVerification is missing), canbe null
	 * @param usePss whether to use PSS padding when signing the SAML request
	 * @param blockCipherUri the URI of the block cipher which is used
	 * @param keyTransportUri the URI of the key transport algorithm which is used
	 * @param username the username which is used to login on the {@link RequestGeneratorNPA}
	 * @param password the password which is used to login on the {@link RequestGeneratorNPA}
	 * @param levelOfAssuranceType the {@link LevelOfAssuranceType} which should be used for eIDAS
	 * @param sendingMemberState the short country code which is required if eIDAS is used
	 * @param sign whether the request should be signed or not
	 *
	 * @return the raw bytes of the request
	 *
	 */
	public static byte[] createSamlRequest(final SamlConfiguration config,
			final String[] requiredAttributes,
			final String[] optionalAttributes,
			final String samlConsumerUrl,
			final Integer minAge,
			final String communityID,
			final boolean usePss,
			final String blockCipherUri,
			final String keyTransportUri,
			final String username,
			final char[] password,
			final LevelOfAssuranceType levelOfAssuranceType,
			final String sendingMemberState,
			final boolean sign) {
		return createSamlRequest(config, requiredAttributes, optionalAttributes, samlConsumerUrl,
				minAge, communityID, usePss, blockCipherUri, keyTransportUri, username, password,
				levelOfAssuranceType, sendingMemberState, sign, false);
	}

	/**
	 * parses and extracts the relevant information from a http-redirect url
	 *
	 * @param samlResponse the base64 deflated saml Response (NOT the queryString which includes the samlResponse)
	 * @param destination the expected destination of the saml response
	 * @param config the {@link SamlConfiguration}
	 * @return the extracted informations from the query string as {@link ReturnedAttributesNPA}
	 *
	 * @see SamlSdkHelper#resolveSamlResponseRedirectBinding(String, String, SamlConfiguration, String)
	 */
	public static ReturnedAttributesNPA resolveSamlResponseRedirectBinding(String samlResponse, String destination, SamlConfiguration config) {
		return resolveSamlResponseRedirectBinding(samlResponse, destination, config, null);
	}

	/**
	 * parses and extracts the relevant information from a http-redirect url
	 *
	 * @param samlResponse the base64 deflated saml Response (NOT the queryString which includes the samlResponse)
	 * @param destination the expected destination of the saml response
	 * @param config the {@link SamlConfiguration}
	 * @param decryptionProviderName the name of the security provider used for decryption, can be null
	 * @return the extracted informations from the query string as {@link ReturnedAttributesNPA}
	 *
	 */
	public static ReturnedAttributesNPA resolveSamlResponseRedirectBinding(String samlResponse, String destination,
			SamlConfiguration config, String decryptionProviderName) {
		byte[] samlResponseBytes;
		try {
			// This expects only the base64 deflated parameter value, not the whole query string.
			// Any decoding or inflation failure becomes a SamlException.
			samlResponseBytes = HttpRedirectUtils.inflate(samlResponse);
		}
		catch (Exception e) {
			throw new SamlException(e.getMessage(), e);
		}
		// The signature is not validated here, because in the redirect binding it sits on the
		// query string. Redirect-binding callers check it with
		// validateSamlResponseSignatureRedirectBinding.
		return resolveSamlResponse(samlResponseBytes, destination, config, false, decryptionProviderName);
	}

	/**
	 * parses and extracts the relevant information from a http-redirect url
	 *
	 * @param samlResponseBytes the raw saml response bytes
	 * @param destination the expected destination of the saml response
	 * @param config the {@link SamlConfiguration}
	 * @param validateSig whether the signature of the saml response should be validated
	 * @return the extracted informations from the query string as {@link ReturnedAttributesNPA}
	 *
	 * @see SamlSdkHelper#resolveSamlResponse(byte[], String, SamlConfiguration, boolean, String)
	 */
	public static ReturnedAttributesNPA resolveSamlResponse(byte[] samlResponseBytes, String destination, SamlConfiguration config, boolean validateSig) {
		return resolveSamlResponse(samlResponseBytes, destination, config, validateSig, null);
	}

	/**
	 * parses and extracts the relevant information from a http-redirect url
	 *
	 * @param samlResponseBytes the raw saml response bytes
	 * @param destination the expected destination of the saml response
	 * @param config the {@link SamlConfiguration}
	 * @param validateSig whether the signature of the saml response should be validated
	 * @param decryptionProviderName the name of the security provider used for decryption, can be null
	 * @return the extracted informations from the query string as {@link ReturnedAttributesNPA}
	 *
	 */
	public static ReturnedAttributesNPA resolveSamlResponse(byte[] samlResponseBytes, String destination, SamlConfiguration config, boolean validateSig, String decryptionProviderName)	{
		ResponseParser parser = new ResponseParser();
		parser.setDecryptionProviderName(decryptionProviderName);
		// The decryption pair holds the certificate first and the key second. addDecryptionKey
		// takes them in the reverse order.
		Pair<X509Certificate, PrivateKey> keyPair = config.getDecryptionKeyPair();
		parser.addDecryptionKey(keyPair.getSecond(), keyPair.getFirst());
		// The signature certificate is registered as a trust anchor only when validateSig is set.
		if (validateSig) {
			parser.addTrustedAnchorCert(config.getAutentSamlSignatureCertificate());
		}
		ParsedResponse parsedResponse;
		try {
			log.trace("parsing saml response");
			parsedResponse = parser.parse(samlResponseBytes);
		}
		catch (Exception e) {
			throw new SamlException(e.getMessage(), e);
		}
		// The expected audience is the configured service provider name. A null destination skips
		// the destination check.
		validateSamlResponse(parsedResponse, destination, config.getServiceProviderName());
		return new ReturnedAttributesNPA(parsedResponse);
	}

	/**
	 * validates the signature of query string
	 *
	 * @param queryString the query string of the saml response
	 * @param signatureValidationCertificate the certificate which should have signed the saml response
	 */
	public static void validateSamlResponseSignatureRedirectBinding(String queryString, X509Certificate signatureValidationCertificate) {
		// check the query string signature
		log.trace("checking signature saml response");
		// The whole query string, including its signature parameters, is checked against the given
		// certificate.
		if (!HttpRedirectUtils.checkQueryString(queryString, signatureValidationCertificate)) {
			throw new SignatureValidationFailedException(
					"signature from autent could not be verified...\n\tqueryString: " + queryString + "\n\tsignatureValidationCertificate: " + signatureValidationCertificate);
		}
	}

	/**
	 * validates the parsed saml response
	 *
	 * @param parsedResponse the parsed saml response
	 * @see SamlSdkHelper#validateSamlResponse(ParsedResponse, String, String)
	 */
	public static void validateSamlResponse(ParsedResponse parsedResponse) {
		validateSamlResponse(parsedResponse, null, null);
	}

	/**
	 * validates the parsed saml response
	 *
	 * @param parsedResponse the parsed saml response
	 * @param destination the expected destination of the saml response
	 * @param audienceRestriction the recipient of the message
	 */
	public static void validateSamlResponse(ParsedResponse parsedResponse, String destination, String audienceRestriction) {
		log.trace("validating parsed saml response");
		// A null expected destination skips this check. StringUtils.equals is null-safe, so a
		// response without a destination fails when one is expected.
		if (destination != null && !StringUtils.equals(destination, parsedResponse.getParsedObject().getDestination())) {
			throw new SamlException("expected destination does not match the real destination: \n\texpected destination: " + destination + "\n\treal destination: "
					+ parsedResponse.getParsedObject().getDestination());
		}

		// check the audience restriction and whether notOnOrAfter has elapsed
		parsedResponse.getAssertions().forEach(parsedAssertion -> {
			// The audience check is skipped when no expected audience is given, as in the
			// one-argument overload.
			if (audienceRestriction != null) {
				// When an audience is expected, each assertion must name exactly one audience.
				// Zero or several audiences fail even if one of them matches.
				if (parsedAssertion.getAudienceRestrictions().size() != 1) {
					throw new SamlException("audience restriction must contain exactle a single element but it contains '" + parsedAssertion.getAudienceRestrictions().size() + "' elements.");
				}
				if (!parsedAssertion.getAudienceRestrictions().get(0).equals(audienceRestriction)) {
					throw new SamlException("audience restriction was expected to be for audience '" + audienceRestriction + "' but it is for '" +
							parsedAssertion.getAudienceRestrictions().get(0) + "'");
				}
			}
			// The expiry is compared with the local clock. Only a notOnOrAfter strictly earlier
			// than now is rejected. The assertion checks run before the status check, so an
			// expired error response reports expiry rather than its status.
			if (parsedAssertion.getNotOnOrAfter().before(new Date())) {
				throw new SamlException("SAML response has expired: (notOnOrAfter = " + parsedAssertion.getNotOnOrAfter() + ")");
			}
		});

		// A successful status returns here, before any status mapping.
		if (parsedResponse.isStatusSuccess()) {
			log.trace("saml response was parsed successfully");
			return;
		}

		// derive reason and custom exception
		String statusCode = parsedResponse.getStatusCode();
		String minorStatusCode = parsedResponse.getMinorStatusCode();
		String additionalStatusInfo = parsedResponse.getStatusMessage();
		// Every failure status is logged once here, before it is mapped to an exception.
		log.error("saml response contained error: \n\tstatusCode: {}\n\tminorStatusCode: {}\n\tstatusInfo: {}", statusCode, minorStatusCode, additionalStatusInfo);
		// These checks run in order and the first match wins. The general AUTHORIZATION_FAILED
		// check near the end must stay after the "ID not found" case, or it would capture that
		// case too. Cancellation accepts ECARD_ERROR or CLIENT_ERROR as minor code and both
		// spellings of the cancellation token.
		if (SAML_AUTHN_FAILED.equals(statusCode) && (SAML_ECARD_ERROR.equals(minorStatusCode)
				|| "urn:bos-bremen.de:SAML:minorCode:CLIENT_ERROR".equals(minorStatusCode)) && (additionalStatusInfo.contains("cancelationByUser")
						|| additionalStatusInfo.contains("cancellationByUser"))) {
			throw new SamlException(
					SamlException.SamlStatusCode.builder().statusCode(statusCode).minorStatusCode(minorStatusCode).additionalStatusInfo(additionalStatusInfo).build(),
					"client aborted authentication process");
		}
		if ("urn:oasis:names:tc:SAML:2.0:status:Requester".equals(statusCode) && "urn:bos-bremen.de:SAML:minorCode:AUTHORIZATION_UNFINISHED".equals(minorStatusCode)) {
			throw new SamlException(
					SamlException.SamlStatusCode.builder().statusCode(statusCode).minorStatusCode(minorStatusCode).additionalStatusInfo(additionalStatusInfo).build(),
					"authorization remains unfinished");
		}
		// Matching uses contains, so the status message may carry more text around the result
		// string and still match.
		if (SAML_AUTHN_FAILED.equals(statusCode) && SAML_ECARD_ERROR.equals(minorStatusCode)
				&& additionalStatusInfo.contains(
						"http://www.bsi.bund.de/ecard/api/1.1/resultminor/sal/mEAC#DocumentValidityVerificationFailed|DocumentValidity is false")) {
			throw new SamlException(
					SamlException.SamlStatusCode.builder().statusCode(statusCode).minorStatusCode(minorStatusCode).additionalStatusInfo(additionalStatusInfo).build(),
					"the identity card is not valid");
		}
		if (SAML_AUTHN_FAILED.equals(statusCode) && SAML_ECARD_ERROR.equals(minorStatusCode)
				&& additionalStatusInfo.contains(
						"http://www.bsi.bund.de/ecard/api/1.1/resultminor/sal#referenceDataBlocked|Retry counter expired: PUK required")) {
			throw new SamlException(
					SamlException.SamlStatusCode.builder().statusCode(statusCode).minorStatusCode(minorStatusCode).additionalStatusInfo(additionalStatusInfo).build(),
					"");
		}
		if (SAML_AUTHN_FAILED.equals(statusCode) && SAML_ECARD_ERROR.equals(minorStatusCode)
				&& additionalStatusInfo.contains(
						"http://www.bsi.bund.de/ecard/api/1.1/resultminor/sal#authenticationNotActivated|6283 - eID PIN deactivated")) {
			throw new SamlException(
					SamlException.SamlStatusCode.builder().statusCode(statusCode).minorStatusCode(minorStatusCode).additionalStatusInfo(additionalStatusInfo).build(),
					"the eID-function is not activated");
		}
		if (SAML_AUTHN_FAILED.equals(statusCode) && SAML_ECARD_ERROR.equals(minorStatusCode)
				&& additionalStatusInfo.contains(
						"http://www.bsi.bund.de/ecard/api/1.1/resultminor/sal#notInitialized|9000 - PIN not initialized")) {
			throw new SamlException(
					SamlException.SamlStatusCode.builder().statusCode(statusCode).minorStatusCode(minorStatusCode).additionalStatusInfo(additionalStatusInfo).build(),
					"the initial pin must be changed!");
		}
		if (SAML_AUTHN_FAILED.equals(statusCode) && SAML_ECARD_ERROR.equals(minorStatusCode)
				&& additionalStatusInfo.contains(
						"http://www.bsi.bund.de/ecard/api/1.1/resultminor/sal/mEAC#DocumentValidityVerificationFailed|Card is on the blacklist")) {
			throw new SamlException(
					SamlException.SamlStatusCode.builder().statusCode(statusCode).minorStatusCode(minorStatusCode).additionalStatusInfo(additionalStatusInfo).build(),
					"identity card was blacklisted");
		}
		if (SAML_AUTHN_FAILED.equals(statusCode) && "urn:bos-bremen.de:SAML:minorCode:AUTHORIZATION_FAILED".equals(minorStatusCode)
				&& additionalStatusInfo.contains("ID not found in database")) {
			throw new SamlException(
					SamlException.SamlStatusCode.builder().statusCode(statusCode).minorStatusCode(minorStatusCode).additionalStatusInfo(additionalStatusInfo).build(),
					"this piece of identification was not registered for the service account");
		}
		if (SAML_AUTHN_FAILED.equals(statusCode) && "urn:bos-bremen.de:SAML:minorCode:AUTHORIZATION_FAILED".equals(minorStatusCode)) {
			throw new SamlException(
					SamlException.SamlStatusCode.builder().statusCode(statusCode).minorStatusCode(minorStatusCode).additionalStatusInfo(additionalStatusInfo).build(),
					"login failed: please check your credentials");
		}
		// Every non-success status ends in a SamlException carrying the codes. A failure never
		// returns normally from this method.
		throw new SamlException(
				SamlException.SamlStatusCode.builder().statusCode(statusCode).minorStatusCode(minorStatusCode).additionalStatusInfo(additionalStatusInfo).build(),
				"unidentified SAML error: majorCode:" + statusCode + "\nminorCode: " + minorStatusCode);
	}

	/**
	 * Transforms a XML-String into an accordant pretty-printed XML-String.
	 * @param xml the XML as String
	 * @param indent number of whitespaces used for indenting
	 * @return the transformed String
	 */
	public static String prettyPrintXml(String xml, int indent) {
		// Any parse or transform failure is logged and the input is returned unchanged, so this
		// method never throws.
		try {
			DocumentBuilder db = XmlHelper.getDocumentBuilder();

			InputSource is = new InputSource(new StringReader(xml));
			Document doc = db.parse(is);

			Transformer transformer = XmlHelper.getTransfomer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This sets the spaces per nesting level. With indent 2, a child element starts two
			// spaces deeper than its parent.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));

			StreamResult result = new StreamResult(new StringWriter());
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);

			return result.getWriter().toString();
		}
		catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return xml;
	}

	/**
	 * Checks if the LevelOfAssurance is already a valid result.
	 * This ensures, that the method {@link RequestGeneratorNPA#setLevelOfAssurance(LevelOfAssuranceType)} is not called
	 * with invalid values.
	 * @param levelOfAssuranceType the LoA
	 * @return true if the param is one of LoA_Normal, LoA_Substantiell or LoA_Hoch
	 */
	public static boolean isLevelOfAssuranceBSIType(LevelOfAssuranceType levelOfAssuranceType) {
		// A null level counts as invalid, so setLevelOfAssurance is skipped.
		if (levelOfAssuranceType == null) {
			return false;
		}

		// Only these three constants return true. Any other constant, including ones added later,
		// falls to false.
		switch (levelOfAssuranceType) {
			case HTTP_BSI_BUND_DE_E_ID_LO_A_NORMAL:
			case HTTP_BSI_BUND_DE_E_ID_LO_A_SUBSTANTIELL:
			case HTTP_BSI_BUND_DE_E_ID_LO_A_HOCH:
				return true;

			default:
				return false;
		}
	}

}
