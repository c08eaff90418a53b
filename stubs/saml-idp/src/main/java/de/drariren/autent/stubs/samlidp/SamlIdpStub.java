// STAND-IN for the SAML identity provider (eID service) used by 012_saml and 013_demo; see the class comment.
package de.drariren.autent.stubs.samlidp;

import de.dalrefen.gov.autent.common.ErrorCodeException;
import de.dalrefen.gov.autent.common.HttpRedirectUtils;
import de.dalrefen.gov.autent.common.Utils;
import de.dalrefen.gov.autent.common.XMLSignatureHandler;
import de.dalrefen.gov.autent.common.XmlHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilder;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.impl.XSAnyBuilder;
import org.opensaml.core.xml.schema.impl.XSStringBuilder;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusMessage;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.encryption.Encrypter;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.encryption.EncryptedData;
import org.opensaml.xmlsec.encryption.support.DataEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.Decrypter;
import org.opensaml.xmlsec.encryption.support.EncryptionConstants;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.KeyEncryptionParameters;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.support.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * STAND-IN for the SAML identity provider (the eID service that reads the German identity card) that
 * 012_saml and 013_demo talk to. It is no product of its own: it runs on loopback only, knows one test
 * person and one service-account user, and answers at once without any card or user interaction.
 * <p>
 * It takes AuthnRequests by the redirect binding (GET, deflated, query signature) and by the POST binding
 * (form field SAMLRequest, XML signature), checks the request signature against the service provider's
 * certificate, decrypts the requested attributes from the BSI extension and answers with a Response whose
 * one assertion is encrypted for the service provider and holds the attributes that were asked for.
 * Redirect requests are answered by a 302 to the consumer URL with a signed query, POST requests by an
 * auto-submitting form with an XML-signed Response. Requests with user name and password (the JAAS login
 * module) are answered with the service-account attributes of that user.
 * <p>
 * Start: {@code mvn -q -f stubs/saml-idp exec:java -Dexec.args=18500}; the service URL is then
 * {@code http://127.0.0.1:18500/saml}. Keys: {@code /saml-idp/idp.p12} (aliases sig and enc; their certificates
 * as {@code idp-sig.crt}, {@code idp-enc.crt}); the service provider's certificates are read from
 * {@code /saml-idp/sp.p12} (the test service provider's keys, aliases sig and enc, password sp-secret).
 */
public final class SamlIdpStub
{

  /** the path that takes the requests */
  private static final String PATH = "/saml";

  private static final Logger log = LoggerFactory.getLogger(SamlIdpStub.class);

  private static final String EID_NS = "http://bsi.bund.de/eID/";

  private static final String STATUS = "urn:oasis:names:tc:SAML:2.0:status:";

  private static final String MINOR = "urn:bos-bremen.de:SAML:minorCode:";

  /** the service-account users and their passwords */
  private static final Map<String, String> USERS = Map.of("anna.beispiel", "stand-in-password");

  private final HttpServer server;

  private final BasicX509Credential sigCredential;

  private final BasicX509Credential encCredential;

  private final X509Certificate spSigCert;

  private final X509Certificate spEncCert;

  private volatile String[] nextError;

  private SamlIdpStub(int port) throws IOException, GeneralSecurityException
  {
    KeyStore idp = load("/saml-idp/idp.p12", "idp-stub");
    sigCredential = credential(idp, "sig", "idp-stub");
    encCredential = credential(idp, "enc", "idp-stub");
    KeyStore sp = load("/saml-idp/sp.p12", "sp-secret");
    spSigCert = (X509Certificate)sp.getCertificate("sig");
    spEncCert = (X509Certificate)sp.getCertificate("enc");
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(PATH, this::handle);
  }

  /**
   * Starts the stand-in on loopback.
   *
   * @param port the port, 0 for a free one
   * @return the running stand-in
   * @throws Exception if OpenSAML, the keys or the port can not be had
   */
  public static SamlIdpStub start(int port) throws Exception
  {
    Utils.getInstance().initDefault();
    SamlIdpStub stub = new SamlIdpStub(port);
    stub.server.start();
    log.info("stand-in identity provider listens at {}", stub.getUrl());
    return stub;
  }

  public static void main(String[] args) throws Exception
  {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 18500);
  }

  public void stop()
  {
    server.stop(0);
  }

  /** @return the service URL (autent.url) */
  public String getUrl()
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
  }

  /** @return the certificate that verifies the answers */
  public X509Certificate getSignatureCertificate()
  {
    return sigCredential.getEntityCertificate();
  }

  /** @return the certificate that the requested attributes are encrypted for */
  public X509Certificate getEncryptionCertificate()
  {
    return encCredential.getEntityCertificate();
  }

  /**
   * Makes the next answer an error, as the eID service sends it when the user cancels or the card fails.
   *
   * @param statusCode the status code, e.g. urn:oasis:names:tc:SAML:2.0:status:AuthnFailed
   * @param minorCode the nested status code
   * @param message the status message
   */
  public void answerNextWithError(String statusCode, String minorCode, String message)
  {
    nextError = new String[]{statusCode, minorCode, message};
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    try
    {
      boolean post = "POST".equals(exchange.getRequestMethod());
      String query = post ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII)
        : exchange.getRequestURI().getRawQuery();
      String samlRequest = query == null ? null : HttpRedirectUtils.findParameterInUrl(query, "SAMLRequest", true);
      if (samlRequest == null)
      {
        send(exchange, 400, "text/plain", "SAMLRequest missing");
        return;
      }
      String relayState = HttpRedirectUtils.findParameterInUrl(query, "RelayState", true);
      byte[] xml = post ? Base64.getMimeDecoder().decode(samlRequest) : HttpRedirectUtils.inflate(samlRequest);
      AuthnRequest request = (AuthnRequest)XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                                                                                       new ByteArrayInputStream(xml));
      Response response = answer(request, post ? checkXmlSignature(request) : HttpRedirectUtils.checkQueryString(query, spSigCert));
      // a request without consumer URL (the login module's) reads the answer from the Location header alone
      String acs = request.getAssertionConsumerServiceURL() == null ? getUrl() : request.getAssertionConsumerServiceURL();
      if (post)
      {
        XMLSignatureHandler.addSignature(response, sigCredential.getPrivateKey(), getSignatureCertificate(),
                                         XMLSignatureHandler.SigEntryType.NONE, "SHA-256", false);
        byte[] signed = serialize(response);
        String form = "<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                      + escape(acs) + "\"><input type=\"hidden\" name=\"SAMLResponse\" value=\""
                      + Base64.getEncoder().encodeToString(signed) + "\"/>"
                      + (relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + escape(relayState) + "\"/>")
                      + "<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>";
        send(exchange, 200, "text/html; charset=UTF-8", form);
      }
      else
      {
        String location = HttpRedirectUtils.createQueryString(acs, serialize(response), false, relayState,
                                                              sigCredential.getPrivateKey(), "SHA256");
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", "");
      }
    }
    catch (Exception e)
    {
      log.error("can not answer the request", e);
      send(exchange, 400, "text/plain", "bad request: " + e);
    }
  }

  private boolean checkXmlSignature(AuthnRequest request)
  {
    try
    {
      XMLSignatureHandler.checkSignature(request.getSignature(), new X509Certificate[]{spSigCert});
      return true;
    }
    catch (ErrorCodeException e)
    {
      log.info("request signature refused: {}", e.getMessage());
      return false;
    }
  }

  private Response answer(AuthnRequest request, boolean signatureValid) throws Exception
  {
    Response response = build(Response.DEFAULT_ELEMENT_NAME);
    response.setID("_" + Utils.getInstance().generateUniqueID());
    response.setIssueInstant(new DateTime());
    response.setInResponseTo(request.getID());
    response.setDestination(request.getAssertionConsumerServiceURL());
    response.setIssuer(issuer());
    String[] error = nextError;
    nextError = null;
    Subject subject = request.getSubject();
    if (error == null && !signatureValid)
    {
      error = new String[]{STATUS + "Requester", STATUS + "RequestDenied", "the request signature is missing or invalid"};
    }
    Map<String, XMLObject[]> attributes = null;
    String nameId = null;
    if (error == null && subject != null && subject.getNameID() != null)
    {
      nameId = subject.getNameID().getValue();
      String expected = USERS.get(String.valueOf(nameId));
      if (expected == null || !expected.equals(password(subject)))
      {
        error = new String[]{STATUS + "AuthnFailed", MINOR + "AUTHORIZATION_FAILED", "wrong user name or password"};
      }
      attributes = serviceAccount(nameId);
    }
    else if (error == null)
    {
      attributes = requestedAttributes(request);
      nameId = HexFormat.of().formatHex(restrictedId(request));
    }
    response.setStatus(status(error == null ? new String[]{STATUS + "Success", null, null} : error));
    if (error == null)
    {
      response.getEncryptedAssertions().add(encrypt(assertion(request, nameId, attributes)));
    }
    return response;
  }

  private Assertion assertion(AuthnRequest request, String nameIdValue, Map<String, XMLObject[]> attributes)
  {
    DateTime now = new DateTime();
    Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
    assertion.setID("_" + Utils.getInstance().generateUniqueID());
    assertion.setIssueInstant(now);
    assertion.setIssuer(issuer());
    Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
    NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
    nameId.setFormat(NameID.TRANSIENT);
    nameId.setValue(nameIdValue);
    subject.setNameID(nameId);
    SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
    confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
    SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
    data.setNotOnOrAfter(now.plusMinutes(5));
    data.setRecipient(request.getAssertionConsumerServiceURL());
    data.setInResponseTo(request.getID());
    confirmation.setSubjectConfirmationData(data);
    subject.getSubjectConfirmations().add(confirmation);
    assertion.setSubject(subject);
    Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
    conditions.setNotBefore(now.minusMinutes(1));
    conditions.setNotOnOrAfter(now.plusMinutes(5));
    AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
    Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
    audience.setAudienceURI(request.getIssuer() == null ? null : request.getIssuer().getValue());
    restriction.getAudiences().add(audience);
    conditions.getAudienceRestrictions().add(restriction);
    assertion.setConditions(conditions);
    AuthnStatement authn = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
    authn.setAuthnInstant(now);
    AuthnContext context = build(AuthnContext.DEFAULT_ELEMENT_NAME);
    AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
    classRef.setAuthnContextClassRef("http://bsi.bund.de/eID/LoA/hoch");
    context.setAuthnContextClassRef(classRef);
    authn.setAuthnContext(context);
    assertion.getAuthnStatements().add(authn);
    AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
    for ( Map.Entry<String, XMLObject[]> entry : attributes.entrySet() )
    {
      Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
      attribute.setName(entry.getKey());
      if (entry.getValue().length == 0)
      {
        attribute.getUnknownAttributes().put(new QName(EID_NS, "AttributeNotOnChip", "eid"), "true");
      }
      attribute.getAttributeValues().addAll(List.of(entry.getValue()));
      statement.getAttributes().add(attribute);
    }
    assertion.getAttributeStatements().add(statement);
    return assertion;
  }

  /** The test person's data for each attribute that the request asks for. */
  private Map<String, XMLObject[]> requestedAttributes(AuthnRequest request) throws Exception
  {
    Map<String, XMLObject[]> result = new LinkedHashMap<>();
    XSAny extension = bsiExtension(request);
    if (extension == null)
    {
      return result;
    }
    for ( XMLObject requested : child(extension, "RequestedAttributes").getUnknownXMLObjects() )
    {
      Attribute attribute = (Attribute)requested;
      XMLObject value = attribute.getAttributeValues().isEmpty() ? null : attribute.getAttributeValues().get(0);
      switch (attribute.getName())
      {
        case "GivenNames":
          result.put("GivenNames", strings("ANNA"));
          break;
        case "FamilyNames":
          result.put("FamilyNames", strings("BEISPIEL"));
          break;
        case "BirthName":
          result.put("BirthName", strings("MUSTER"));
          break;
        case "AcademicTitle":
        case "ArtisticName":
          result.put(attribute.getName(), new XMLObject[0]);
          break;
        case "Nationality":
        case "IssuingState":
          result.put(attribute.getName(), strings("D"));
          break;
        case "DocumentType":
          result.put("DocumentType", strings("ID"));
          break;
        case "DateOfBirth":
          result.put("DateOfBirth", typed("GeneralDateType", "DateString", "19800517", "DateValue", "1980-05-17"));
          break;
        case "DateOfExpiry":
          XSAny expiry = new XSAnyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
                                                        new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "date", "xs"));
          expiry.setTextContent("2031-12-31");
          result.put("DateOfExpiry", new XMLObject[]{expiry});
          break;
        case "PlaceOfBirth":
          result.put("PlaceOfBirth", typed("GeneralPlaceType", "FreetextPlace", "BREMEN"));
          break;
        case "PlaceOfResidence":
          XSAny place = typed("GeneralPlaceType")[0];
          XSAny structured = element("StructuredPlace");
          for ( String[] part : new String[][]{{"Street", "LINDENWEG 5"}, {"City", "HAMBURG"}, {"ZipCode", "20095"},
                                                {"Country", "D"}} )
          {
            structured.getUnknownXMLObjects().add(element(part[0], part[1]));
          }
          place.getUnknownXMLObjects().add(structured);
          result.put("PlaceOfResidence", new XMLObject[]{place});
          break;
        case "ResidencePermitI":
          result.put("ResidencePermitI", new XMLObject[0]);
          break;
        case "RestrictedID":
          result.put("RestrictedID", typed("RestrictedIDType", "ID", HexFormat.of().formatHex(restrictedId(request))));
          break;
        case "AgeVerification":
          String age = text(value, "Age");
          boolean old = !LocalDate.of(1980, 5, 17).plusYears(Integer.parseInt(age.trim())).isAfter(LocalDate.now());
          result.put("AgeVerification", typed("AgeVerificationResultType", "Age", age, "FulfilsRequest", String.valueOf(old)));
          break;
        case "PlaceVerification":
          // The place check is a plain prefix match of the requested CommunityID against the test
          // person's one fixed community ID, not a check done on the card. It is true only when
          // that fixed ID starts with the trimmed pattern.
          String pattern = text(value, "CommunityID");
          result.put("PlaceVerification", typed("PlaceVerificationResultType", "CommunityID", pattern, "FulfilsRequest",
                                                String.valueOf("02760200000000".startsWith(pattern.trim()))));
          break;
        default:
          log.info("attribute {} is not served by the stand-in", attribute.getName());
      }
    }
    return result;
  }

  private static Map<String, XMLObject[]> serviceAccount(String user)
  {
    Map<String, XMLObject[]> result = new LinkedHashMap<>();
    result.put("UserIdServiceAccount", strings(user));
    result.put("GivenNamesServiceAccount", strings("ANNA"));
    result.put("FamilyNamesServiceAccount", strings("BEISPIEL"));
    return result;
  }

  /** The sector-specific identifier: the same person gets another one from each service provider. */
  private static byte[] restrictedId(AuthnRequest request) throws GeneralSecurityException
  {
    String issuer = request.getIssuer() == null ? "" : request.getIssuer().getValue();
    return MessageDigest.getInstance("SHA-256").digest(("ANNA BEISPIEL|" + issuer).getBytes(StandardCharsets.UTF_8));
  }

  private XSAny bsiExtension(AuthnRequest request) throws Exception
  {
    if (request.getExtensions() == null)
    {
      return null;
    }
    for ( XMLObject candidate : request.getExtensions().getUnknownXMLObjects() )
    {
      String name = candidate.getElementQName().getLocalPart();
      if (EID_NS.equals(candidate.getElementQName().getNamespaceURI()) && "AuthnRequestExtension".equals(name))
      {
        return (XSAny)candidate;
      }
      if (EID_NS.equals(candidate.getElementQName().getNamespaceURI()) && "EncryptedAuthnRequestExtension".equals(name))
      {
        Decrypter decrypter = new Decrypter(null, new StaticKeyInfoCredentialResolver(encCredential),
                                            new InlineEncryptedKeyResolver());
        decrypter.setRootInNewDocument(true);
        return (XSAny)decrypter.decryptData((EncryptedData)((XSAny)candidate).getUnknownXMLObjects().get(0));
      }
    }
    return null;
  }

  private org.opensaml.saml.saml2.core.EncryptedAssertion encrypt(Assertion assertion) throws Exception
  {
    DataEncryptionParameters data = new DataEncryptionParameters();
    data.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES256_GCM);
    KeyEncryptionParameters kek = new KeyEncryptionParameters();
    kek.setEncryptionCredential(new BasicX509Credential(spEncCert));
    kek.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
    Encrypter encrypter = new Encrypter(data, kek);
    encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
    return encrypter.encrypt(assertion);
  }

  private static String password(Subject subject)
  {
    for ( SubjectConfirmation confirmation : subject.getSubjectConfirmations() )
    {
      if (confirmation.getSubjectConfirmationData() != null)
      {
        for ( XMLObject child : confirmation.getSubjectConfirmationData().getUnknownXMLObjects() )
        {
          if ("password".equals(child.getElementQName().getLocalPart()))
          {
            return ((XSAny)child).getTextContent();
          }
        }
      }
    }
    return null;
  }

  private Status status(String[] codes)
  {
    Status status = build(Status.DEFAULT_ELEMENT_NAME);
    StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
    code.setValue(codes[0]);
    if (codes[1] != null)
    {
      StatusCode minor = build(StatusCode.DEFAULT_ELEMENT_NAME);
      minor.setValue(codes[1]);
      code.setStatusCode(minor);
    }
    status.setStatusCode(code);
    if (codes[2] != null)
    {
      StatusMessage message = build(StatusMessage.DEFAULT_ELEMENT_NAME);
      message.setMessage(codes[2]);
      status.setStatusMessage(message);
    }
    return status;
  }

  private Issuer issuer()
  {
    Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
    issuer.setValue(getUrl());
    return issuer;
  }

  private static XMLObject[] strings(String value)
  {
    XSString string = new XSStringBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
    string.setValue(value);
    return new XMLObject[]{string};
  }

  /** An AttributeValue of an eid: type with child elements given as name, text, name, text, ... */
  private static XSAny[] typed(String type, String... children)
  {
    XSAny value = new XSAnyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, new QName(EID_NS, type, "eid"));
    for ( int i = 0 ; i < children.length ; i += 2 )
    {
      value.getUnknownXMLObjects().add(element(children[i], children[i + 1]));
    }
    return new XSAny[]{value};
  }

  private static XSAny element(String name, String... text)
  {
    XSAny element = new XSAnyBuilder().buildObject(EID_NS, name, "eid");
    if (text.length > 0)
    {
      element.setTextContent(text[0]);
    }
    return element;
  }

  private static XSAny child(XSAny parent, String name)
  {
    for ( XMLObject child : parent.getUnknownXMLObjects() )
    {
      if (name.equals(child.getElementQName().getLocalPart()))
      {
        return (XSAny)child;
      }
    }
    throw new IllegalArgumentException(parent.getElementQName().getLocalPart() + " has no " + name);
  }

  private static String text(XMLObject value, String name)
  {
    if (value == null)
    {
      throw new IllegalArgumentException("the request gives no " + name);
    }
    return child((XSAny)value, name).getTextContent();
  }

  @SuppressWarnings("unchecked")
  private static <T extends XMLObject> T build(QName name)
  {
    XMLObjectBuilder<?> builder = XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(name);
    return (T)builder.buildObject(name);
  }

  private static byte[] serialize(Response response) throws Exception
  {
    Element element = XMLObjectSupport.marshall(response);
    if (response.getSignature() != null)
    {
      Signer.signObject(response.getSignature());
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XmlHelper.getTransfomer().transform(new DOMSource(element), new StreamResult(out));
    return out.toByteArray();
  }

  private static KeyStore load(String resource, String password) throws IOException, GeneralSecurityException
  {
    try (InputStream in = SamlIdpStub.class.getResourceAsStream(resource))
    {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(in, password.toCharArray());
      return store;
    }
  }

  private static BasicX509Credential credential(KeyStore store, String alias, String password)
    throws GeneralSecurityException
  {
    return (BasicX509Credential)CredentialSupport.getSimpleCredential((X509Certificate)store.getCertificate(alias),
                                                                     (PrivateKey)store.getKey(alias, password.toCharArray()));
  }

  private static String escape(String text)
  {
    return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
  }

  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }
}
