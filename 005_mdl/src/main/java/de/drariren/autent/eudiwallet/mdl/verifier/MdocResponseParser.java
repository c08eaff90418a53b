/*
 * Decodes a base64url CBOR mdoc of doctype eu.europa.ec.eudi.pid.1 into a ParsedMdocResponse and
 * then checks it cryptographically. parseMdoc must run first: it fills the issuer part (COSE_Sign1
 * issuerAuth, its x5chain, the device key from the mobile security object) and the device part
 * (raw namespace bytes, PID data, MAC tag) in two separate try blocks. A failure is logged and
 * leaves that part's fields unset. isMdocValid then needs a complete result, validates the
 * certificate chain and issuer signature, and finally checks the device MAC through MacValidator.
 */
package de.drariren.autent.eudiwallet.mdl.verifier;

import com.authlete.cbor.CBORByteArray;
import com.authlete.cbor.CBORItem;
import com.authlete.cbor.CBORItemList;
import com.authlete.cbor.CBORPair;
import com.authlete.cbor.CBORParser;
import com.authlete.cose.COSEKey;
import com.authlete.cose.COSEMac0;
import com.authlete.cose.COSESign1;
import com.authlete.cose.COSEUnprotectedHeader;
import com.authlete.cose.COSEVerifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdocResponseParser
{

  private static final Logger log = LoggerFactory.getLogger(MdocResponseParser.class);

  public static boolean isMdocValid(ParsedMdocResponse parsedMdocResponse,
                                    ECPrivateKey rpEphPrivateKey,
                                    String clientId,
                                    String responseUri,
                                    String nonce,
                                    String mdocGeneratedNonce,
                                    List<X509Certificate> trustedIssuerCertificates)
  {
    // An incomplete result means at least one parsing section in parseMdoc failed, so the crypto
    // checks are skipped.
    if (!parsedMdocResponse.isComplete())
    {
      return false;
    }
    try
    {
      validateIssuerAuth(parsedMdocResponse.getIssuerAuth(), parsedMdocResponse.getX5chain(), trustedIssuerCertificates);
      validateMac(parsedMdocResponse,
                  rpEphPrivateKey,
                  clientId,
                  responseUri,
                  nonce,
                  mdocGeneratedNonce);
      return true;
    }
    catch (Exception e)
    {
      log.warn("Validation of mdoc document failed", e);
      return false;
    }
  }

  /**
   * Each trusted certificate becomes a trust anchor without name constraints. An empty trusted
   * list makes the PKIXParameters constructor throw InvalidAlgorithmParameterException, which
   * reaches isMdocValid as a failure. The path is validated in list order, leaf first, so the
   * first x5chain entry is the key that must verify the COSE_Sign1.
   */
  @SneakyThrows
  private static void validateIssuerAuth(COSESign1 issuerAuth,
                                         List<X509Certificate> x5chain,
                                         List<X509Certificate> trustedIssuerCertificates)
  {
    // the x5chain must lead up to one of the trusted certificates
    PKIXParameters parameters = new PKIXParameters(trustedIssuerCertificates.stream()
                                                                           .map(trusted -> new TrustAnchor(trusted, null))
                                                                           .collect(Collectors.toSet()));
    // No CRL or OCSP lookup is made, so a revoked issuer certificate still passes.
    parameters.setRevocationEnabled(false);
    CertPathValidator.getInstance("PKIX")
                     .validate(CertificateFactory.getInstance("X.509").generateCertPath(x5chain), parameters);
    PublicKey verificationPublicKey = x5chain.getFirst().getPublicKey();
    COSEVerifier verifier = new COSEVerifier(verificationPublicKey);
    if (!verifier.verify(issuerAuth))
    {
      throw new MdocValidationException("Signature on IssuerAuth could not be verified");
    }
  }

  /**
   * Each input the MAC check needs is set on a fresh MacValidator before isExternalMacValid is
   * asked. The session transcript is built from the same client id, response URI and nonces as the
   * request.
   */
  private static void validateMac(ParsedMdocResponse parsedMdocResponse,
                                  ECPrivateKey rpEphPrivateKey,
                                  String clientId,
                                  String responseUri,
                                  String nonce,
                                  String mdocGeneratedNonce)
  {
    var macValidator = new MacValidator();
    macValidator.setVerifierPrivateKey(rpEphPrivateKey);
    macValidator.setSessionTranscript(clientId, responseUri, nonce, mdocGeneratedNonce);
    macValidator.setExternalMac(parsedMdocResponse.getMac());
    macValidator.setDevicePublicKey(parsedMdocResponse.getDevicePublicKey());
    macValidator.setDeviceNameSpaceBytes(parsedMdocResponse.getNameSpaceBytes());
    if (!macValidator.isExternalMacValid())
    {
      throw new MdocValidationException("MAC value in DeviceSigned could not be verified");
    }
  }

  /**
   * Always returns an object, never null. If decoding or the docType check fails, the object is
   * empty. Because the issuer and device sections have their own try blocks, a failure in one
   * still leaves the other's fields set. The closing debug line is logged even when a section
   * failed.
   */
  public static ParsedMdocResponse parseMdoc(String mdoc)
  {
    var parsedResponse = new ParsedMdocResponse();
    Map<String, Object> document;
    try
    {
      document = parseDocument(mdoc);
    }
    catch (Exception e)
    {
      log.error("Failed to parse mdoc document", e);
      return parsedResponse;
    }
    try
    {
      var issuerAuth = parseIssuerAuthIntoCoseSign1(document.get("issuerSigned"));
      parsedResponse.setIssuerAuth(issuerAuth);
      List<X509Certificate> x5chain = extractX5Chain(issuerAuth.getUnprotectedHeader());
      parsedResponse.setX5chain(x5chain);

      // The COSE payload is a byte string wrapping the CBOR-encoded mobile security object. A
      // non-byte-string payload throws ClassCastException, which the surrounding catch absorbs.
      final var payload = (CBORByteArray)issuerAuth.getPayload();
      final var mobileSecurityObject = (Map<String, Object>)new CBORParser(payload.getValue()).next();

      // Runs before the device key is read, so a wrong docType, version or expired object leaves
      // devicePublicKey unset and the response incomplete.
      validateMobileSecurityObject(mobileSecurityObject);

      ECPublicKey devicePublicKey = extractDeviceKey(mobileSecurityObject);
      parsedResponse.setDevicePublicKey(devicePublicKey);
    }
    catch (Exception e)
    {
      log.error("Failed to parse issuer auth", e);
    }

    try
    {
      var deviceSigned = (Map<String, Object>)document.get("deviceSigned");
      // Kept as the exact received bytes and later handed to MacValidator, separately from the
      // decoded map used for the data.
      var deviceNameSpacesAsBytes = (byte[])deviceSigned.get("nameSpaces");
      parsedResponse.setNameSpaceBytes(deviceNameSpacesAsBytes);

      var deviceNameSpacePairs = (Map<String, Object>)new CBORParser(deviceNameSpacesAsBytes).next();
      if (log.isDebugEnabled())
      {
        String nameSpaceKeys = deviceNameSpacePairs.keySet().stream().collect(Collectors.joining(","));
        log.debug("There is data for the following nameSpace keys: {}", nameSpaceKeys);
      }
      // Only the PID namespace is kept; other namespaces are dropped, and the data is null if that
      // key is absent.
      parsedResponse.setData((Map<String, Object>)deviceNameSpacePairs.get("eu.europa.ec.eudi.pid.1"));

      byte[] macValue = extractMacValue(deviceSigned);
      parsedResponse.setMac(macValue);
    }
    catch (Exception e)
    {
      log.error("Failed to parse device signed", e);
    }
    log.debug("successfully parsed mdoc response");
    return parsedResponse;
  }

  @SneakyThrows
  @SuppressWarnings("unchecked")
  private static Map<String, Object> parseDocument(String mdoc)
  {
    // Uses the URL-safe alphabet; padding is optional, and an illegal character throws
    // IllegalArgumentException, caught in parseMdoc.
    byte[] documentAsBytes = Base64.getUrlDecoder().decode(mdoc);
    final var document = (Map<String, Object>)new CBORParser(documentAsBytes).next();
    // Putting the constant first makes a missing docType fail the comparison instead of throwing
    // NullPointerException.
    if (!"eu.europa.ec.eudi.pid.1".equals(document.get("docType")))
    {
      throw new MdocValidationException("mdoc document is not of doctype eu.europa.ec.eudi.pid.1");
    }
    return document;
  }

  /**
   * Expects issuerSigned to be a map whose issuerAuth entry is the COSE_Sign1 array; anything else
   * throws a cast or build exception.
   */
  @SneakyThrows
  private static COSESign1 parseIssuerAuthIntoCoseSign1(Object issuerSigned)
  {
    @SuppressWarnings("unchecked")
    Map<String, Object> issuerSignedAsMap = (Map<String, Object>)issuerSigned;
    @SuppressWarnings("unchecked")
    var issuerAuthAsList = (List<Object>)issuerSignedAsMap.get("issuerAuth");
    return COSESign1.build(issuerAuthAsList);
  }

  /**
   * Verifies with a key passed in directly, without any certificate-path check.
   */
  @SneakyThrows
  private static boolean isSignatureOnIssuerAuthValid(COSESign1 coseSign1,
                                                      ECPublicKey verificationPublicKey)
  {
    var verifier = new COSEVerifier(verificationPublicKey);
    return verifier.verify(coseSign1);
  }

  /**
   * Reads the sole unprotected-header parameter without checking its label. Any count other than
   * one, including an empty header, yields an empty list.
   */
  @SneakyThrows
  private static List<X509Certificate> extractX5Chain(COSEUnprotectedHeader unprotectedHeader)
  {
    List<CBORPair> headerPairs = (List<CBORPair>)unprotectedHeader.getPairs();
    if (headerPairs.size() != 1)
    {
      log.warn("issuer auth header contains more than one parameter. x5chain can not be extracted");
      return Collections.emptyList();
    }
    CBORItem headerValue = headerPairs.get(0).getValue();
    // A single byte string holds one DER certificate; an array holds several.
    if (headerValue instanceof CBORByteArray x5chainBytes)
    {
      // single certificate in x5chain
      X509Certificate cert = parseCborByteArrayToX509Certificate(x5chainBytes);
      return cert == null ? Collections.emptyList() : List.of(cert);
    }
    else if (headerValue instanceof CBORItemList x5chainItems)
    {
      // multiple certificates in x5chain
      return x5chainItems.getItems()
              .stream()
              .filter(CBORByteArray.class::isInstance)
              .map(byteArray -> parseCborByteArrayToX509Certificate((CBORByteArray)byteArray))
              .toList();
    }
    else
    {
      return Collections.emptyList();
    }
  }

  @SneakyThrows
  private static X509Certificate parseCborByteArrayToX509Certificate(CBORByteArray byteArray)
  {
    InputStream in = new ByteArrayInputStream(byteArray.getValue());
    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
    return (X509Certificate)certFactory.generateCertificate(in);
  }

  /**
   * A missing validUntil passes, and validFrom is not looked at. Instant.parse needs an ISO-8601
   * instant ending in Z, otherwise DateTimeParseException. A missing validityInfo throws
   * NullPointerException; both are caught by the issuer section of parseMdoc.
   */
  @SuppressWarnings("unchecked")
  private static void validateMobileSecurityObject(Map<String, Object> mobileSecurityObject)
  {
    if (!"eu.europa.ec.eudi.pid.1".equals(mobileSecurityObject.get("docType")))
    {
      throw new MdocValidationException("mobile security object is not of doctype eu.europa.ec.eudi.pid.1");
    }
    if (!"1.0".equals(mobileSecurityObject.get("version")))
    {
      throw new MdocValidationException("mobile security object is not of version 1.0");
    }
    // TODO: valueDigests
    Map<String, Object> validityInfo = (Map<String, Object>)mobileSecurityObject.get("validityInfo");
    var validUntil = (String)validityInfo.get("validUntil");
    if (validUntil != null && Instant.now().isAfter(Instant.parse(validUntil)))
    {
      throw new MdocValidationException("validity of issuer auth has expired");
    }
  }

  /**
   * Converts the COSE_Key map into a Java public key. A non-EC key makes the ECPublicKey cast fail
   * with ClassCastException.
   */
  @SneakyThrows
  @SuppressWarnings("unchecked")
  private static ECPublicKey extractDeviceKey(Map<String, Object> mobileSecurityObject)
  {
    Map<String, Object> deviceKeyInfo = (Map<String, Object>)mobileSecurityObject.get("deviceKeyInfo");
    Map<Object, Object> deviceKey = (Map<Object, Object>)deviceKeyInfo.get("deviceKey");
    COSEKey deviceKeyAsCoseKey = COSEKey.build(deviceKey);
    return (ECPublicKey)deviceKeyAsCoseKey.createPublicKey();
  }

  /**
   * Only the tag of the COSE_Mac0 is kept; its headers and payload are discarded. The tag is later
   * compared in validateMac.
   */
  @SneakyThrows
  private static byte[] extractMacValue(Map<String, Object> deviceSigned)
  {
    @SuppressWarnings("unchecked")
    var deviceAuth = (Map<String, Object>)deviceSigned.get("deviceAuth");
    @SuppressWarnings("unchecked")
    var deviceMac = (List<Object>)deviceAuth.get("deviceMac");
    var deviceMacAsCoseMac0 = COSEMac0.build(deviceMac);
    return deviceMacAsCoseMac0.getTag().getValue();
  }
}
