/*
 * Builds a SAML 2.0 AuthnRequest from settings gathered through setters and returns it as
 * serialized XML bytes. Callers configure the issuer, attributes, parameters, subject and signing,
 * then call createSAMLRequest. That method assembles the request and adds optional scoping,
 * subject and Extensions children. It then encrypts extension elements if an encrypter is
 * configured, marshals the request to DOM, signs it and writes it out. The requested-attribute
 * maps, the parameter map and the provider list persist across calls. The request ID and the
 * password are cleared after each request that uses them.
 */
package de.drariren.autent.sdk.saml;

import de.dalrefen.gov.autent.common.AbstractMessageGenerator;
import de.dalrefen.gov.autent.common.AttributeNameNPA;
import de.dalrefen.gov.autent.common.Constants;
import de.dalrefen.gov.autent.common.InteropServiceAccountAssuranceGrade;
import de.dalrefen.gov.autent.common.Utils;
import de.dalrefen.gov.autent.common.XMLSignatureHandler;
import de.dalrefen.gov.autent.common.XmlHelper;
import de.bund.bsi.eid230.IdentityFlavourType;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTime;
import org.opensaml.core.xml.ElementExtensibleXMLObject;
import org.opensaml.core.xml.Namespace;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSBoolean;
import org.opensaml.core.xml.schema.XSBooleanValue;
import org.opensaml.core.xml.schema.impl.XSAnyBuilder;
import org.opensaml.core.xml.schema.impl.XSBooleanBuilder;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Extensions;
import org.opensaml.saml.saml2.core.IDPEntry;
import org.opensaml.saml.saml2.core.IDPList;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml.saml2.core.Scoping;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnRequestMarshaller;
import org.opensaml.saml.saml2.core.impl.ExtensionsBuilder;
import org.opensaml.saml.saml2.core.impl.IDPEntryBuilder;
import org.opensaml.saml.saml2.core.impl.IDPListBuilder;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml.saml2.core.impl.RequestedAuthnContextBuilder;
import org.opensaml.saml.saml2.core.impl.ScopingBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectConfirmationDataBuilder;
import org.opensaml.soap.wstrust.Claims;
import org.opensaml.soap.wstrust.impl.ClaimsBuilder;
import org.opensaml.xmlsec.encryption.EncryptedData;
import org.opensaml.xmlsec.encryption.support.DataEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.EncryptionException;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

/**
 * The Class RequestGenerator.
 */
public class RequestGenerator extends AbstractMessageGenerator {

    /** The provider name. */
    private final String providerName;

    /** The destination. */
    private final String destination;

    /** The subjects password. */
    private char[] subjectsPassword;

    /** The subject name. */
    private String subjectName;

    /** The assertion consumer url. */
    private String assertionConsumerURL;

    /** The request id. */
    private String requestID;

    /** The proxy count. */
    private Integer proxyCount;

    /** The provider ids. */
    private final List<String> providerIds = new ArrayList<>();

    /** The requested attributes. */
    private final Map<String, Boolean> requestedAttributes = new HashMap<>();

    /** The requested attributes safe. */
    private final Set<String> requestedAttributesSafe = new HashSet<>();

    /** The requested assurance grade. */
    private InteropServiceAccountAssuranceGrade requestedAssuranceGrade = null;

    /** The protocol binding. */
    private SamlProtocolBinding protocolBinding = SamlProtocolBinding.REDIRECT_BINDING;

    /** The additional parameters. */
    private final Map<String, Parameter> additionalParameters = new HashMap<>();

    /**
     * When true, the Extensions element and the BSI extension are always created, even with no
     * requested attributes; the BSI extension then holds an empty RequestedAttributes element.
     */
    private final boolean addBsiExtension;
    
    /**
     * Instantiates a new request generator.
     * @param providerName the provider name
     * @param destination the destination
     */
    public RequestGenerator(String providerName, String destination) {
        // Delegates with the BSI extension turned off, so the BSI extension appears only when
        // attributes are requested.
        this(providerName, destination, false);
    }

