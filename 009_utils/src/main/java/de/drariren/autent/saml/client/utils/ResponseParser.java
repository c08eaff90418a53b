package de.drariren.autent.saml.client.utils;

import de.dalrefen.gov.autent.common.ErrorCode;
import de.dalrefen.gov.autent.common.ErrorCodeException;
import de.dalrefen.gov.autent.common.XMLSignatureHandler;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * The Parser parses an Authentication Response into it's parts (like
 * assertions) and converts it into an easily readable java object.
 * The Object can then be used to obtain information from the response.
 */
public class ResponseParser {

    private static final Logger log = LoggerFactory.getLogger(ResponseParser.class);

    private final List<X509Certificate> trustedAnchorList = new LinkedList<>();

    private final List<Credential> decryptionCredentialList = new LinkedList<>();

    private boolean checkResponseSig = true;

    private boolean checkAssertionSig = false;

    private boolean doCheckTime = true;

    private boolean ignoreUndecryptable = false;

    private String decryptionProviderName;

    /**
     * Adds a TrustedCertificate that is checked when the received response
     * is parsed and validated.
     *
     * @param trustAnchor The certificate that is added to the list of
     *                    trusted certificates that are used during
     *                    signature verification
     */
    public void addTrustedAnchorCert(X509Certificate trustAnchor) {
        trustedAnchorList.add(trustAnchor);
    }

    /**
     * Can be used to turn on and off Signature verification on the
     * Complete Response.
     *
     * @return true if response signatures will be validated
     */
    public boolean isCheckResponseSig() {
        return checkResponseSig;
    }

    /**
     * Can be used to turn on and off Signature verification on the
     * Complete Response.
     *
     * @param checkResponseSig new value of flag that indicates if response signatures will be validated
     */
    public void setCheckResponseSig(boolean checkResponseSig) {
        this.checkResponseSig = checkResponseSig;
    }

    /**
     * Can be used to turn on and off Signature verification on all assertions.
     *
     * @return flag that indicates if assertion signatures will be validated
     */
    public boolean isCheckAssertionSig() {
        return checkAssertionSig;
    }

    /**
     * Can be used to turn on and off Signature verification on all assertions.
     *
     * @param checkAssertionSig new value of flag that indicates if assertion signatures will be validated
     */
    public void setCheckAssertionSig(boolean checkAssertionSig) {
        this.checkAssertionSig = checkAssertionSig;
    }

    /**
     * This element adds de-encryption keys so that incoming data can be
     * decrypted automatically. The keys are always combined with the
     * public certificate (that is sent to the provider). So if an
     * on the fly encryption key is to be used, then the binary key and
     * the certificate must be provided.
     *
     * @param key  the private key to de-encrypt the data
     * @param cert the certificate that contains the public key.
     */
    public void addDecryptionKey(PrivateKey key, X509Certificate cert) {
        if (cert == null || key == null) {
            return;
        }
        this.decryptionCredentialList.add(CredentialSupport.getSimpleCredential(cert, key));
    }

    /**
     * This method can be used to disable timing verification in received assertions.
     * Violations of one or more of the timing conditions will no longer cause the
     * received response to be invalid.
     */
    public void disableTimeConditionCheck() {
        this.doCheckTime = false;
    }

    /**
     * This method parses the received response and converts it into an
     * object. If trusted anchor certificates have been added with
     * addTrustedAnchorCert(), they are used to verify the signature of the
     * received response and, if enabled, of the embedded assertions. If no
     * trusted anchor has been defined, the signatures are not verified - and
     * the data is implicitly trusted.
     *
     * @param serializedResponse the response in binary format as retrieved from
     *                           the target system.
     * @return the internal object tree from AUTENTs parser.
     * @throws ErrorCodeException an error exception in case signature
     *                            verification fails
     */
    public ParsedResponse parse(byte[] serializedResponse) throws UnmarshallingException, ErrorCodeException,
            XMLParserException {
        Document doc = XMLObjectProviderRegistrySupport.getParserPool().parse(new ByteArrayInputStream(serializedResponse));
        Unmarshaller um = XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(doc.getDocumentElement());
        Response resp = (Response) um.unmarshall(doc.getDocumentElement());
        if (this.checkResponseSig) {
            checkSignature(resp.getSignature());
        }
        // handle decryption
        if (this.decryptionCredentialList.isEmpty()) {
            if (!resp.getEncryptedAssertions().isEmpty() && !ignoreUndecryptable) {
                throw new ErrorCodeException(ErrorCode.CANNOT_DECRYPT);
            }
        } else {
            List<EncryptedAssertion> decryptedAssertions = new ArrayList<>();
            for (EncryptedAssertion encryptedAssertion : resp.getEncryptedAssertions()) {
                StaticKeyInfoCredentialResolver resolver = new StaticKeyInfoCredentialResolver(decryptionCredentialList);
                Decrypter decr = new Decrypter(null, resolver, new InlineEncryptedKeyResolver());
                decr.setJCAProviderName(decryptionProviderName);
                decr.setRootInNewDocument(true);
                try {
                    resp.getAssertions().add(decr.decrypt(encryptedAssertion));
                    decryptedAssertions.add(encryptedAssertion);
                } catch (DecryptionException e) {
                    if (ignoreUndecryptable) {
                        log.debug("can not decrypt assertion", e);
                    } else {
                        log.error("can not decrypt assertion", e);
                        throw new ErrorCodeException(ErrorCode.CANNOT_DECRYPT, e);
                    }
                }
            }
            resp.getEncryptedAssertions().removeAll(decryptedAssertions);
        }
        for (Assertion assertion : resp.getAssertions()) {
            if (checkAssertionSig) {
                checkSignature(assertion.getSignature());
            }
        }
        return new ParsedResponse(resp, doCheckTime);
    }

    /**
     * Instructs the ResponseParser to ignore assertions that could not be decrypted.
     * If not called, any undecryptable assertion will cause the whole response to be flagged as invalid.
     */
    public void ignoreUndecryptableAssertions() {
        this.ignoreUndecryptable = true;
    }

    private void checkSignature(Signature sig) throws ErrorCodeException {
        if (this.trustedAnchorList.isEmpty()) {
            return;
        }
        XMLSignatureHandler.checkSignature(sig, this.trustedAnchorList.toArray(new X509Certificate[this.trustedAnchorList.size()]));
    }

    public String getDecryptionProviderName() {
        return decryptionProviderName;
    }

    public void setDecryptionProviderName(String decryptionProviderName) {
        this.decryptionProviderName = decryptionProviderName;
    }

}
