package de.drariren.autent.crypto.utils;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;

import de.drariren.autent.crypto.utils.exceptions.JoseDecryptionException;
import de.drariren.autent.crypto.utils.exceptions.JoseEncryptionException;
import de.drariren.autent.crypto.utils.exceptions.JoseInvalidKeyException;
import de.drariren.autent.crypto.utils.exceptions.JoseSecurityFailureException;
import de.drariren.autent.crypto.utils.exceptions.JoseSignatureException;
import de.drariren.autent.crypto.utils.exceptions.JwtParseException;
import de.drariren.autent.crypto.utils.exceptions.SignatureException;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;

import javax.crypto.SecretKey;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides methods to encrypt data (JWE-compact-serialization) and sign data (JWS-compact-serialization).
 */
public class JOSE
{

  @Getter
  @AllArgsConstructor
  public enum ContentEncryptionAlgorithm
  {
    /**
     * In direct mode each entry needs a key of its own size: 16, 24 or 32 bytes.
     */
    AES_128_GCM(EncryptionMethod.A128GCM),
    AES_192_GCM(EncryptionMethod.A192GCM),
    AES_256_GCM(EncryptionMethod.A256GCM);
    private EncryptionMethod encryptionMethod;
  }

  @Getter
  @AllArgsConstructor
  public enum KeyWrapAlgorithm
  {
    /**
     * This is the only key wrap offered; encryptWithRSA always uses it.
     */
    RSA_OAEP_256(JWEAlgorithm.RSA_OAEP_256);
    private JWEAlgorithm jweAlgorithm;
  }

  @Getter
  @AllArgsConstructor
  public enum SignatureMessageDigestAlgorithm
  {
    /**
     * The names refer to the hash; each maps to the RS algorithm with that digest.
     */
    SHA_256(JWSAlgorithm.RS256),
    SHA_384(JWSAlgorithm.RS384),
    SHA_512(JWSAlgorithm.RS512);
    private JWSAlgorithm jwsAlgorithm;
  }

  private static final Logger log = LoggerFactory.getLogger(JOSE.class);

  // key for data encryption (encryption of plain-text)
  private final Key encryptionKey;

  // key for data decryption (decryption of cipher-text)
  private final Key decryptionKey;

  // key for data signing
  private final Key signingKey;

  // key for signature validation
  private final Key signatureVerificationKey;

  /**
   * Creates a JOSE object with a RSA-key-pair for encryption/decryption and signature creation/signature validation.
   *
   * @param privateKey the private key of the key-pair
   * @param certificate the certificate with the public key of the key-pair
   */
  public JOSE(final PrivateKey privateKey, final X509Certificate certificate)
  {
    // The certificate's public key is used for encryption and signature verification, and the
    // private key for decryption and signing.
    this(certificate.getPublicKey(), privateKey, privateKey, certificate.getPublicKey());
  }

  /**
   * Creates a JOSE object with a RSA-key-pair for encryption/decryption and signature creation/signature validation.
   *
   * @param privateKey the private key of the key-pair
   * @param publicKey the public key of the key-pair
   */
  public JOSE(final PrivateKey privateKey, final PublicKey publicKey)
  {
    this(publicKey, privateKey, privateKey, publicKey);
  }

  /**
   * Creates a JOSE object with a symmetric-key for encryption/decryption and signature creation/signature validation.
   *
   * @param secretKey the symmetric key
   */
  public JOSE(final SecretKey secretKey)
  {
    // One key serves all four roles, so its length must satisfy both determineSymmetricAlgorithm
    // (16, 24 or 32 bytes) and determineHMACAlgorithm (32, 48 or 64 bytes). Only a 32-byte key
    // works for both encryption (A256GCM) and HMAC signing (HS256).
    this(secretKey, secretKey, secretKey, secretKey);
  }

  /**
   * Creates a JOSE object with two symmetric keys. One for encryption/decryption one for signature creation/signature
   * validation
   *
   * @param deAndEncryptionKey key for data de/encryption
   * @param signingAndVerificationKey key for data signature creation and signature validation
   */
  public JOSE(final SecretKey deAndEncryptionKey, final SecretKey signingAndVerificationKey)
  {
    // The two roles take different key lengths, for example a 16-byte AES key and a 64-byte HMAC
    // key.
    this(deAndEncryptionKey, deAndEncryptionKey, signingAndVerificationKey, signingAndVerificationKey);
  }