    /**
     * The provider name is used both as the Issuer value and as the ProviderName attribute of
     * every request this instance builds.
     */
    public RequestGenerator(String providerName, String destination, boolean addBsiExtension) {
        this.providerName = providerName;
        this.destination = destination;
        this.addBsiExtension = addBsiExtension;
    }
    
    /**
     * Sets the assertion consumer url.
     * @param assertionConsumerURL the new assertion consumer url
     */
    public void setAssertionConsumerURL(String assertionConsumerURL) {
        this.assertionConsumerURL = assertionConsumerURL;
    }

    /**
     * Sets the username and password.
     * @param userName the name of the user
     * @param password the password
     */
    public void setUserNameAndPassword(String userName, char[] password) {
        // The password array is kept by reference and is overwritten with '#' by addSubject once a
        // request containing it has been built. The caller's array is therefore altered, and the
        // password is sent in one request only.
        subjectName = userName;
        subjectsPassword = password;
    }

    /**
     * Sets the request id.
     * @param requestID the current request id
     */
    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    /**
     * Adds a requested attribute.
     * @param name the name of the required attribute
     * @param required is this attribute required?
     */
    public void addRequestedAttribute(String name, boolean required) {
        // The flag is later written as the string "true" or "false" in the RequiredAttribute
        // attribute; adding the same name twice keeps only the last flag.
        requestedAttributes.put(name, required);
    }

    /**
     * Adds the requested safe attribute.
     * @param name the name
     */
    public void addRequestedAttributeSafe(String name) {
        // A set, so duplicate names produce a single ClaimType element.
        requestedAttributesSafe.add(name);
    }

    /**
     * Adds the additional parameter.
     * @param name the name
     * @param value the value
     * @param target the target
     */
    public void addAdditionalParameter(String name, String value, String target) {
        // Certain parameter names (requiredAge, communityIDPattern, the eIDAS and transaction
        // keys, LevelOfAssurance, IdentityFlavour) are read by createBSIExtension and excluded
        // from the gov extension. A later call with the same name replaces the earlier parameter.
        Parameter param = new Parameter();
        param.value = value;
        param.target = target;
        additionalParameters.put(name, param);
    }

    /**
     * Reset requested attributes.
     */
    public void resetRequestedAttributes() {
        requestedAttributes.clear();
    }

    /**
     * Reset requested attributes safe.
     */
    public void resetRequestedAttributesSafe() {
        requestedAttributesSafe.clear();
    }

    /**
     * Reset additional parameters.
     */
    public void resetAdditionalParameters() {
        additionalParameters.clear();
    }

    /**
     * Sets the proxy count.
     * @param proxyCount the new proxy count
     */
    public void setProxyCount(Integer proxyCount) {
        // A null value leaves ProxyCount unset; with a null count and no provider IDs, no Scoping
        // element is created.
        this.proxyCount = proxyCount;
    }

    /**
     * Gets the provider ids.
     * @return the provider ids
     */
    public List<String> getProviderIds() {
        // Returns the live internal list, which is the only way to add IDP entries; changes made
        // through it affect every later request.
        return providerIds;
    }

