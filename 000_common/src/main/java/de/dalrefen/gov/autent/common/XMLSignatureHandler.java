package de.dalrefen.gov.autent.common;

import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.common.SAMLObjectContentReference;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.SignableXMLObject;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.ContentReference;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and checks enveloped XML signatures of SAML messages.
 */
public final class XMLSignatureHandler
{

  /** RSA-PSS (RSASSA-PSS with MGF1 and SHA-256) */
  private static final String ALGO_ID_SIGNATURE_RSA_SHA256_MGF1 = "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1";

  private static final Logger log = LoggerFactory.getLogger(XMLSignatureHandler.class);

  static
  {
    addBouncyCastle();
  }

  /**
   * What the signature's KeyInfo carries.
   */
  public enum SigEntryType
  {
    /** no KeyInfo */
    NONE,
    /** the signer's certificate */
    CERTIFICATE
  }

  private XMLSignatureHandler()
  {
  }

  /**
   * RSA-PSS under the names that the XML signature library and the redirect binding use
   * (SHA256withRSAandMGF1) is provided by BouncyCastle.
   */
  static synchronized void addBouncyCastle()
  {
    if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
    {
      Security.addProvider(new BouncyCastleProvider());
    }
  }

  /**
   * Sets an enveloped signature (exclusive canonicalization) on the object. The caller marshalls the
   * object and then computes the signature value with Signer.signObjects.
   *
   * @param signable the object to sign
   * @param key the signature key
   * @param cert the signer's certificate
   * @param sigType whether the certificate goes into the KeyInfo
   * @param digestAlg the digest of the reference, e.g. "SHA-256"
   * @param pss true for RSA-PSS, false for RSA PKCS#1 v1.5
   * @throws CertificateEncodingException if the certificate can not be put into the KeyInfo
   */
  public static void addSignature(SignableXMLObject signable, PrivateKey key, X509Certificate cert,
                                  SigEntryType sigType, String digestAlg, boolean pss)
    throws CertificateEncodingException
  {
    Signature sig = (Signature)XMLObjectProviderRegistrySupport.getBuilderFactory()
                                                               .getBuilder(Signature.DEFAULT_ELEMENT_NAME)
                                                               .buildObject(Signature.DEFAULT_ELEMENT_NAME);
    sig.setSigningCredential(CredentialSupport.getSimpleCredential(cert, key));
    sig.setSignatureAlgorithm(pss ? ALGO_ID_SIGNATURE_RSA_SHA256_MGF1 : SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
    sig.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
    if (sigType == SigEntryType.CERTIFICATE && cert != null)
    {
      KeyInfo keyInfo = (KeyInfo)XMLObjectProviderRegistrySupport.getBuilderFactory()
                                                                 .getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME)
                                                                 .buildObject(KeyInfo.DEFAULT_ELEMENT_NAME);
      KeyInfoSupport.addCertificate(keyInfo, cert);
      sig.setKeyInfo(keyInfo);
    }
    signable.setSignature(sig);
    String digestUri = digestUri(digestAlg);
    for ( ContentReference reference : sig.getContentReferences() )
    {
      if (reference instanceof SAMLObjectContentReference)
      {
        ((SAMLObjectContentReference)reference).setDigestAlgorithm(digestUri);
      }
    }
  }

  private static String digestUri(String digestAlg)
  {
    switch (digestAlg == null ? "SHA-256" : digestAlg.replace("-", "").toUpperCase())
    {
      case "SHA384":
        return SignatureConstants.ALGO_ID_DIGEST_SHA384;
      case "SHA512":
        return SignatureConstants.ALGO_ID_DIGEST_SHA512;
      default:
        return SignatureConstants.ALGO_ID_DIGEST_SHA256;
    }
  }

  /**
   * Checks a signature against the SAML signature profile and then against the trusted certificates;
   * one of them must have made it.
   *
   * @param sig the signature, null if the message is unsigned
   * @param trustAnchors the certificates of the trusted signers
   * @throws ErrorCodeException if the signature is missing, malformed or made by no trusted key
   */
  public static void checkSignature(Signature sig, X509Certificate[] trustAnchors) throws ErrorCodeException
  {
    if (sig == null)
    {
      throw new ErrorCodeException(ErrorCode.SIGNATURE_CHECK_FAILED, "the message is not signed");
    }
    try
    {
      new SAMLSignatureProfileValidator().validate(sig);
    }
    catch (SignatureException e)
    {
      throw new ErrorCodeException(ErrorCode.SIGNATURE_CHECK_FAILED, e);
    }
    for ( X509Certificate anchor : trustAnchors )
    {
      try
      {
        SignatureValidator.validate(sig, new BasicX509Credential(anchor));
        return;
      }
      catch (SignatureException e)
      {
        log.debug("signature not made by {}", anchor.getSubjectX500Principal(), e);
      }
    }
    throw new ErrorCodeException(ErrorCode.SIGNATURE_CHECK_FAILED, "no trusted certificate verifies the signature");
  }
}