  /**
   * Creates a JOSE object with separate keys for encryption, decryption, signature creation and signature
   * validation
   *
   * @param encryptionKey key for data encryption
   * @param decryptionKey key for data decryption
   * @param signingKey key for data signing
   * @param signatureVerificationKey key for signature verification
   */
  public JOSE(final Key encryptionKey, final Key decryptionKey, final Key signingKey,
    final Key signatureVerificationKey)
  {
    // Keys are not checked for null here. A missing key only fails when an operation needs it.
    this.encryptionKey = encryptionKey;
    this.decryptionKey = decryptionKey;
    this.signingKey = signingKey;
    this.signatureVerificationKey = signatureVerificationKey;

    // For RSA keys getEncoded returns the DER encoding, so the logged figure is the size of the
    // encoding, not the modulus length.
    logKeyLengths();
  }

  /**
   * Accepts any Key whose encoded form is 16, 24 or 32 bytes; the key type is not checked.
   */
  public static ContentEncryptionAlgorithm determineSymmetricAlgorithm(@NonNull final Key secretKey)
  {
    // The AES variant follows from the raw key length in bytes. For example, 16 bytes (128 bit)
    // gives A128GCM. A 20-byte key throws and reports 160-Bit.
    switch (secretKey.getEncoded().length)
    {
      case 16:
        return ContentEncryptionAlgorithm.AES_128_GCM;
      case 24:
        return ContentEncryptionAlgorithm.AES_192_GCM;
      case 32:
        return ContentEncryptionAlgorithm.AES_256_GCM;
      default:
        throw new JoseInvalidKeyException(
          "key has an invalid length of '" + secretKey.getEncoded().length * 8
            + "'-Bit. Valid key-lengths are [128, 192, 256]");
    }
  }

  /**
   * The secret may be any key with 32, 48 or 64 encoded bytes; it does not need to be an AES key.
   */
  public static JWSAlgorithm determineHMACAlgorithm(@NonNull final Key secretKey)
  {
    // The HMAC variant follows from the key length matching the hash output size. For example, 32
    // bytes gives HS256 and 48 bytes gives HS384.
    switch (secretKey.getEncoded().length)
    {
      case 32:
        return JWSAlgorithm.HS256;
      case 48:
        return JWSAlgorithm.HS384;
      case 64:
        return JWSAlgorithm.HS512;
      default:
        throw new JoseInvalidKeyException(
          "key has an invalid length of '" + secretKey.getEncoded().length * 8
            + "'-Bit. Valid key-lengths are [256, 384, 512]. \nNote that the secret does not need to be an AES-key");
    }
  }

  public static boolean isValidHMacSignatureAlgorithm(final JWSHeader jwsHeader)
  {
    final JWSAlgorithm jwsAlgorithm = jwsHeader.getAlgorithm();
    // A missing alg throws instead of returning false, so a header without alg is rejected before
    // any verification is attempted.
    if (jwsAlgorithm == null)
    {
      throw new JoseSecurityFailureException(
        "It is not allowed to omit the signature algorithm in the autent-id-connect application");
    }
    // Matching is by name, so only these three exact names pass. Anything else, such as none or
    // RS256, gives false.
    switch (jwsAlgorithm.getName())
    {
      case "HS256":
        return true;
      case "HS384":
        return true;
      case "HS512":
        return true;
      default:
        return false;
    }
  }

  public static boolean isValidRsaSignatureAlgorithm(final JWSHeader jwsHeader)
  {
    final JWSAlgorithm jwsAlgorithm = jwsHeader.getAlgorithm();
    if (jwsAlgorithm == null)
    {
      throw new JoseSecurityFailureException(
        "It is not allowed to omit the signature algorithm in the autent-id-connect application");
    }
    // Same rule for the RSA family: only RS256, RS384 and RS512 by name.
    switch (jwsAlgorithm.getName())
    {
      case "RS256":
        return true;
      case "RS384":
        return true;
      case "RS512":
        return true;
      default:
        return false;
    }
  }

