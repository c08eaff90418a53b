/*
 * Tests ResponseParser against SAML responses from a local identity provider stub and against
 * responses written by hand. askIdp signs an AuthnRequest with the service provider's "sig" key,
 * posts it to the stub and pulls the Base64 SAMLResponse out of the returned page; response builds
 * a plain unsigned Response with a chosen validity window. The stub and the service provider key
 * store are shared static state, set up once before all tests and stopped after them. Each case
 * sets trust anchors and decryption keys on a fresh parser and checks the parsed attributes or the
 * ErrorCode of the thrown ErrorCodeException.
 */
package de.drariren.autent.saml.client.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.gov.autent.common.AttributeNameNPA;
import de.dalrefen.gov.autent.common.ErrorCode;
import de.dalrefen.gov.autent.common.ErrorCodeException;
import de.dalrefen.gov.autent.common.XMLSignatureHandler;
import de.dalrefen.gov.autent.common.XmlHelper;
import de.drariren.autent.stubs.samlidp.SamlIdpStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

class ResponseParserTest
{

  private static SamlIdpStub idp;

  /**
   * Service provider key store holding the "sig" and "enc" key pairs used by key and cert.
   */
  private static KeyStore sp;

  @BeforeAll
  static void startIdp() throws Exception
  {
    idp = SamlIdpStub.start(0);
    sp = KeyStore.getInstance("PKCS12");
    // The same password opens the store and its private keys, see key.
    sp.load(ResponseParserTest.class.getResourceAsStream("/saml-idp/sp.p12"), "sp-secret".toCharArray());
  }

  @AfterAll
  static void stopIdp()
  {
    idp.stop();
  }

