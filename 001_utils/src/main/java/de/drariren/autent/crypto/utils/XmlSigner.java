/*
 * Signs an XML string with an enveloped RSA-SHA256 signature and verifies such signatures. Signing
 * takes a key and certificate, either directly or looked up by alias in a KeyStoreWrapper, and
 * parses the string into a DOM. It builds a SignedInfo with one reference covering the whole
 * document, signs it with the Signature element placed under the root element and the certificate
 * carried in KeyInfo, then serializes the result. Verification parses the string, takes the first
 * Signature element in the XML-DSig namespace, detaches it from its parent and validates it. The
 * public key comes from the inner key selector, which reads the embedded certificate and passes it
 * to CertificateTrust first. Both paths report their checked failures as SignatureException.
 */
package de.drariren.autent.crypto.utils;

import de.drariren.autent.crypto.utils.exceptions.SignatureException;
import de.drariren.autent.key.utils.KeyStoreWrapper;
import de.drariren.autent.xml.utils.XmlHelper;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Public utility class providing signature generation and verification of
 * Xml-documents.
 */
public final class XmlSigner
{
    /**
     * Shared by both paths; at trace level it also writes the full signed or verified document.
     */
    private static final Logger log = LoggerFactory.getLogger(XmlSigner.class);

    /**
     * Only static methods exist, so no instance is ever needed.
     */
    private XmlSigner()
    {
    }

    /**
     * Creates an enveloped XML-signature over the whole document.
     *
     * @param xmlString
     *            the input document
     * @param keyStoreWrapper
     *            the configured wrapper for signing and verifcation certificate
     *            configuration
     * @param keyAlias
     *            the alias of the given configuration
     * @return an enveloped signature signed over the whole document
     * @throws SignatureException
     *             if no signature could be produced for the given document and
     *             configuration
     */
    public static String createEnvelopedSignature(final String xmlString, final KeyStoreWrapper keyStoreWrapper,
                                                  final String keyAlias)
    {
        // A missing key or certificate raises IllegalStateException, not SignatureException, so
        // callers that catch only SignatureException will not handle an unknown alias.
        final PrivateKey signingKey = keyStoreWrapper.getPrivateKey(keyAlias)
                                                     .orElseThrow(() -> new IllegalStateException("no signing key found for alias: "
                                                             + keyAlias));
        final X509Certificate verificationCertificate = keyStoreWrapper.getCertificate(keyAlias)
                                                                       .orElseThrow(() -> new IllegalStateException("no certificate found for alias: "
                                                                               + keyAlias));
        // Both entries come from the same alias, so the embedded certificate should belong to the
        // signing key, or verification of the output fails.
        return createEnvelopedSignature(xmlString, signingKey, verificationCertificate);
    }

    /**
     * Creates an enveloped XML-signature over the whole document.
     *
     * @param xmlString
     *            the input document
     * @param signingKey
     *            the private key to be used for signing
     * @param verificationCertificate
     *            the public key and the signing certificate to be used on
     *            verification
     * @return a signature signed over the whole document
     * @throws SignatureException
     *             if no signature could be produced for the given document and
     *             configuration
     */
    public static String createEnvelopedSignature(final String xmlString, final PrivateKey signingKey,
                                                  final X509Certificate verificationCertificate)
    {

        // A fresh helper per call means no helper instance is shared between concurrent calls.
        final XmlHelper xmlHelper = new XmlHelper();
        final Document sourceDoc = xmlHelper.toDocument(xmlString);

        // This check runs before the try block, so this SignatureException is thrown as is and
        // carries no cause.
        if (sourceDoc == null)
        {
            throw new SignatureException("signature cannot be provided if document is null");
        }

        // signature and message digest algorithms
        final String messageDigestAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha256";
        // An RSA signature method means signingKey must be an RSA private key.
        final String signingAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

        try
        {
            log.trace("starting to create enveloped signature...");
            log.trace("messageDigestAlgorithm: {}", messageDigestAlgorithm);
            log.trace("signatureAlgorithm: {}", signingAlgorithm);

            // Selects the DOM mechanism of the XML Digital Signature API, matching the DOM
            // Document being signed.
            final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");

            // URI "" points at the whole document containing the signature. The enveloped
            // transform leaves the Signature element out of the digest, so the digest covers the
            // document as it was before signing.
            final Reference ref = factory.newReference("", factory.newDigestMethod(messageDigestAlgorithm, null),
                                                       Collections.singletonList(factory.newTransform(Transform.ENVELOPED,
                                                                                                      (TransformParameterSpec)null)),
                                                       null, null);

            // Exclusive canonicalization without inclusive prefixes is applied to SignedInfo
            // before its bytes are signed. There is exactly one reference.
            final SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                                                                                                  (C14NMethodParameterSpec)null),

                                                                factory.newSignatureMethod(signingAlgorithm, null),
                                                                Collections.singletonList(ref));