    /**
     * Signing and encryption are driven by state inherited from the parent class. The order below
     * matters: extensions must exist before encryption, and marshalling must precede
     * Signer.signObjects, which works on the marshalled DOM.
     */
    public byte[] createSAMLRequest() throws TransformerException, MarshallingException,
            CertificateEncodingException, SignatureException, EncryptionException {
        
        AuthnRequest request = new AuthnRequestBuilder().buildObject();

        // basic setup
        request.setID(requestID == null ? "_" + Utils.getInstance().generateUniqueID() : requestID);
        // Clearing the ID means the next call generates a fresh "_"-prefixed unique ID unless
        // setRequestID is called again.
        requestID = null; // reset of the requestID
        request.setIssuer(new IssuerBuilder().buildObject());
        request.getIssuer().setValue(providerName);
        // The issue instant is taken from the clock at build time, not when the generator was
        // configured.
        request.setIssueInstant(new DateTime(System.currentTimeMillis()));
        request.setProviderName(providerName);
        request.setAssertionConsumerServiceURL(assertionConsumerURL);
        request.setDestination(destination);
        // The binding is REDIRECT by default but is switched to POST by either setSigner overload.
        request.setProtocolBinding(protocolBinding.getValue());

        // optional: requested assurance grade
        if (requestedAssuranceGrade != null) {
            // The assurance grade URI becomes the single AuthnContextClassRef inside
            // RequestedAuthnContext.
            AuthnContextClassRef ref = new AuthnContextClassRefBuilder().buildObject();
            ref.setAuthnContextClassRef(requestedAssuranceGrade.getUri());
            RequestedAuthnContext con = new RequestedAuthnContextBuilder().buildObject();
            con.getAuthnContextClassRefs().add(ref);
            request.setRequestedAuthnContext(con);
        }
        // optional: proxy count / IDP list
        if (proxyCount != null || !providerIds.isEmpty()) {
            // Scoping is created when either a proxy count or at least one provider ID exists.
            // With provider IDs but no count, setProxyCount receives null and only IDPList is
            // filled.
            Scoping scoping = new ScopingBuilder().buildObject();
            scoping.setProxyCount(proxyCount);
            if (!providerIds.isEmpty()) {
                IDPList idpList = new IDPListBuilder().buildObject();
                // Each provider ID becomes one IDPEntry in list order; duplicates in the list
                // yield duplicate entries.
                for (String providerId : providerIds) {
                    IDPEntry idpEntry = new IDPEntryBuilder().buildObject();
                    idpEntry.setProviderID(providerId);
                    idpList.getIDPEntrys().add(idpEntry);
                }
                scoping.setIDPList(idpList);
            }
            request.setScoping(scoping);
        }
        // optional: username
        if (subjectName != null) {
            // A NameID is added whenever a user name was set. The user name is not cleared
            // afterwards, so later requests still carry it, while the password is consumed once.
            addSubject(request);
        }

        // add extensions - the extension placeholder
        Extensions extensions = addExtensions(request);

        // Each of the three add methods returns null when its content is not needed. These
        // returned objects are what encryptionExtensions later swaps for encrypted forms.
        XMLObject requestedAttribsXML = addBsiExtensions(extensions);
        XMLObject govExtensions = addGovExtensions(extensions);
        XMLObject safeExtensions = addSafeExtensions(extensions);
        
        // add signature, if configured
        List<Signature> sigs = new ArrayList<>();
        // Only a configured signing key triggers a Signature; the signature object is prepared
        // here but computed after marshalling.
        if (sigKey != null) {
            XMLSignatureHandler.addSignature(request, sigKey, sigCert, sigType, sigDigestAlg, usePSS);
            sigs.add(request.getSignature());
        }

        final AuthnRequestMarshaller arm = new AuthnRequestMarshaller();

        // Must run before the final marshall so that the encrypted replacements, not the plaintext
        // elements, end up in the DOM that gets signed.
        encryptionExtensions(arm, request, extensions, requestedAttribsXML, govExtensions, safeExtensions);
        // finish by doing signature
        Element all = arm.marshall(request);
        // Signing after marshalling lets the signature cover the final DOM, including any
        // encrypted extension elements.
        Signer.signObjects(sigs);
        Transformer trans = XmlHelper.getTransfomer();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        // The transformer comes from XmlHelper, so output settings such as indentation depend on
        // that helper.
        trans.transform(new DOMSource(all), new StreamResult(bout));
        return bout.toByteArray();
    }