  /** Signed response with an encrypted assertion from the identity provider, read as nPA attributes */
  @Test
  void parsesSignedEncryptedResponse() throws Exception
  {
    ResponseParser parser = new ResponseParser();
    // Trusts the stub's signature certificate and decrypts with the service provider's "enc" key,
    // the setup under which a stub response is expected to parse.
    parser.addTrustedAnchorCert(idp.getSignatureCertificate());
    parser.addDecryptionKey(key("enc"), cert("enc"));
    ParsedResponse response = parser.parse(askIdp("GivenNames", "DateOfBirth", "PlaceOfResidence", "RestrictedID",
                                                  "AcademicTitle"));

    assertTrue(response.isStatusSuccess());
    // The response answers the ID that askIdp puts on the AuthnRequest.
    assertEquals("_parser-request", response.getInResponseTo());
    ReturnedAttributesNPA npa = new ReturnedAttributesNPA(response);
    assertEquals("ANNA", npa.getGivenNames());
    assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("1980-05-17"), npa.getDateOfBirth());
    assertEquals("HAMBURG", npa.getPlaceOfResidence().getCity());
    // The RestrictedID attribute is expected to arrive as 32 bytes.
    assertEquals(32, npa.getRestrictedID().length);
    // Of the five attributes asked for, only AcademicTitle is expected to be reported as not on
    // the chip.
    assertEquals(List.of(AttributeNameNPA.AcademicTitle), npa.getNotOnChip());
    assertTrue(npa.isAcademicTitleNotOnChip());
  }

  @Test
  void refusesForeignSignatureAndUndecryptableAssertion() throws Exception
  {
    // One response is reused for all three parsers, so each failure comes from the parser setup
    // alone.
    byte[] answer = askIdp("GivenNames");

    ResponseParser foreignAnchor = new ResponseParser();
    // The anchor is the service provider's own signing certificate, not the stub's, while the
    // decryption key is right, so only the signature check can fail.
    foreignAnchor.addTrustedAnchorCert(cert("sig"));
    foreignAnchor.addDecryptionKey(key("enc"), cert("enc"));
    assertEquals(ErrorCode.SIGNATURE_CHECK_FAILED,
                 assertThrows(ErrorCodeException.class, () -> foreignAnchor.parse(answer)).getCode());

    ResponseParser noKey = new ResponseParser();
    // This parser has neither a key nor an anchor and is still expected to report CANNOT_DECRYPT.
    assertEquals(ErrorCode.CANNOT_DECRYPT, assertThrows(ErrorCodeException.class, () -> noKey.parse(answer)).getCode());

    ResponseParser wrongKey = new ResponseParser();
    // The "sig" pair is a valid key but not the one the assertion was encrypted for.
    wrongKey.addDecryptionKey(key("sig"), cert("sig"));
    assertEquals(ErrorCode.CANNOT_DECRYPT,
                 assertThrows(ErrorCodeException.class, () -> wrongKey.parse(answer)).getCode());
  }

  @Test
  void checksAssertionTimes() throws Exception
  {
    Instant now = Instant.now();
    // The expired window ended 60 seconds ago and the other starts 60 seconds from now, so both
    // miss the current time by a minute.
    byte[] expired = response(now.minusSeconds(600), now.minusSeconds(60));
    byte[] notYetValid = response(now.plusSeconds(60), now.plusSeconds(600));

    assertEquals(ErrorCode.OUTDATED_ASSERTION,
                 assertThrows(ErrorCodeException.class, () -> new ResponseParser().parse(expired)).getCode());
    assertEquals(ErrorCode.OUTDATED_ASSERTION,
                 assertThrows(ErrorCodeException.class, () -> new ResponseParser().parse(notYetValid)).getCode());
    ResponseParser lenient = new ResponseParser();
    // With the time check off, the expired response parses and yields the assertion with ID "_a"
    // that response writes.
    lenient.disableTimeConditionCheck();
    assertEquals("_a", lenient.parse(expired).getAssertions().get(0).getID());
  }

  @Test
  void decodesHexBinaryValues() throws Exception
  {
    Instant now = Instant.now();
    // A window of 60 seconds either side of now passes the time check, so only the attribute
    // decoding is tested.
    byte[] answer = response(now.minusSeconds(60), now.plusSeconds(60),
                             "<saml:AttributeStatement><saml:Attribute Name=\"RestrictedID\"><saml:AttributeValue"
                             + " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                             + " xsi:type=\"xs:hexBinary\">02f4</saml:AttributeValue></saml:Attribute></saml:AttributeStatement>");

    // A value typed xs:hexBinary is expected as a byte array with one byte per two hex digits, so
    // the four digits give two bytes.
    assertArrayEquals(new byte[]{2, (byte)0xf4}, (byte[])new ResponseParser().parse(answer).getAttributeValue("RestrictedID")[0]);
  }

  private static byte[] response(Instant notBefore, Instant notOnOrAfter)
  {
    return response(notBefore, notOnOrAfter, "");
  }

  /**
   * Instant.toString gives an ISO-8601 UTC timestamp, the form SAML uses; notBefore also serves as
   * both IssueInstant values.
   */
  private static byte[] response(Instant notBefore, Instant notOnOrAfter, String statements)
  {
    return ("<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
            + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_r\" Version=\"2.0\" IssueInstant=\""
            + notBefore + "\"><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/>"
            + "</samlp:Status><saml:Assertion ID=\"_a\" Version=\"2.0\" IssueInstant=\"" + notBefore
            + "\"><saml:Issuer>idp</saml:Issuer><saml:Conditions NotBefore=\"" + notBefore + "\" NotOnOrAfter=\""
            + notOnOrAfter + "\"/>" + statements + "</saml:Assertion></samlp:Response>").getBytes(StandardCharsets.UTF_8);
  }

  /** Posts a signed AuthnRequest for the attributes to the identity provider and returns its Response. */
  private static byte[] askIdp(String... attributes) throws Exception
  {
    StringBuilder requested = new StringBuilder();
    for ( String name : attributes )
    {
      // Each requested attribute becomes an empty saml:Attribute inside the eid
      // RequestedAttributes extension.
      requested.append("<saml:Attribute Name=\"").append(name).append("\"/>");
    }
    String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                 + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" xmlns:eid=\"http://bsi.bund.de/eID/\""
                 + " ID=\"_parser-request\" Version=\"2.0\" IssueInstant=\"" + Instant.now()
                 + "\" AssertionConsumerServiceURL=\"http://127.0.0.1/acs\"><saml:Issuer>parser-test</saml:Issuer>"
                 + "<samlp:Extensions><eid:AuthnRequestExtension Version=\"2\"><eid:RequestedAttributes>" + requested
                 + "</eid:RequestedAttributes></eid:AuthnRequestExtension></samlp:Extensions></samlp:AuthnRequest>";
    // The request is turned into an OpenSAML object so that a signature can be attached to it.
    AuthnRequest request = (AuthnRequest)XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                                                                                     new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    XMLSignatureHandler.addSignature(request, key("sig"), cert("sig"), XMLSignatureHandler.SigEntryType.NONE, "SHA-256",
                                     true);
    // OpenSAML signs the marshalled DOM, so the request must be marshalled before
    // Signer.signObject and the element serialized only after signing.
    Element element = XMLObjectSupport.marshall(request);
    Signer.signObject(request.getSignature());
    ByteArrayOutputStream signed = new ByteArrayOutputStream();
    XmlHelper.getTransfomer().transform(new DOMSource(element), new StreamResult(signed));

    // POST binding form: the signed XML is Base64 encoded, then URL encoded as the SAMLRequest
    // field.
    String form = "SAMLRequest="
                  + URLEncoder.encode(Base64.getEncoder().encodeToString(signed.toByteArray()), StandardCharsets.UTF_8);
    String page = HttpClient.newHttpClient()
                            .send(HttpRequest.newBuilder(URI.create(idp.getUrl()))
                                             .header("Content-Type", "application/x-www-form-urlencoded")
                                             .POST(HttpRequest.BodyPublishers.ofString(form))
                                             .build(),
                                  HttpResponse.BodyHandlers.ofString())
                            .body();
    // The stub answers with an HTML form whose hidden SAMLResponse field carries the Base64
    // response.
    Matcher value = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(page);
    // The page is the failure message, so a missing field shows what the stub sent instead.
    assertTrue(value.find(), page);
    return Base64.getDecoder().decode(value.group(1));
  }

  private static PrivateKey key(String alias) throws Exception
  {
    return (PrivateKey)sp.getKey(alias, "sp-secret".toCharArray());
  }

  private static X509Certificate cert(String alias) throws Exception
  {
    return (X509Certificate)sp.getCertificate(alias);
  }
}
