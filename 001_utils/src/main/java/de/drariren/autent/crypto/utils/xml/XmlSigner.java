package de.drariren.autent.crypto.utils.xml;

import de.drariren.autent.crypto.utils.CertificateTrust;
import de.drariren.autent.crypto.utils.exceptions.SignatureException;
import de.drariren.autent.key.utils.KeyStoreWrapper;
import de.drariren.autent.xml.utils.XmlHelper;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * class to sign and validate signatures of xml elements.
 * This utility class is capsulating the implementation of xml signatures. so when it comes to change
 * the signature capabilities this is the class where the change has to be implemented.
 *
 */
public final class XmlSigner
{

  /**
   * logger instance to log important notifications or errors emitted by this class
   */
  private static final Logger log = LoggerFactory.getLogger(XmlSigner.class);

  static
  {
    org.apache.xml.security.Init.init();
  }

  /**
   * creates an enveloped signature for the provided XML document. The signature will be added as a sub-element
   * of the root element
   *
   * @param xml the xml document as string
   * @param keystore the keystore containing the signing credentials
   * @param keystoreAlias the alias for the signing credentials in the keystore
   * @return the xml document including the signature
   */
  public static String createEnvelopedSignature(final String xml,
                                                final KeyStoreWrapper keystore,
                                                final String keystoreAlias)
  {
    PrivateKey signingKey = keystore.getPrivateKey(keystoreAlias)
                                    .orElseThrow(() -> new IllegalStateException("no signing key found for alias: "
                                                                                 + keystoreAlias));
    X509Certificate verificationCertificate = keystore.getCertificate(keystoreAlias)
                                                      .orElseThrow(() -> new IllegalStateException("no certificate found for alias: "
                                                                                                   + keystoreAlias));
    return createEnvelopedSignature(xml, signingKey, verificationCertificate);
  }

  /**
   * creates an enveloped signature for the provided XML document. The signature will be added as a sub-element
   * of the root element
   *
   * @param xml the xml document as string
   * @param signingKey the signing key
   * @param verificationCertificate the verification certificate
   * @return the xml document including the signature
   */
  public static String createEnvelopedSignature(final String xml,
                                                final PrivateKey signingKey,
                                                final X509Certificate verificationCertificate)
  {
    log.trace("signing XML");
    XmlHelper xmlHelper = new XmlHelper();
    if (StringUtils.isBlank(xml) || !xmlHelper.isXmlWellFormed(xml))
    {
      throw new IllegalArgumentException("xml is not valid");
    }

    Document document = xmlHelper.toDocument(xml);

    XMLSignature signature;
    try
    {
      signature = new XMLSignature(document, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256_MGF1);
    }
    catch (XMLSecurityException e)
    {
      throw new SignatureException("could not create signature element: " + e.getMessage(), e);
    }
    Element root = document.getDocumentElement();
    root.appendChild(signature.getElement());

    Transforms transforms = new Transforms(document);
    try
    {
      transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
      transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
    }
    catch (TransformationException e)
    {
      throw new SignatureException("transformation could not be applied to xml: " + e.getMessage(), e);
    }

    try
    {
      signature.addKeyInfo(verificationCertificate);
    }
    catch (XMLSecurityException e)
    {
      throw new SignatureException("could not add X509 certificate information to signature: " + e.getMessage(), e);
    }

    try
    {
      signature.addDocument("", transforms, "http://www.w3.org/2001/04/xmlenc#sha256");
      signature.sign(signingKey);
    }
    catch (XMLSignatureException e)
    {
      throw new SignatureException("applying signature to xml failed: " + e.getMessage(), e);
    }

    log.info("Signing completed");
    return xmlHelper.documentToString(document);

  }

  /**
   * verifies a signature of a XML document. This method will check the validity of the signature by using the
   * verification certificate that was added during the creation of the signature, which must be trusted by the JVM
   * (see {@link CertificateTrust})
   *
   * @param xml the xml document with an enveloped signature
   */
  public static void verifyXmlSignature(final String xml)
  {
    XMLSignature signature = getXmlSignatureElement(xml);

    KeyInfo keyInfo = signature.getKeyInfo();
    if (keyInfo == null)
    {
      throw new SignatureException("signature validation failed: no key info element present");
    }
    X509Certificate x509Certificate;
    try
    {
      x509Certificate = keyInfo.getX509Certificate();
      if (x509Certificate == null)
      {
        throw new SignatureException("signature validation failed: no certificate added to signature");
      }
    }
    catch (KeyResolverException e)
    {
      throw new SignatureException("signature validation failed: " + e.getMessage(), e);
    }
    CertificateTrust.checkTrusted(x509Certificate);
    validateXmlSignature(signature, x509Certificate);
  }

  /**
   * verifies a signature of a XML document based on the provided certificate
   *
   * @param xml the xml document with an enveloped signature
   * @param verificationCertificate the certificate that created the signature
   */
  public static void verifyXmlSignature(final String xml,
                                        final X509Certificate verificationCertificate)
  {
    XMLSignature signature = getXmlSignatureElement(xml);
    validateXmlSignature(signature, verificationCertificate);
  }

  /**
   * validates the provided XML signature based on the provided certificate
   *
   * @param signature the signature to be validated
   * @param verificationCertificate the certificate that has a matching signing key
   */
  private static void validateXmlSignature(final XMLSignature signature,
                                           final X509Certificate verificationCertificate)
  {
    try
    {
      if (!signature.checkSignatureValue(verificationCertificate))
      {
        throw new SignatureException("xml signature validation failed: signature was not valid");
      }
    }
    catch (XMLSignatureException e)
    {
      throw new SignatureException("xml signature validation failed: " + e.getMessage(), e);
    }
  }

  /**
   * extracts and parses the xml signature as java pojo elements.
   *
   * @param xml the xml document containing the signature
   * @return the extracted signature
   */
  private static XMLSignature getXmlSignatureElement(final String xml)
  {
    XmlHelper xmlHelper = new XmlHelper();

    if (StringUtils.isBlank(xml) || !xmlHelper.isXmlWellFormed(xml))
    {
      throw new SignatureException("siganture validation failed: document is not a valid xml document");
    }

    Document document = xmlHelper.toDocument(xml);

    // find the signature element
    XPathFactory xPathFactory = XPathFactory.newInstance();
    XPath xPath = xPathFactory.newXPath();
    Element sigElement;
    String xPathExpression = "//*[local-name()='Signature' and namespace-uri()='" + Constants.SignatureSpecNS + "']";
    try
    {
      sigElement = (Element)xPath.evaluate(xPathExpression,
                                           document,
                                           XPathConstants.NODE);
      if (sigElement == null)
      {
        throw new SignatureException("signature validation failed: no signature element found");
      }
    }
    catch (XPathExpressionException e)
    {
      throw new SignatureException("error while evaluating xpath to find signature element: " + e.getMessage(), e);
    }

    // parse the signature object
    XMLSignature signature = null;
    try
    {
      signature = new XMLSignature(sigElement, "");
    }
    catch (XMLSecurityException e)
    {
      throw new SignatureException("problem while parsing xml signature element to java pojo: " + e.getMessage(), e);
    }
    return signature;
  }

  /**
   * cannot be instantiated
   */
  private XmlSigner()
  {
    // cannot be instantiated
  }

}