    /**
     * Encryption extensions.
     * @param arm the arm
     * @param request the request
     * @param extensions the extensions
     * @param requestedAttribsXML the requested attribs XML
     * @param bosExtensions the gov extensions
     * @param safeExtensions the safe extensions
     * @throws EncryptionException the encryption exception
     * @throws MarshallingException the marshalling exception
     */
    private void encryptionExtensions(AuthnRequestMarshaller arm, AuthnRequest request,
            Extensions extensions, XMLObject requestedAttribsXML, XMLObject bosExtensions,
            XMLObject safeExtensions) throws EncryptionException, MarshallingException {
        // optional: encrypted requested attributes
        if (encrypter != null) {
            // The BSI extension is handled apart from the other two because its encrypted form is
            // wrapped in an extra element rather than placed directly in Extensions.
            if (extensions != null) {
                if (requestedAttribsXML != null) {
                    // marshal the request before encrypting the element
                    arm.marshall(request);
                    // A fresh DataEncryptionParameters is built from the inherited encParams for
                    // each element encrypted.
                    DataEncryptionParameters dataEncryptionParameters = new DataEncryptionParameters(encParams);
                    EncryptedData encrypted = encrypter.encryptElement(requestedAttribsXML, dataEncryptionParameters, kek);
                    // The plaintext element is removed before the wrapper is appended, so
                    // afterwards only the encrypted form remains inside Extensions.
                    extensions.getUnknownXMLObjects().remove(requestedAttribsXML);
    
                    // The wrapper takes the BSI extension's local name prefixed with "Encrypted",
                    // in the same namespace and prefix. createChildElement already appends it to
                    // Extensions, so the encrypted data only needs adding to the wrapper.
                    XSAny wrapper = createChildElement(
                            extensions,
                            Constants.BSI_EXTENSION_NAME.getNamespaceURI(),
                            "Encrypted"+Constants.BSI_EXTENSION_NAME.getLocalPart(),
                            Constants.BSI_EXTENSION_NAME.getPrefix());
                    wrapper.getUnknownXMLObjects().add(encrypted);
                }
            }
            // Encrypted elements are appended at the end of the list. With all three present,
            // [BSI, gov, safe] becomes [EncryptedBSI wrapper, encrypted gov, encrypted safe] after
            // these two calls.
            encryptExtensionsElement(arm, request, extensions, bosExtensions);
            encryptExtensionsElement(arm, request, extensions, safeExtensions);
        }
    }

    /**
     * Encrypts one extension element in place, or does nothing if the Extensions element, the
     * object or the encrypter is absent.
     */
    private void encryptExtensionsElement(AuthnRequestMarshaller arm, AuthnRequest request,
            Extensions extensions, XMLObject xmlObject) throws EncryptionException, MarshallingException {
        // A null xmlObject occurs when addGovExtensions or addSafeExtensions had nothing to add.
        if (extensions != null && xmlObject != null) {
            // optional: encrypted extension element
            if (encrypter != null) {
                // marshal the request before encrypting the element
                arm.marshall(request);
                DataEncryptionParameters dataEncryptionParameters = new DataEncryptionParameters(encParams);
                // The element is encrypted against the inherited key-encryption parameters kek,
                // producing an EncryptedData placed directly in Extensions without a wrapper.
                EncryptedData encrypted = encrypter.encryptElement(xmlObject, dataEncryptionParameters, kek);
                extensions.getUnknownXMLObjects().remove(xmlObject);
                // Removing and then re-adding moves the element to the end of the Extensions
                // children.
                extensions.getUnknownXMLObjects().add(encrypted);
            }
        }

    }
    
    /**
     * Adds the subject.
     * @param request the request
     */
    private void addSubject(AuthnRequest request) {
        // The NameID carries the user name as given, with no format attribute set.
        Subject sub = new SubjectBuilder().buildObject();
        NameID nameID = new NameIDBuilder().buildObject();
        nameID.setValue(subjectName);
        sub.setNameID(nameID);
        request.setSubject(sub);
        // The SubjectConfirmation is only added when a password is pending; without one, the
        // Subject holds just the NameID.
        if (subjectsPassword != null) {
            SubjectConfirmation conf = new SubjectConfirmationBuilder().buildObject();
            conf.setMethod("http://vendor.example/password");
            SubjectConfirmationData data = new SubjectConfirmationDataBuilder().buildObject();
            // The password element is built with an unqualified QName, so it has no namespace.
            XSAny any = new XSAnyBuilder().buildObject(new QName("password"));
            any.setTextContent(new String(subjectsPassword));
            data.getUnknownXMLObjects().add(any);
            conf.setSubjectConfirmationData(data);
            sub.getSubjectConfirmations().add(conf);
            // Overwriting the array and dropping the reference means the next request built
            // without a new setUserNameAndPassword call carries no password confirmation.
            Arrays.fill(subjectsPassword, '#'); // reset password...
            subjectsPassword = null; // ... and forget about it.
        }
    }