  /**
   * Encrypt a String with a symmetric key
   *
   * @param plainData the data to encrypt, either plain text or a signed JWT
   * @return the JWE-token in compact serialization
   * @throws JoseEncryptionException the encryption key is no symmetric key
   * @throws JoseInvalidKeyException encryption failed
   */
  public String encryptWithSymmetrickey(final String plainData)
  {
    if (log.isTraceEnabled())
    {
      log.trace(
        "encrypting plain text data with symmetric key {plainData: '{}', encryptionKeyType: '{}'}",
        plainData, encryptionKey.getClass().getSimpleName());
    }

    if (encryptionKey == null)
    {
      throw new NullPointerException("encryption key must not be null");
    }

    final ContentEncryptionAlgorithm symmetricAlgorithm = determineSymmetricAlgorithm(encryptionKey);

    if (log.isDebugEnabled())
    {
      log.debug("using the {}-algorithm for encryption.", symmetricAlgorithm.getEncryptionMethod().getName());
    }

    SignedJWT signedJWT;
    try
    {
      // The parse attempt only decides whether the input is a signed JWT. A ParseException means
      // it is plain text, so any string that parses as a JWS gets nested with content type JWT.
      signedJWT = SignedJWT.parse(plainData);
    }
    catch (final ParseException e)
    {
      signedJWT = null;
    }

    final JWEHeader jweHeader;
    final Payload payload;

    if (signedJWT == null)
    {
      // plain data
      jweHeader = new JWEHeader(JWEAlgorithm.DIR, symmetricAlgorithm.getEncryptionMethod());
      payload = new Payload(plainData);
    }
    else
    {
      // nested signed JWT
      jweHeader = new JWEHeader.Builder(JWEAlgorithm.DIR, symmetricAlgorithm.getEncryptionMethod()).contentType("JWT")
        .build();
      payload = new Payload(signedJWT);
    }

    final JWEObject jweObject = new JWEObject(jweHeader, payload);
    // determineSymmetricAlgorithm looks only at the encoded length, so the key type has to be
    // checked separately before encrypting.
    if (!SecretKey.class.isInstance(encryptionKey))
    {
      throw new JoseEncryptionException(
        "the encryptionKey is not an instance of SecretKey, it is: " + encryptionKey.getClass());
    }
    try
    {
      jweObject.encrypt(new DirectEncrypter(encryptionKey.getEncoded()));
    }
    catch (final JOSEException e)
    {
      throw new JoseInvalidKeyException(
        "The symmetric key has a length that is not supported by the given algorithm. algorithm: '"
          + symmetricAlgorithm.getEncryptionMethod()
          + "', key-length: "
          + encryptionKey.getEncoded().length * 8, e);
    }

    return jweObject.serialize();
  }

  /**
   * Decrypt a JWE with symmetric key.
   *
   * @param jweToken the JWE-token in compact serialization
   * @return the plain-text
   * @throws JoseInvalidKeyException decryption failed
   */
  public String decryptWithSymmetricKey(final String jweToken)
  {
    if (log.isTraceEnabled())
    {
      log.trace(
        "decrypting JWE-token with symmetric key {JWE-token: '{}', encryptionKeyType: '{}'}",
        jweToken, encryptionKey == null ? null : encryptionKey.getClass().getSimpleName());
    }
    if (decryptionKey == null)
    {
      throw new NullPointerException("decryption key must not be null!");
    }

    // parse the JWE token
    final JWEObject jweObject;
    // Here the algorithm only feeds the log and the error message, because decryption uses the enc
    // named in the token header. A key of unsupported length still fails before the token is
    // parsed.
    final ContentEncryptionAlgorithm symmetricAlgorithm = determineSymmetricAlgorithm(decryptionKey);

    if (log.isDebugEnabled())
    {
      log.debug("using the {}-algorithm for decryption.", symmetricAlgorithm.getEncryptionMethod().getName());
    }

    try
    {
      jweObject = JWEObject.parse(jweToken);
    }
    catch (final ParseException e)
    {
      throw new JwtParseException(e);
    }

    // perform decryption
    if (!SecretKey.class.isInstance(decryptionKey))
    {
      throw new JoseEncryptionException(
        "the decryptionKey is not an instance of SecretKey, it is: " + decryptionKey.getClass());
    }
    try
    {
      jweObject.decrypt(new DirectDecrypter(decryptionKey.getEncoded()));
    }
    catch (final JOSEException e)
    {
      throw new JoseInvalidKeyException(
        "The symmetric key has a length that is not supported by the given algorithm. algorithm: '"
          + symmetricAlgorithm.getEncryptionMethod()
          + "', key-length: "
          + decryptionKey.getEncoded().length * 8, e);
    }

    // For a nested token this is the compact JWS, which this method does not verify.
    return jweObject.getPayload().toString();
  }

