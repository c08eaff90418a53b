package de.drariren.autent.eudiwallet.mdl;

import com.authlete.cbor.CBORByteArray;
import com.authlete.cose.COSEException;
import com.authlete.cose.COSEKey;
import com.authlete.cose.COSEProtectedHeader;
import com.authlete.cose.COSEProtectedHeaderBuilder;
import com.authlete.cose.COSESign1;
import com.authlete.cose.COSESign1Builder;
import com.authlete.cose.COSESigner;
import com.authlete.cose.COSEUnprotectedHeader;
import com.authlete.cose.COSEUnprotectedHeaderBuilder;
import com.authlete.cose.SigStructure;
import com.authlete.cose.SigStructureBuilder;
import com.authlete.cose.constants.COSEAlgorithms;
import com.authlete.mdoc.DeviceKeyInfo;
import com.authlete.mdoc.IssuerNameSpaces;
import com.authlete.mdoc.IssuerSigned;
import com.authlete.mdoc.MobileSecurityObject;
import com.authlete.mdoc.ValidityInfo;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is data class for a mDoc (mobile document). The structure of IssuerSigned is specified in ISO/IEC 18013-5
 * <pre>IssuerSigned =
 * {
 *   "nameSpaces": IssuerNamespaces,
 *   "issuerAuth": IssuerAuth ; Contains the mobile security object
 *                            ; (MSO) for issuer data authentication
 * }
 * IssuerNameSpaces = {
 *   + NameSpace => [ + IssuerSignedItemBytes ]
 * }
 * IssuerNameSpace = tstr
 * IssuerSignedItemBytes = #6.24(bstr .cbor IssuerSignedItem)
 * IssuerSignedItem = {
 *   "digestID" : uint, ; Digest ID for issuer data authentication
 *   "random" : bstr, ; Random value for issuer data authentication
 *   "elementIdentifier" : DataElementIdentifier, ; Data element identifier
 *   "elementValue" : DataElementValue ; Data element value
 * }
 * IssuerAuth = COSE_Sign1 ; The payload is MobileSecurityObjectBytes
 * MobileSecurityObjectBytes = #6.24(bstr .cbor MobileSecurityObject)
 * MobileSecurityObject = {
 *   "version" : tstr, ; Version of the mobile security object.
 *                     ; Set to "1.0" for this version of the standard
 *   "digestAlgorithm" : tstr, ; Message digest algorithm used; shall be "SHA-256" or "SHA-384" or "SHA-512"
 *   "valueDigests" : ValueDigests, ; Digests of all data elements for each name space
 *                                  ; in the Documents returned by the mdoc
 *   "deviceKeyInfo" : DeviceKeyInfo, ; Device key information
 *   "docType" : DocType, ; The docType claimed for the document
 *   "validityInfo" : ValidityInfo, ; Validity information
 *   ? "status" : status
 * }
 * ValidityInfo = {
 *   "signed" : tdate, ; Time stamp of the signing
 *   "validFrom" : tdate, ; Time stamp from which point in time the MSO is valid
 *   "validUntil" : tdate, ; Time stamp from which point in time the MSO is no longer valid
 *   ? "expectedUpdate": tdate ; Time stamp indicates the point in time when the validity of the MSO
 *                             ; is expected to be exhausted.
 * }
 * DeviceKeyInfo = {
 *   "deviceKey" : COSE_Key, ; Device key
 *   ? "keyAuthorizations" : KeyAuthorizations, ; Key usage restrictions
 *   ? "keyInfo" : KeyInfo ; More key information or parameters for the key
 * }
 * ValueDigests = {
 *   + NameSpace => DigestIDs ; Required for verifying all elements in the mdoc
 * }
 * DigestIDs = {
 *   + DigestID => Digest ; Digests of all data elements for the given name space
 * }
 * DocType = tstr ; e.g., "org.iso.18013.5.1.mDL"
 * Digest = bstr ; Digest over #6.24(bstr .cbor IssuerSignedItem)
 * DigestID = uint ; Digest ID for issuer data authentication
 * DataElementIdentifier = tstr ; Data element identifier, e.g., "family_name"
 * DataElementValue = any
 * </pre>
 */
public class MdocIssuerSigned
{

  /**
   * Written unchanged into every MobileSecurityObject built here.
   */
  private static final String MSO_VERSION = "1.0";

  /**
   * The COSE algorithm name is resolved to its numeric id in getIssuerSigned. It must be one that
   * COSESigner can use with the EC issuer key.
   */
  private final String algorithmName;

  private final Map<String, Object> deviceKeyAsJwk;

  private final List<X509Certificate> issuerCertChain;

  private final ECPrivateKey issuerKey;

  /**
   * Current time
   */
  private ZonedDateTime now = ZonedDateTime.now();

  /**
   * Validity length in months
   */
  private long validityInMonths = 12L;

