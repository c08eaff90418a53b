/*
 * Verifies a proof-of-possession JWS against the public key in its own "jwk" header, using the
 * Keycloak signature provider registered for its "alg", and keeps the header, parsed token and
 * that key. Callers then pull a second key from a named body claim with extractBodyKey, which
 * caches it. After that, isCrossProofOfPossessionKeyRefEquals can test that cached key against
 * another proof's header key, so the extraction must run first.
 */
package de.drariren.autent.eudiwallet.keycloak.models;

import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.TokenVerifier;
import org.keycloak.TokenVerifier.Predicate;
import org.keycloak.common.VerificationException;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureProvider;
import org.keycloak.crypto.SignatureVerifierContext;
import org.keycloak.jose.jwk.JWK;
import org.keycloak.jose.jws.JWSHeader;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.models.KeycloakSession;
import org.keycloak.representations.JsonWebToken;
import org.keycloak.util.JWKSUtils;
import org.keycloak.util.JsonSerialization;

@Getter
@EqualsAndHashCode
@ToString
@Slf4j
public class ProofOfPossessionDetails {

  private final JwsDetails jwsDetails;

  private final JWK headerKey;

  @Setter private JWK bodyKey;

  @Builder
  public ProofOfPossessionDetails(JwsDetails jwsDetails, JWK headerKey) {
    this.jwsDetails = jwsDetails;
    // Mutates the caller's JWK by clearing kid and use; a null headerKey throws here.
    headerKey.setKeyId(null);
    headerKey.setPublicKeyUse(null);
    this.headerKey = headerKey;
  }

  @SneakyThrows
  public static ProofOfPossessionDetails parseAndVerify(
      KeycloakSession session, String proof, Predicate[] checks) throws VerificationException {

    JWSInput jwsInput = new JWSInput(proof);
    JWSHeader header = jwsInput.getHeader();

    JWK headerKey = header.getKey();
    String algAsString = Optional.ofNullable(header.getAlgorithm()).map(Enum::name).orElse(null);

    // A missing alg throws IllegalStateException, while the rejections below throw
    // VerificationException.
    if (StringUtils.isBlank(algAsString)) {
      throw new IllegalStateException(
          "Missing required parameter 'alg' in JWS header in proof of possession");
    }

    if (headerKey == null) {
      throw new VerificationException("Missing 'jwk' in JWS header in proof of possession");
    }
    KeyWrapper keyWrapper = JWKSUtils.getKeyWrapper(headerKey);
    // The header alg sets the key's algorithm and, next, picks the provider; the signature is
    // checked only against the key the proof itself carries.
    keyWrapper.setAlgorithm(algAsString);

    SignatureProvider signatureProvider =
        session.getProvider(SignatureProvider.class, algAsString);
    if (signatureProvider == null) {
      throw new VerificationException("Unsupported 'alg' in proof of possession: " + algAsString);
    }
    SignatureVerifierContext verifier = signatureProvider.verifier(keyWrapper);

    var tokenVerifier = TokenVerifier.create(proof, JsonWebToken.class);
    Optional.ofNullable(checks).ifPresent(tokenVerifier::withChecks);
    tokenVerifier.verifierContext(verifier);
    // Throws VerificationException when the signature or a supplied check fails; a null checks
    // array adds no checks.
    tokenVerifier.verify();

    return ProofOfPossessionDetails.builder()
        .jwsDetails(new JwsDetails(header, tokenVerifier.getToken()))
        .headerKey(header.getKey())
        .build();
  }

  public JWK extractBodyKey(String key) {
    if (null != bodyKey) {
      return bodyKey;
    }
    // Caches only a non-null result: a null key or a missing claim leaves bodyKey null, so the
    // next call tries again, while after a hit every call returns that key whatever name it gets.
    bodyKey =
        Optional.ofNullable(key)
            .map(e -> (Map<String, Object>) jwsDetails.getToken().getOtherClaims().get(e))
            .map(e -> JsonSerialization.mapper.convertValue(e, JWK.class))
            .orElse(null);
    return bodyKey;
  }

  public boolean isCrossProofOfPossessionKeyRefEquals(
      ProofOfPossessionDetails proofOfPossessionDetails) {
    final JWK bodyKey = getBodyKey();
    final JWK crossPopHeaderKey = proofOfPossessionDetails.getHeaderKey();
    // True only for EC keys whose kty, crv, x and y match, all read from getOtherClaims; a body
    // key lacking crv, x or y throws on the null.
    return bodyKey.getKeyType().equals("EC")
        && bodyKey.getKeyType().equals(crossPopHeaderKey.getKeyType())
        && bodyKey.getOtherClaims().get("crv").equals(crossPopHeaderKey.getOtherClaims().get("crv"))
        && bodyKey.getOtherClaims().get("x").equals(crossPopHeaderKey.getOtherClaims().get("x"))
        && bodyKey.getOtherClaims().get("y").equals(crossPopHeaderKey.getOtherClaims().get("y"));
  }
}