  /**
   * Decrypts a RSA JWE-token and validates the RSA signature inside of the token.
   *
   * @param jweToken the JWE-token in compact serialization
   * @return the payload of the JWT-signature as JSON object
   * @throws JoseSignatureException thrown in case the signature could not be validated
   * @throws JoseSecurityFailureException thrown in case the signature algorithm is not allowed in the given operation
   * @throws JoseInvalidKeyException RSA signature cannot be verified for the signature verification key is no public
   *           RSA key.
   */
  public JSONObject decryptAndValidateSignatureWithRSA(final String jweToken)
  {
    // Decryption must come first because the JWS is the payload of the JWE (sign, then encrypt).
    String jwsToken;

    // Decryption
    jwsToken = decryptWithRSA(jweToken);
    // RSA signature verification
    return verifyRsaSignature(jwsToken);
  }

  /**
   * Creates a RSA JWS token and encrypts the JWS token as payload in a JWE token
   *
   * @param claimsSet the data which should be stored in the claimsSet
   * @param rsaSha tje hash-algorithm which should be used for the RSA signature creation
   * @param symmetricAlgorithm the algorithm which should be used for the encryption of the payload
   * @return a JWE token with a JWS as payload
   */
  public String encryptAndSignWithRSA(final JWTClaimsSet claimsSet, final SignatureMessageDigestAlgorithm rsaSha,
    final ContentEncryptionAlgorithm symmetricAlgorithm)
  {

    // Sign first, then encrypt the resulting JWS. decryptAndValidateSignatureWithRSA undoes this
    // in reverse order.
    String jwsToken;
    // sign with RSA signature
    jwsToken = signClaimsSetWithRSA(claimsSet, rsaSha);
    // encrypt with RSA
    return encryptWithRSA(jwsToken, symmetricAlgorithm);
  }

  /**
   * Creates a JWS token with a HMAC signature.
   *
   * @param jwtClaimsSet the data which should be stored in the jwt
   * @return the JWS Token in compact serialization
   * @throws JoseSignatureException signing failed
   * @throws JoseInvalidKeyException the signing key has an invalid length
   */
  public String signClaimsSetWithHMac(final JWTClaimsSet jwtClaimsSet)
  {
    if (log.isTraceEnabled())
    {
      log.trace(
        "signing JWT claimsSet with HMAC {plainData: '{}', encryptionKeyType: '{}'}",
        jwtClaimsSet.toString(), encryptionKey == null ? null : encryptionKey.getClass().getSimpleName());
    }
    // The signing key's length picks the algorithm, so a 64-byte key always signs with HS512.
    final JWSAlgorithm hmacAlgorithm = determineHMACAlgorithm(signingKey);
    if (log.isTraceEnabled())
    {
      log.trace("using the HMAC-algorithm: {}", hmacAlgorithm);
    }

    // JWS Signature with HMAC
    final JWSSigner signer;
    try
    {
      // determineHMACAlgorithm has already accepted only 32, 48 or 64 bytes, so MACSigner's
      // minimum of 256 bits is met. KeyLengthException is not expected here.
      signer = new MACSigner(signingKey.getEncoded());
    }
    catch (final KeyLengthException e)
    {
      throw new JoseInvalidKeyException("the keylength should normally already be checked at this point... please check the code.\n\tkeylength: "
        + signingKey.getEncoded().length * 8 + "-Bit", e);
    }
    return sign(jwtClaimsSet, signer, hmacAlgorithm);
  }