            final KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();

            // The verifier's selector reads only the first KeyInfo entry and expects an X509Data
            // holding the certificate. Changing this structure changes what verifyXmlSignature can
            // find.
            final X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(verificationCertificate));
            final KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));

            // Sign context placing the signature into the document element
            final DOMSignContext domSignContext = new DOMSignContext(signingKey, sourceDoc.getDocumentElement());

            // Create the XMLSignature, but don't sign it yet.
            final XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo);

            // Marshal, generate and sign the XML signature
            signature.sign(domSignContext);

            // sign() changes sourceDoc in place by appending the Signature element as the last
            // child of the root element, so serializing sourceDoc yields the signed document.
            log.debug("signature creation was successful.");

            final String signedDocument = xmlHelper.documentToString(sourceDoc);
            // The whole signed document goes to the trace log.
            log.trace(signedDocument);

            return signedDocument;
        }
        catch (InvalidAlgorithmParameterException | XMLSignatureException | NoSuchAlgorithmException
                | MarshalException e)
        {
            // Checked exceptions from building and signing are wrapped, with the original kept as
            // cause.
            throw new SignatureException("signature could not be provided", e);
        }
    }

    /**
     * Verifies the XML-signature (enveloped in this implementation) of a given
     * document with the certificate it carries, which must be trusted by the JVM
     * (see {@link CertificateTrust}).
     *
     * @param inputDocument
     *            the document to be verified
     * @throws SignatureException
     *             if the document could not be verified
     */
    public static void verifyXmlSignature(final String inputDocument)
    {

        // Null, empty and whitespace-only input are rejected before parsing.
        if (StringUtils.isBlank(inputDocument))
        {
            throw new SignatureException("signature cannot be verified if document is null.");
        }

        final XmlHelper xmlHelper = new XmlHelper();
        final Document sourceDoc = xmlHelper.toDocument(inputDocument);
        // Normalization merges adjacent text nodes and similar structures in the parsed tree
        // before the signature is located.
        sourceDoc.normalizeDocument();
        try
        {
            log.trace("starting verification of signature...");
            // The search matches at any depth but requires the XML-DSig namespace. Only item 0 is
            // used, so with two signatures only the first in document order is checked.
            final NodeList signatureNode = sourceDoc.getElementsByTagNameNS(XMLSignature.XMLNS,
                                                                            "Signature");
            if (signatureNode.getLength() == 0)
            {
                throw new SignatureException("Cannot find Signature element.\n"
                        + " Remember that the successful verification of the signature will remove the signature from the document!");
            }
            // The key is not supplied by the caller: the selector derives it from the certificate
            // inside this Signature element.
            final DOMValidateContext valContext = new DOMValidateContext(new KeyValueKeySelector(),
                                                                         signatureNode.item(0));

            // the signature is removed from the document before validation
            log.trace("remove signature from document.");
            // Removal changes only the parsed DOM, never the caller's string. valContext still
            // refers to this now detached node, which is the node unmarshalled below.
            final Node signatureElement = signatureNode.item(0);
            if (null == signatureElement.getParentNode())
            {
                throw new SignatureException("signature node cannot be removed for it is representing the root node.");
            }
            signatureElement.getParentNode().removeChild(signatureElement);
            log.trace("signature was removed from document.");

            final XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // Unmarshalling reads the SignedInfo, SignatureValue and KeyInfo children of the node
            // held by valContext.
            final XMLSignature signature = fac.unmarshalXMLSignature(valContext);

            // Core validity is true only when the signature value checks out with the selected key
            // and every reference digest matches.
            final boolean coreValidity = signature.validate(valContext);
            if (!coreValidity)
            {
                // For an invalid signature with debug enabled, the per-reference statuses are
                // logged and the exception below is thrown. With debug disabled, control falls to
                // the else branch further down, which throws instead. Either way an invalid
                // signature ends in SignatureException.
                if (log.isDebugEnabled())
                {
                    // These status messages are written at trace level, so they appear only when
                    // trace is also enabled.
                    final boolean sv = signature.getSignatureValue().validate(valContext);
                    log.trace("verifySignature: verified by value! signature validation status={}", sv);

                    // The raw iterator is cast per item to Reference, and index counts references
                    // from 0 in SignedInfo order.
                    final Iterator i = signature.getSignedInfo().getReferences().iterator();
                    int index = 0;
                    for (boolean refValid; i.hasNext(); index++)
                    {
                        refValid = ((Reference)i.next()).validate(valContext);
                        log.trace("verifySignature: Reference ({}) validation status: {}", index, refValid);
                    }
                    throw new SignatureException(
                            "signature verfication has failed. The signature does not match the XML.");
                }
            }

            // The else branch is reached only when validity is false and debug logging is off.
            if (coreValidity)
            {
                log.debug("document signature was verified successfully.");
                if (log.isTraceEnabled())
                {
                    // The logged document no longer contains the Signature element, since it was
                    // removed above.
                    log.trace("{}", xmlHelper.documentToString(sourceDoc));
                }
            }
            else
            {
                log.error("document signature could not be verified.");
                throw new SignatureException("document signature could not be verified");
            }
        }
        catch (XMLSignatureException | MarshalException e)
        {
            // Checked errors from unmarshalling or validating are rethrown as SignatureException,
            // with the original kept as cause.
            throw new SignatureException("document signature could not be verified", e);
        }
    }

    /**
     * Carries the public key chosen by the selector back to the validation, which reads it through
     * getKey.
     */
    private static class SimpleKeySelectorResult implements KeySelectorResult
    {

        private final PublicKey publicKey;

        SimpleKeySelectorResult(final PublicKey publicKey)
        {
            this.publicKey = publicKey;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Key getKey()
        {
            return publicKey;
        }
    }

    /**
     * Picks the validating key from KeyInfo alone; purpose, algorithm method and context are not
     * consulted.
     */
    private static class KeyValueKeySelector extends KeySelector
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public KeySelectorResult select(final KeyInfo keyInfo, final Purpose purpose, final AlgorithmMethod method,
                                        final XMLCryptoContext context) throws KeySelectorException
        {
            // A null KeyInfo means the Signature element carried no KeyInfo, so no certificate is
            // available.
            if (keyInfo == null)
            {
                throw new KeySelectorException("Null KeyInfo object!");
            }

            // Only entry 0 of the raw content list is examined; any later KeyInfo entries are
            // ignored.
            final List list = keyInfo.getContent();

            if (!list.isEmpty())
            {
                final XMLStructure xmlStructure = (XMLStructure)list.get(0);

                // Inside X509Data, the first X509Certificate wins. Other contents, such as subject
                // names or issuer serials, are skipped.
                if (xmlStructure instanceof X509Data)
                {
                    final X509Data x509Data = (X509Data)xmlStructure;

                    for (final Object content : x509Data.getContent())
                    {
                        if (content instanceof X509Certificate)
                        {
                            final X509Certificate cert = (X509Certificate)content;
                            CertificateTrust.checkTrusted(cert);
                            return new SimpleKeySelectorResult(cert.getPublicKey());
                        }
                    }

                    // An X509Data with no certificate returns null instead of throwing.
                    return null;
                }

                // Covers a certificate appearing directly as the first KeyInfo entry.
                if (xmlStructure instanceof X509Certificate)
                {
                    final X509Certificate cert = (X509Certificate)xmlStructure;
                    CertificateTrust.checkTrusted(cert);
                    return new SimpleKeySelectorResult(cert.getPublicKey());
                }

                final X509Certificate cert = (X509Certificate)xmlStructure;
                CertificateTrust.checkTrusted(cert);
                return new SimpleKeySelectorResult(cert.getPublicKey());
            }
            else
            {
                // Empty KeyInfo content means no key can be chosen, so selection fails here.
                throw new KeySelectorException("No KeyValue element found!");
            }
        }
    }
}
