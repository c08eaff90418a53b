/*
 * Checks and unpacks SD-JWT credentials taken from a wallet's VP token: getSdJwtByVpToken parses
 * the token, isValid checks the credential's HMAC, its key binding JWT and that JWT's nonce and
 * audience, and getDisclosureKeyValueMap turns the disclosures that the signed payload covers into
 * claim strings. The class keeps no state; every method is static and works only on its arguments.
 */
package de.drariren.autent.eudiwallet.relyingparty.helper;

import com.authlete.sd.Disclosure;
import com.authlete.sd.SDJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.shaded.gson.internal.LinkedTreeMap;

import de.drariren.autent.eudiwallet.ecdh.KeyService;

import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SdJwtHandler {
	
	private static final Logger log = LoggerFactory.getLogger(SdJwtHandler.class);
	
	/**
	 * Verifies the SD-JWT (HMAC with a key derived from the ephemeral ECDH keys), its key binding JWT
	 * and the nonce and audience of the key binding JWT.
	 */
	@SneakyThrows
	public static boolean isValid(SDJWT sdJwt, ECPrivateKey rpEphPriv, String expectedNonce, String clientId) {
		JWSObject jwsObject = JWSObject.parse(sdJwt.getCredentialJwt());
		// The first certificate of the credential's x5c header carries the wallet's ephemeral
		// public key; ECDH with the relying party's ephemeral private key gives the shared secret
		// used as the HMAC key.
		X509Certificate ppEphPubCert = KeyService.readX509Certificate(
				jwsObject.getHeader().getX509CertChain().getFirst().decode());
		byte[] sharedSecretKey = KeyService.deriveKeyFrom(rpEphPriv, ppEphPubCert.getPublicKey());

		String javaAlgorithmName = "HmacSHA512";
		SecretKey kHmac = new SecretKeySpec(sharedSecretKey, javaAlgorithmName);

		JWSVerifier sdJwtVerifier = new DefaultJWSVerifierFactory().createJWSVerifier(jwsObject.getHeader(), kHmac);
		boolean isSdJwtValid = jwsObject.verify(sdJwtVerifier);

		// The key binding JWT must be signed by the holder key from the credential's cnf claim, so
		// a key that is not an EC key fails the cast with a ClassCastException.
		JWSObject kbJwt = JWSObject.parse(sdJwt.getBindingJwt());
		JWK jwk = getJwk(jwsObject);
		JWSVerifier kbJwtVerifier = new DefaultJWSVerifierFactory().createJWSVerifier(kbJwt.getHeader(), ((ECKey) jwk).toKeyPair().getPublic());
		boolean isKbJwtValid = kbJwt.verify(kbJwtVerifier);

		Map<String, Object> kbPayloadMap = kbJwt.getPayload().toJSONObject();
		String nonce = (String)kbPayloadMap.get("nonce");
		String aud = (String)kbPayloadMap.get("aud");
		// A missing nonce or aud claim reads as null and yields false rather than an exception.
		boolean isNounceValid = expectedNonce.equals(nonce);
		boolean isAudValid = clientId.equals(aud);

		// All four checks run before being combined, so any one failing makes the result false.
		return isSdJwtValid && isKbJwtValid && isNounceValid && isAudValid;
	}

	/**
	 * Maps each disclosed claim name to the string form of its value. Only disclosures whose
	 * digest is contained in the signed payload (or in an already matched disclosure) are included.
	 */
	@SneakyThrows
	public static Map<String, String> getDisclosureKeyValueMap(SDJWT sdJwt) {
		Map<String, Object> payloadMap = JWSObject.parse(sdJwt.getCredentialJwt()).getPayload().toJSONObject();
		Object sdAlg = payloadMap.get("_sd_alg");
		// Without a string _sd_alg claim, digests are computed with sha-256.
		String hashAlgorithm = sdAlg instanceof String ? (String) sdAlg : "sha-256";
		Set<String> digests = new HashSet<>();
		collectDigests(payloadMap, digests);

		List<Disclosure> disclosures = sdJwt.getDisclosures();
		List<Disclosure> matched = new ArrayList<>();
		// Repeats passes until one adds nothing, because a nested disclosure becomes reachable
		// only after its parent is matched. Example: the payload lists A's digest and A's value
		// lists B's; if B comes before A in the list, the first pass adds only A and the second
		// pass adds B.
		boolean added = true;
		while (added) {
			added = false;
			for (Disclosure disclosure : disclosures) {
				if (!matched.contains(disclosure) && digests.contains(disclosure.digest(hashAlgorithm))) {
					matched.add(disclosure);
					collectDigests(disclosure.getClaimValue(), digests);
					added = true;
				}
			}
		}
		// Collectors.toMap throws IllegalStateException if two matched disclosures share a claim
		// name; a null claim value becomes the string "null".
		return disclosures.stream()
				.filter(matched::contains)
				.collect(Collectors.toMap(Disclosure::getClaimName, disclosure -> String.valueOf(disclosure.getClaimValue())));
	}

	/**
	 * Collects the digests of the "_sd" arrays and "..." array elements contained in the given value.
	 */
	private static void collectDigests(Object value, Set<String> digests) {
		if (value instanceof Map<?, ?> map) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				if ("_sd".equals(entry.getKey()) && entry.getValue() instanceof List<?> list) {
					// Non-string entries of an _sd array are ignored.
					list.stream().filter(String.class::isInstance).map(String.class::cast).forEach(digests::add);
				} else if ("...".equals(entry.getKey()) && entry.getValue() instanceof String digest) {
					digests.add(digest);
				} else {
					// Other entries are searched recursively, so digests at any depth are found;
					// scalar values add nothing.
					collectDigests(entry.getValue(), digests);
				}
			}
		} else if (value instanceof List<?> list) {
			for (Object element : list) {
				collectDigests(element, digests);
			}
		}
	}
	
	/**
	 * Reads the holder key from the "cnf" claim of the SD-JWT payload.
	 */
	@SneakyThrows
	private static JWK getJwk(JWSObject jwsObject) {
		Map<String, Object> payloadMap = jwsObject.getPayload().toJSONObject();
		LinkedTreeMap cnf = (LinkedTreeMap)payloadMap.get("cnf");
		// A payload without cnf makes this throw a NullPointerException.
		return JWK.parse(cnf.get("jwk").toString());
	}

	/**
	 * Parses the first verifiable credential of the URL-encoded VP token as an SD-JWT.
	 */
	@SneakyThrows
	public static SDJWT getSdJwtByVpToken(String urlEncodedVpToken) {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode vpTokenJson = mapper.readTree(URLDecoder.decode(urlEncodedVpToken));
		ArrayNode array = (ArrayNode) vpTokenJson.get("verifiableCredential");
		// Only the first credential is used; a missing verifiableCredential field throws a
		// NullPointerException.
		String verifyableCredential = array.get(0).asText();
		return SDJWT.parse(verifyableCredential);
	}

	
	private SdJwtHandler() {
	    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