  /**
   * Encrypts a {@link JWTClaimsSet} with RSA.
   *
   * @param claimsSet the payload of the JWE
   * @param symmetricAlgorithm the algorithm which should be used for the payload encryption
   * @return a JWE-token in compact serialization
   * @throws JoseEncryptionException encryption failed
   */
  public String encryptWithRSA(final JWTClaimsSet claimsSet,
    final ContentEncryptionAlgorithm symmetricAlgorithm)
  {
    if (log.isTraceEnabled())
    {
      log.trace("encrypting claimsSet with RSA key {plainData: '{}', encryptionKeyType: '{}'}",
        claimsSet.toString(), encryptionKey.getClass().getSimpleName());
    }
    if (encryptionKey == null)
    {
      throw new NullPointerException("encryption key must not be null!");
    }

    // Key wrapping is always RSA-OAEP-256. The public key wraps a random content key, and the
    // caller chooses only the content encryption.
    final JWEAlgorithm jweAlgorithm = KeyWrapAlgorithm.RSA_OAEP_256.getJweAlgorithm();

    if (log.isDebugEnabled())
    {
      log.debug("using the {}-algorithm for encryption.", jweAlgorithm.getName());
    }

    // jwe compact serialization with Payload=ClaimsSet
    final JWEObject jweObject = new JWEObject(
      new JWEHeader.Builder(jweAlgorithm, symmetricAlgorithm.getEncryptionMethod()).build(),
      new Payload(claimsSet.toJSONObject()));
    if (!RSAPublicKey.class.isInstance(encryptionKey))
    {
      throw new JoseEncryptionException(
        "the encryptionKey is not an instance of RSAPublicKey, it is: " + encryptionKey.getClass());
    }
    try
    {
      jweObject.encrypt(new RSAEncrypter((RSAPublicKey)encryptionKey));
    }
    catch (final JOSEException e)
    {
      throw new JoseEncryptionException(
        "encryption of failed.\n\tRSA-key-wrap-algorithm: " + jweAlgorithm
          + "\n\tcontent-encryption-algorithm: "
          + symmetricAlgorithm.name()
          + "\n\tcontent: "
          + claimsSet.toString(), e);
    }

    return jweObject.serialize();
  }

  /**
   * Create a signed JWT with a given {@link JWSSigner} instance
   *
   * @param jwtClaimsSet the claimsSet to sign
   * @param jwsSigner implementation to sign
   * @param jwsAlgorithm the algorithm which should be used for this operation
   * @return a JWS Token in compact serialization
   * @throws JoseSignatureException for format exception or cryptographical failures during the signature
   */
  private String sign(final JWTClaimsSet jwtClaimsSet, final JWSSigner jwsSigner, final JWSAlgorithm jwsAlgorithm)
  {
    // CREATE SIGNED JWT
    final SignedJWT signedJWT = new SignedJWT(new JWSHeader(jwsAlgorithm), jwtClaimsSet);

    // CREATE JWS SIGNATURE
    try
    {
      signedJWT.sign(jwsSigner);
    }
    catch (final JOSEException e)
    {
      // The reported key length is that of the signingKey field, whatever signer was passed.
      throw new JoseSignatureException(
        "Signature could not be created with given claimSet:\n\tsigning implementation: " + jwsSigner.getClass()
          + "\n\tsignature-key-length: "
          + signingKey.getEncoded().length * 8
          + "\n\tjws algorithm: "
          + jwsAlgorithm
          + "\n\tjwt claims set: "
          + jwtClaimsSet.toString(), e);
    }

    return signedJWT.serialize();
  }