    /**
     * Adds the extensions.
     * @param request the request
     * @return the extensions
     */
    private Extensions addExtensions(AuthnRequest request) {
        Extensions extensions = null;
        // The Extensions element is created if any of its three children might be needed. Gov and
        // safe content can still come out empty, for example when every parameter is a BSI-only
        // key.
        if (addBsiExtension || !requestedAttributes.isEmpty() || !additionalParameters.isEmpty() || 
                !requestedAttributesSafe.isEmpty()) {
            // Explicit SAML protocol namespace and "saml2p" prefix, so the element serializes as
            // saml2p:Extensions.
            extensions = new ExtensionsBuilder().buildObject(
                    org.opensaml.saml.common.xml.SAMLConstants.SAML20P_NS, "Extensions", "saml2p");
            request.setExtensions(extensions);
        }
        return extensions;
    }
    
    /**
     * Adds the BSI extension, if needed.
     * 
     * @return the extension XML
     */
    private XMLObject addBsiExtensions(Extensions extensions) {
        XSAny any = null;
        // Mirrors the first part of the addExtensions condition: either the constructor flag or at
        // least one requested attribute.
        if (extensions != null && (addBsiExtension || !requestedAttributes.isEmpty())) {
            any = createBSIExtension();
            extensions.getUnknownXMLObjects().add(any);
        }
        return any;
    }

    /**
     * Adds the gov extensions.
     * 
     * @return the gov extensions
     */
    private XMLObject addGovExtensions(Extensions extensions) {
        XSAny any = null;
        // createGovExtension may still return null when all parameters are among the BSI-only
        // names it skips.
        if (extensions != null && !additionalParameters.isEmpty()) {
            any = createGovExtension();
            extensions.getUnknownXMLObjects().add(any);
        }
        return any;
    }

    /**
     * Adds the safe extensions.
     * @param extensions the extensions
     * 
     * @return the xML object
     */
    private XMLObject addSafeExtensions(Extensions extensions) {
        Claims claims = null;
        // Only reached with a non-empty set, so createSafeExtension's null return does not occur
        // through this path.
        if (extensions != null && !requestedAttributesSafe.isEmpty()) {
            claims = createSafeExtension();
            extensions.getUnknownXMLObjects().add(claims);
        }
        return claims;
    }
    