  /**
   * Uses the defaults: signing time is taken when the object is created, and validity is 12
   * months.
   */
  public MdocIssuerSigned(String algorithmName,
                          Map<String, Object> deviceKeyAsJwk,
                          List<X509Certificate> issuerCertChain,
                          ECPrivateKey issuerKey)
  {
    this.algorithmName = algorithmName;
    this.deviceKeyAsJwk = deviceKeyAsJwk;
    this.issuerCertChain = issuerCertChain;
    this.issuerKey = issuerKey;
  }

  /**
   * Allows setting the signing time and the validity length instead of the default values.
   *
   * @param deviceKeyAsJwk wallet device key
   * @param issuerCertChain issuer certificate chain
   * @param issuerKey private issuer-key which is used in signing process
   * @param now current time
   * @param validityInMonths validity length in months
   */
  public MdocIssuerSigned(String algorithmName,
                          Map<String, Object> deviceKeyAsJwk,
                          List<X509Certificate> issuerCertChain,
                          ECPrivateKey issuerKey,
                          ZonedDateTime now,
                          long validityInMonths)
  {
    this.algorithmName = algorithmName;
    this.deviceKeyAsJwk = deviceKeyAsJwk;
    this.issuerCertChain = issuerCertChain;
    this.issuerKey = issuerKey;
    this.now = now;
    this.validityInMonths = validityInMonths;
  }

  public IssuerSigned getIssuerSigned()
  {
    // All three inputs are required, and the check runs before any encoding or signing. The
    // chain's contents are only validated when it is encoded.
    if (deviceKeyAsJwk == null || issuerKey == null || issuerCertChain == null)
    {
      throw new MdocException("Try to generate IssuerSigned from incomplete input. Key or certificate chain is missing.");
    }
    int algorithm = COSEAlgorithms.getValueByName(algorithmName);

    // signPayload builds an identical protected header for the Sig_structure. Both must use the
    // same algorithm value, or the signature will not match the transmitted header.
    COSEProtectedHeader protectedHeader = new COSEProtectedHeaderBuilder().alg(algorithm).build();
    COSEUnprotectedHeader unprotectedHeader;
    try
    {
      // The chain goes into the unprotected x5chain header, so it is not covered by the issuer
      // signature.
      unprotectedHeader = new COSEUnprotectedHeaderBuilder().x5chain(issuerCertChain).build();
    }
    catch (CertificateEncodingException e)
    {
      throw new MdocException("The issuer's certificate chain is invalid.", e);
    }
    // The same payload instance is signed and embedded, so the signed bytes equal the transmitted
    // bytes.
    CBORByteArray payload = getPayload(deviceKeyAsJwk);
    byte[] signature = signPayload(algorithm, issuerKey, payload);
    COSESign1 issuerAuth = new COSESign1Builder().protectedHeader(protectedHeader)
                                                 .unprotectedHeader(unprotectedHeader)
                                                 .payload(payload)
                                                 .signature(signature)
                                                 .build();

    IssuerNameSpaces issuerNameSpaces = new IssuerNameSpaces(new ArrayList<>());
    return new IssuerSigned(issuerNameSpaces, issuerAuth);
  }

  private byte[] signPayload(int algorithm, ECPrivateKey issuerKey, CBORByteArray payload)
  {
    COSEProtectedHeader protectedHeader = new COSEProtectedHeaderBuilder().alg(algorithm).build();

    // The Sig_structure uses the "Signature1" context with the protected header and the MSO bytes.
    // This is the input a verifier reconstructs from the COSE_Sign1.
    SigStructure sigStructure = new SigStructureBuilder().signature1().bodyAttributes(protectedHeader).payload(payload).build();

    // Sign the Sig_structure.
    byte[] signature;
    try
    {
      signature = new COSESigner(issuerKey).sign(sigStructure, algorithm);
    }
    catch (COSEException e)
    {
      throw new MdocException("Signing with the issuer key failed.", e);
    }
    return signature;
  }

  private CBORByteArray getPayload(Map<String, Object> deviceKeyAsJwk)
  {
    COSEKey deviceKey;
    try
    {
      deviceKey = COSEKey.fromJwk(deviceKeyAsJwk);
    }
    catch (COSEException e)
    {
      throw new MdocException("Invalid device key as JWK.", e);
    }
    DeviceKeyInfo deviceKeyInfo = new DeviceKeyInfo(deviceKey, null, null);

    // The docType is the same namespace string that MdocDeviceSigned and MdocHelper use for the
    // device data.
    MobileSecurityObject mso = new MobileSecurityObject(MSO_VERSION, null, null, deviceKeyInfo, "eu.europa.ec.eudi.pid.1",
                                                        createValidityInfo());

    // The byte array keeps both the encoded MSO and the object. The signature is computed over the
    // encoded bytes.
    return new CBORByteArray(mso.encode(), mso);
  }

  /**
   * Protected so subclasses can change validity. signed and validFrom are both now, and validUntil
   * is now plus validityInMonths. plusMonths clamps the day, so day 31 plus one month lands on the
   * last day of a shorter month.
   */
  protected ValidityInfo createValidityInfo()
  {
    return new ValidityInfo(now, now, now.plusMonths(validityInMonths));
  }
}