  /**
   * Encrypts a String with RSA.
   *
   * @param payload the payload of the JWE token
   * @param symmetricAlgorithm the algorithm which should be used for the payload encryption
   * @return a JWE-token in compact serialization
   * @throws JoseEncryptionException encryption failed
   */
  public String encryptWithRSA(final String payload, final ContentEncryptionAlgorithm symmetricAlgorithm)
  {
    if (log.isTraceEnabled())
    {
      log.trace("encrypting simple payload with RSA key {plainData: '{}', encryptionKeyType: '{}'}", payload,
        encryptionKey.getClass().getSimpleName());
    }
    if (encryptionKey == null)
    {
      throw new NullPointerException("encryption key must not be null!");
    }

    final JWEAlgorithm jweAlgorithm = KeyWrapAlgorithm.RSA_OAEP_256.getJweAlgorithm();

    if (log.isDebugEnabled())
    {
      log.debug("using the {}-algorithm for encryption.", jweAlgorithm.getName());
    }

    SignedJWT signedJWT;
    try
    {
      // Same nested-JWT detection as in encryptWithSymmetrickey.
      signedJWT = SignedJWT.parse(payload);
    }
    catch (final ParseException e)
    {
      signedJWT = null;
    }

    final JWEObject jweObject;

    if (signedJWT == null)
    {
      jweObject = new JWEObject(
        new JWEHeader.Builder(jweAlgorithm, symmetricAlgorithm.getEncryptionMethod()).build(),
        new Payload(payload));
    }
    else
    {
      // The content type JWT marks the payload as a nested JWS.
      jweObject = new JWEObject(
        new JWEHeader.Builder(jweAlgorithm, symmetricAlgorithm.getEncryptionMethod()).contentType("JWT").build(),
        new Payload(signedJWT));
    }

    if (!RSAPublicKey.class.isInstance(encryptionKey))
    {
      throw new JoseEncryptionException(
        "the encryptionKey is not an instance of RSAPublicKey, it is: " + encryptionKey.getClass());
    }
    try
    {
      jweObject.encrypt(new RSAEncrypter((RSAPublicKey)encryptionKey));
    }
    catch (final JOSEException e)
    {
      throw new JoseEncryptionException(
        "encryption of failed.\n\tRSA-key-wrap-algorithm: " + jweAlgorithm.getName()
          + "\n\tcontent-encryption-algorithm: "
          + symmetricAlgorithm.name()
          + "\n\tcontent: "
          + payload, e);
    }

    return jweObject.serialize();
  }

  /**
   * Verifies a RSA signature
   *
   * @param jwsToken the JWS token to validate
   * @return the payload inside of the signature as JSON object
   * @throws JoseSecurityFailureException the signature algorithm is not allowed
   * @throws JoseInvalidKeyException the key-data is invalid
   * @throws JoseSignatureException the signature could not verified
   */
  public JSONObject verifyRsaSignature(final String jwsToken)
    throws JoseSecurityFailureException, JoseInvalidKeyException, JoseSignatureException
  {
    if (log.isTraceEnabled())
    {
      log.trace(
        "verifying RSA signature of JWS-token {JWS-token: '{}', encryptionKeyType: '{}'}",
        jwsToken, encryptionKey == null ? null : encryptionKey.getClass().getSimpleName());
    }
    JWSObject jwsObject = null;
    try
    {
      jwsObject = JWSObject.parse(jwsToken);
    }
    catch (final ParseException e)
    {
      throw new JwtParseException("could", e);
    }
    // security-layer
    if (!isValidRsaSignatureAlgorithm(jwsObject.getHeader()))
    {
      throw new JoseSecurityFailureException(
        "the given signature algorithm in the header is unknown or incompatible to the chosen operation 'RSA signature verification'!\nalg:\""
          + jwsObject.getHeader().getAlgorithm().getName() + "\"");
    }

    // JWS verify
    if (!RSAPublicKey.class.isInstance(signatureVerificationKey))
    {
      throw new JoseInvalidKeyException(
        "RSA signature cannot be verified for the signature verification key is no public RSA key.\n\t"
          + "key-length of signature verification key: "
          + signatureVerificationKey.getEncoded().length * 8);
    }
    final JWSVerifier verifier = new RSASSAVerifier((RSAPublicKey)signatureVerificationKey);
    verifySignature(verifier, jwsObject);
    // This is reached only after verifySignature returned without throwing.
    return new JSONObject(jwsObject.getPayload().toJSONObject());
  }