    /**
     * Creates the bsi extension.
     *
     * @return the xS any
     */
    private XSAny createBSIExtension() {
        final String bsiNamespace = Constants.BSI_EXTENSION_NAME.getNamespaceURI();
        final String bsiPrefix = Constants.BSI_EXTENSION_NAME.getPrefix();
            
        XSAny result = new XSAnyBuilder().buildObject(bsiNamespace, Constants.BSI_EXTENSION_NAME.getLocalPart(), bsiPrefix);
        // The Version attribute is unqualified and fixed at "2".
        result.getUnknownAttributes().put(new QName("Version"), "2");
        // Declaring the saml2, xsi and BSI prefixes on this element keeps them in scope for the
        // nested Attribute and typed AttributeValue children when serialized.
        result.getNamespaceManager().registerNamespaceDeclaration(new Namespace(
                org.opensaml.saml.common.xml.SAMLConstants.SAML20_NS, "saml2"));
        result.getNamespaceManager().registerNamespaceDeclaration(new Namespace("http://www.w3.org/2001/XMLSchema-instance",
                "xsi"));
        result.getNamespaceManager().registerNamespaceDeclaration(new Namespace(bsiNamespace, bsiPrefix));
        
        // All requested attributes are appended to this RequestedAttributes child, not to the
        // extension root.
        XSAny requestedAttributesXML = createChildElement(result, bsiNamespace, "RequestedAttributes", bsiPrefix);

        // Every Attribute gets this BSI-qualified RequiredAttribute attribute carrying its
        // required flag.
        QName reqAttribute = new QName(bsiNamespace, "RequiredAttribute", bsiPrefix);
        // we are not using the key set because of the need for the isRequired flag here
        for (Map.Entry<String, Boolean> entry : requestedAttributes.entrySet()) {
            Attribute attrib = new AttributeBuilder().buildObject();
            String key = entry.getKey();
            // The CommunityIdVerification name is rewritten to PlaceVerification before use. A
            // CommunityIdVerification request therefore goes out under the PlaceVerification name
            // and enters the PlaceVerification branch below.
            if (AttributeNameNPA.CommunityIdVerification.toString().equals(key)) {
                key = AttributeNameNPA.PlaceVerification.toString();
            }
            // RestrictedId is emitted with the RestrictedID spelling; no value element is added
            // for it.
            if (AttributeNameNPA.RestrictedId.toString().equals(key)) {
                key = AttributeNameNPA.RestrictedID.toString();
            }
            // HashMap iteration order is unspecified, so the order of Attribute elements may
            // differ between requests with the same content.
            attrib.setName(key);
            attrib.getUnknownAttributes().put(reqAttribute, entry.getValue().toString());
            // If the communityIDPattern parameter was never added, the PlaceVerification attribute
            // goes out with no value.
            if (AttributeNameNPA.PlaceVerification.toString().equals(key)) {
                Parameter pattern = additionalParameters.get("communityIDPattern");
                if (pattern != null) {
                    XSAny placeVerification = new XSAnyBuilder().buildObject(bsiNamespace, "CommunityID", bsiPrefix);
                    placeVerification.setTextContent(pattern.value);
                    XSAny attributeValue = new XSAnyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
                            new QName(bsiNamespace, "PlaceVerificationRequestType", bsiPrefix));
                    attributeValue.getUnknownXMLObjects().add(placeVerification);
                    attrib.getAttributeValues().add(attributeValue);
                }
            } else if (AttributeNameNPA.AgeVerification.toString().equals(key)) {
                // Without a requiredAge parameter the AgeVerification attribute carries no value.
                // For example, a parameter value "18" yields an Age element with text 18 inside an
                // AgeVerificationRequestType value.
                Parameter requiredAge = additionalParameters.get("requiredAge");
                if (requiredAge != null) {
                    XSAny ageVerification = new XSAnyBuilder().buildObject(bsiNamespace, "Age", bsiPrefix);
                    ageVerification.setTextContent(requiredAge.value);
                    XSAny attributeValue = new XSAnyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
                            new QName(bsiNamespace, "AgeVerificationRequestType", bsiPrefix));
                    attributeValue.getUnknownXMLObjects().add(ageVerification);
                    attrib.getAttributeValues().add(attributeValue);
                }
            } else if (AttributeNameNPA.EidasExtension.toString().equals(key)) {
                // An EidasExtensionType value is always added for this attribute, even when
                // neither eIDAS parameter is set, leaving it empty.
                XSAny eidas = new XSAnyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
                        new QName(bsiNamespace, "EidasExtensionType", bsiPrefix));
                Parameter assurance = additionalParameters.get("eidasLevelOfAssurance");
                if (assurance != null) {
                    final XSAny child = createChildElement(eidas, bsiNamespace, "LevelOfAssurance", bsiPrefix);
                    child.setTextContent(assurance.value);
                }
                Parameter memberState = additionalParameters.get("eidasSendingMemberState");
                if (memberState != null) {
                    final XSAny child = createChildElement(eidas, bsiNamespace, "SendingMemberState", bsiPrefix);
                    child.setTextContent(memberState.value);
                }
                attrib.getAttributeValues().add(eidas);
            } else if (AttributeNameNPA.UseEidas.toString().equals(key)) {
                // The XSBoolean builder comes from the global OpenSAML builder registry, which
                // must already be initialized.
                final XSBooleanBuilder booleanBuilder = //
                        (XSBooleanBuilder) XMLObjectProviderRegistrySupport.getBuilderFactory()
                        .<XSBoolean>getBuilder(XSBoolean.TYPE_NAME);
                final XSBoolean bool = booleanBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSBoolean.TYPE_NAME);
                // "1" parses to true, so UseEidas is always sent with a true value regardless of
                // its required flag.
                bool.setValue(XSBooleanValue.valueOf("1"));
                attrib.getAttributeValues().add(bool);
            } else if (AttributeNameNPA.TransactionAttestation.toString().equals(key)) {
                // Like the eIDAS case, the TransactionAttestationRequestType value is always
                // added, and each child appears only when its parameter exists.
                XSAny attributeValue = new XSAnyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
                        new QName(bsiNamespace, "TransactionAttestationRequestType", bsiPrefix));
                Parameter uri = additionalParameters.get("TransactionAttestationFormat");
                if (uri != null) {
                    final XSAny child = createChildElement(attributeValue, bsiNamespace, "TransactionAttestationFormat", bsiPrefix);
                    child.setTextContent(uri.value);
                }
                Parameter context = additionalParameters.get("TransactionContext");
                if (context != null) {
                    final XSAny child = createChildElement(attributeValue, bsiNamespace, "TransactionContext", bsiPrefix);
                    child.setTextContent(context.value);
                }
                attrib.getAttributeValues().add(attributeValue);

            } else if (AttributeNameNPA.LevelOfAssurance.toString().equals(key)) {
                final XSAny any =
                        new XSAnyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
                                new QName(bsiNamespace, "LevelOfAssuranceType", bsiPrefix));
                // The lookup key is the enum's name(), while the attribute is matched above by
                // toString(); the parameter must be stored under the name() form.
                any.setTextContent(additionalParameters.get(AttributeNameNPA.LevelOfAssurance.name()).value);
                attrib.getAttributeValues().add(any);
            } else if (AttributeNameNPA.IdentityFlavour.toString().equals(key)) {
                // The value is always the natural-person flavour; no parameter influences it.
                final XSAny any = new XSAnyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
                        new QName(bsiNamespace, "IdentityFlavourType", bsiPrefix));
                any.setTextContent(IdentityFlavourType.NATURAL_PERSON.value());
                attrib.getAttributeValues().add(any);
            }
            // Attributes whose names match no branch are still added, with the required flag but
            // no value.
            requestedAttributesXML.getUnknownXMLObjects().add(attrib);
        }

        return result;
    }

    /**
     * Creates the gov extension.
     *
     * @return the xS any
     */
    private XSAny createGovExtension() {
        final String namespace = Constants.BOS_EXTENSION_NAME.getNamespaceURI();
        XSAny parametersXML = new XSAnyBuilder().buildObject(
                new QName(namespace, Constants.BOS_EXTENSION_NAME.getLocalPart()));

        // HashMap order again means the Parameter elements may appear in any order.
        for (Map.Entry<String, Parameter> entry : additionalParameters.entrySet()) {
            // These keys are excluded because createBSIExtension reads them. They are dropped even
            // when their matching attribute was not requested; for example, requiredAge without
            // AgeVerification appears nowhere in the request.
            if (!"requiredAge".equals(entry.getKey()) && !"communityIDPattern".equals(entry.getKey()) && 
            		!"eidasLevelOfAssurance".equals(entry.getKey()) && !"eidasSendingMemberState".equals(entry.getKey()) &&
                    !"TransactionAttestationFormat".equals(entry.getKey()) &&
                    !"TransactionContext".equals(entry.getKey()) &&
            		!AttributeNameNPA.LevelOfAssurance.name().equals(entry.getKey()) &&
                    !AttributeNameNPA.IdentityFlavour.name().equals(entry.getKey())) {
                // Each remaining parameter becomes a Parameter element with unqualified name and
                // value attributes.
                XSAny paramXML = createChildElement(parametersXML, namespace, "Parameter", Constants.BOS_EXTENSION_NAME.getPrefix());
                paramXML.getUnknownAttributes().put(new QName("name"), entry.getKey());
                paramXML.getUnknownAttributes().put(new QName("value"), entry.getValue().value);
                // The target attribute is written only when non-null, so parameters added with a
                // null target carry just name and value.
                String target = entry.getValue().target;
                if (target != null) {
                    paramXML.getUnknownAttributes().put(new QName("target"), target);
                }
            }
        }

        // Returning null when no Parameter was added signals the caller to add nothing and skip
        // encryption for this element.
        if (parametersXML.hasChildren()) {
            return parametersXML;
        }
        return null;
    }

    /**
     * 
     * <saml2p:Extensions>
                <wst:Claims Dialect="http://schemas.xmlsoap.org/ws/2005/05/identity">
                    <wst:ClaimType sct:Uri="http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname"/>
                    <wst:ClaimType sct:Uri="http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname"/>
                    <wst:ClaimType sct:Uri="http://claims.example/claims/foo"/>
                </wst:Claims>
            </saml2p:Extensions>
     * @return the claims, or null if no claim was added
     */
    private Claims createSafeExtension() {
        // The Claims element uses the WS-Trust builder's default name; the ClaimType children are
        // added with the WS-Trust namespace and "wst" prefix.
        Claims claims = new ClaimsBuilder().buildObject();
        for (String entry : requestedAttributesSafe) {
            // The dialect is set inside the loop, so an empty set leaves it unset; setting it on
            // every pass has the same effect as setting it once.
            claims.setDialect("http://schemas.xmlsoap.org/ws/2005/05/identity");
            XSAny paramXML = createChildElement(claims, "http://docs.oasis-open.org/ws-sx/ws-trust/200512", "ClaimType", "wst");
            // Each requested name becomes the sct:Uri attribute value of its own ClaimType
            // element.
            paramXML.getUnknownAttributes().put(new QName("urn:de:egov:names:safe:1.0:claimtype", "Uri", "sct"), entry);
        }
        // hasChildren is false only for an empty set, in which case null is returned.
        if (claims.hasChildren()) {
            return claims;
        }
        return null;
    }

    /**
     * Creates the child element.
     *
     * @param parent the parent
     * @param namespace the namespace
     * @param localName the local name
     * @param prefix the prefix
     * @return the xS any
     */
    private XSAny createChildElement(ElementExtensibleXMLObject parent,
            String namespace, String localName, String prefix) {
        // Appends the new element to the parent before returning it, so callers only fill in
        // content or attributes.
        XSAny result = new XSAnyBuilder().buildObject(namespace,localName, prefix);
        parent.getUnknownXMLObjects().add(result);
        return result;
    }

    /**
     * Sets the requested assurance grade.
     * @param requestedAssuranceGrade the new requested assurance grade
     */
    public void setRequestedAssuranceGrade(
            InteropServiceAccountAssuranceGrade requestedAssuranceGrade) {
        this.requestedAssuranceGrade = requestedAssuranceGrade;
    }

    public void setSigner(
            boolean includeCert, PrivateKey key, X509Certificate cert, String digestAlg) {
        // This overload always passes true for the PSS flag.
        super.setSigner(includeCert, key, cert, digestAlg, true);
        protocolBinding = SamlProtocolBinding.POST_BINDING;
    }

    @Override
    public void setSigner(boolean includeCert,
            PrivateKey key, X509Certificate cert, String digestAlg, boolean pss) {
        super.setSigner(includeCert, key, cert, digestAlg, pss);
        // Configuring a signer forces POST binding and overrides any earlier setProtocolBinding
        // call. To use another binding with signing, call setProtocolBinding after setSigner.
        protocolBinding = SamlProtocolBinding.POST_BINDING;
    }
    
    /**
     * Gets the protocol binding.
     * @return the protocol binding. The default is REDIRECT_BINDING.
     */
    public SamlProtocolBinding getProtocolBinding() {
        return protocolBinding;
    }

    /**
     * Sets the protocol binding.
     * @param protocolBinding the protocol binding. The default is REDIRECT_BINDING.
     */
    public void setProtocolBinding(SamlProtocolBinding protocolBinding) {
        // Any later setSigner call replaces this value with POST binding.
        this.protocolBinding = protocolBinding;
    }

    /**
     * The Class Parameter.
     */
    static final class Parameter {

        /** The value. */
        String value;

        /** The target. */
        String target;
    }
}