  /**
   * Decrypts a RSA-JWE
   *
   * @param jweToken the JWE token to decrypt
   * @return the plain text data as String
   */
  public String decryptWithRSA(final String jweToken)
  {
    if (log.isTraceEnabled())
    {
      log.trace(
        "decrypting JWE-token with RSA key {JWE-token: '{}', encryptionKeyType: '{}'}",
        jweToken, encryptionKey == null ? null : encryptionKey.getClass().getSimpleName());
    }
    // Parse the JWE string and do security-layer
    EncryptedJWT encryptedJWT = null;

    try
    {
      // Parsing happens before the key checks, so a malformed token fails with JwtParseException
      // even when no decryption key is set.
      encryptedJWT = EncryptedJWT.parse(jweToken);
    }
    catch (final ParseException e)
    {
      throw new JwtParseException(e);
    }
    if (decryptionKey == null)
    {
      throw new NullPointerException("decryption key must not be null!");
    }

    // Initialize the RSA decrypter
    if (!RSAPrivateKey.class.isInstance(decryptionKey))
    {
      throw new JoseDecryptionException(
        "the decryptionKey is not an instance of RSAPrivateKey. It is: " + decryptionKey.getClass());
    }
    // The private key unwraps the content key, and the enc in the token header selects the content
    // decryption.
    final RSADecrypter decrypter = new RSADecrypter((RSAPrivateKey)decryptionKey);

    // Decrypt it with the RSA private key
    try
    {
      encryptedJWT.decrypt(decrypter);
    }
    catch (final JOSEException e)
    {
      throw new JoseDecryptionException("the decryption of the jweToken has failed.\n\tjweToken: " + jweToken, e);
    }
    // For a nested token this is a compact JWS that still needs verification;
    // decryptAndValidateSignatureWithRSA does that.
    return encryptedJWT.getPayload().toString();
  }

  /**
   * Signs a {@link JWTClaimsSet} with a RSA signature
   *
   * @param jwtClaimsSet the claimsSet to sign
   * @param rsaSha the algorithm which should be used for the signature-algorithm
   * @return a JWS token in compact serialization
   * @throws JoseSignatureException signing failed
   */
  public String signClaimsSetWithRSA(final JWTClaimsSet jwtClaimsSet, final SignatureMessageDigestAlgorithm rsaSha)
  {
    if (log.isTraceEnabled())
    {
      log.trace(
        "signing JWT claimsSet with RSA {plainData: '{}', signingKeyType: '{}', hash-algorithm: '{}'}",
        jwtClaimsSet.toString(), signingKey == null ? null : signingKey.getClass().getSimpleName(),
        rsaSha.getJwsAlgorithm().getName());
    }
    final JWSAlgorithm shaAlgorithm = rsaSha.getJwsAlgorithm();

    // JWS Signature with RSA
    if (!PrivateKey.class.isInstance(signingKey))
    {
      final int keylength = signingKey == null ? 0 : signingKey.getEncoded().length * 8;
      throw new JoseInvalidKeyException(
        "RSA signature cannot be created for the signing key is no private RSA key.\n\tkey-length of signing key: "
          + keylength);
    }
    final JWSSigner jwsSigner = new RSASSASigner((PrivateKey)signingKey);
    return sign(jwtClaimsSet, jwsSigner, shaAlgorithm);
  }

  /**
   * verifies a HMAC signed JWT
   *
   * @param jwsToken the JWS token to validate
   * @return the payload as JSON object
   * @throws JoseSecurityFailureException the signature algorithm is not allowed
   * @throws JoseSignatureException the signature could not validated
   * @throws JoseInvalidKeyException the signature verification key is no secret key
   */
  public JSONObject verifyHMacSignature(final String jwsToken)
  {
    if (log.isTraceEnabled())
    {
      log.trace(
        "verifying HMAC signature of JWS-token {JWS-token: '{}', encryptionKeyType: '{}'}",
        jwsToken, encryptionKey == null ? null : encryptionKey.getClass().getSimpleName());
    }
    JWSObject jwsObject = null;
    try
    {
      jwsObject = JWSObject.parse(jwsToken);
    }
    catch (final ParseException e)
    {
      throw new JwtParseException(e);
    }
    // security-layer
    if (!isValidHMacSignatureAlgorithm(jwsObject.getHeader()))
    {
      throw new JoseSecurityFailureException(
        "the given signature algorithm in the header is unknown or incompatible to the chosen operation 'HMAC signature verification'!\nalg:\""
          + jwsObject.getHeader().getAlgorithm().getName() + "\"");
    }

    // verify
    if (!SecretKey.class.isInstance(signatureVerificationKey))
    {
      throw new JoseInvalidKeyException(
        "HMAC signature cannot be verified for the signature verification key is no secret key.");
    }
    final JWSVerifier verifier;
    try
    {
      // Unlike signing, the key length is not matched to an algorithm here. The HS variant is the
      // one named in the token header.
      verifier = new MACVerifier(signatureVerificationKey.getEncoded());
    }
    catch (final JOSEException e)
    {
      throw new JoseInvalidKeyException(
        "key has an invalid length of '" + signatureVerificationKey.getEncoded().length * 8
          + "'-Bit. Valid key-lengths are [256, 384, 512]. \nNote that the secret does not need to be an AES-key", e);
    }
    verifySignature(verifier, jwsObject);
    return new JSONObject(jwsObject.getPayload().toJSONObject());
  }

  /**
   * Both a failed check and a JOSEException surface as JoseSignatureException.
   */
  private void verifySignature(final JWSVerifier jwsVerifier, final JWSObject jwsObject) throws JoseSignatureException
  {
    // verification
    try
    {
      // A false result is turned into an exception, so callers never see false, only
      // JoseSignatureException.
      if (!jwsObject.verify(jwsVerifier))
      {
        throw new JoseSignatureException("The signature could not be verified!");
      }
    }
    catch (final JOSEException e)
    {
      throw new JoseSignatureException(
        "For some unexpected reason the signature could not validated.\nJWS-Token: " + jwsObject.serialize(), e);
    }
  }

  /**
   * Returns true only after a successful verification. False comes only from a failed RSA check.
   */
  public boolean verifySignature(final String jwtString)
  {
    JWT jwt;
    try
    {
      jwt = JWTParser.parse(jwtString);
    }
    catch (final ParseException e)
    {
      throw new JoseSignatureException("given string is not a valid JWT! '" + jwtString + "'");
    }
    // check if string is a JWS (I.E. if it has 3 parts)
    if (jwt.getParsedParts().length != 3)
    {
      throw new JoseSignatureException("given string is not a signed JWT (JWS)! '" + jwtString + "'");
    }

    // Only RS256, RS384 and RS512 take the RSA path. There a failed verification
    // (JoseSignatureException) yields false, and any other exception is wrapped in
    // SignatureException.
    for (final SignatureMessageDigestAlgorithm signatureMessageDigestAlgorithm : SignatureMessageDigestAlgorithm.values())
    {
      if (signatureMessageDigestAlgorithm.getJwsAlgorithm().getName().equals(jwt.getHeader().getAlgorithm().getName()))
      {
        try
        {
          verifyRsaSignature(jwtString);
          return true;
        }
        catch (final JoseSignatureException ex)
        {
          return false;
        }
        catch (final Exception e)
        {
          throw new SignatureException("An unexpected error occured", e);
        }
      }
    }
    // Every alg outside the RS family lands here. This path never returns false: it returns true
    // or throws, and an alg that is not HS256, HS384 or HS512 throws JoseSecurityFailureException.
    verifyHMacSignature(jwtString);
    return true;
  }

  private void logKeyLengths()
  {
    if (log.isTraceEnabled())
    {
      log.trace(
        "decryption key length: '{}'-Bit",
        decryptionKey != null ? decryptionKey.getEncoded().length * 8 : null);
      log.trace("signing key length: '{}'-Bit", signingKey != null ? signingKey.getEncoded().length * 8 : null);
      log.trace(
        "encryption key length: '{}'-Bit",
        encryptionKey != null ? encryptionKey.getEncoded().length * 8 : null);
      log.trace(
        "signature verification key length: '{}'-Bit",
        signatureVerificationKey != null ? signatureVerificationKey.getEncoded().length * 8 : null);
    }
  }

  public Key getEncryptionKey()
  {
    return encryptionKey;
  }

  public Key getDecryptionKey()
  {
    return decryptionKey;
  }

  public Key getSigningKey()
  {
    return signingKey;
  }

  public Key getSignatureVerificationKey()
  {
    return signatureVerificationKey;
  }
}
