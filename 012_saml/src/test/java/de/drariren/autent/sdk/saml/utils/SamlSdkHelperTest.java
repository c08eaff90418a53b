/*
 * Exercises SamlSdkHelper and KeySupport end to end against a SamlIdpStub that is started once on
 * a free port for the whole class and stopped afterwards. Requests built by the helper go to the
 * identity provider by POST through TestSamlConfiguration.post or by GET through redirect. Its
 * answers are then fed back into the helper's signature-check and resolve methods. The static idp
 * and config fields are shared by every test, so all tests depend on @BeforeAll having run first.
 * mapsErrorStatusWithMinorCode arms the identity provider's next answer, and the post right after
 * it is the request that receives that answer.
 */
package de.drariren.autent.sdk.saml.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.gov.autent.common.ErrorCodeException;
import de.dalrefen.gov.autent.common.HttpRedirectUtils;
import de.drariren.autent.saml.client.utils.ReturnedAttributesNPA;
import de.drariren.autent.sdk.saml.exceptions.NoMatchingEntryForAliasException;
import de.drariren.autent.sdk.saml.exceptions.SamlException;
import de.drariren.autent.sdk.saml.exceptions.SignatureValidationFailedException;
import de.drariren.autent.stubs.samlidp.SamlIdpStub;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.shibboleth.utilities.java.support.collection.Pair;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SamlSdkHelperTest
{

  /**
   * Assertion consumer URL, passed into every request and expected back as the destination of each
   * answer.
   */
  private static final String ACS = TestSamlConfiguration.ACS;

  private static final String AES_GCM = TestSamlConfiguration.AES_GCM;

  private static final String RSA_OAEP = TestSamlConfiguration.RSA_OAEP;

  /**
   * A client from newHttpClient does not follow redirects by default, so redirect sees the 302 and
   * its Location itself.
   */
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  private static SamlIdpStub idp;

  private static TestSamlConfiguration config;

  @BeforeAll
  static void startIdp() throws Exception
  {
    // Port 0 lets the identity provider bind a free port; tests read the actual address back
    // through idp.getUrl().
    idp = SamlIdpStub.start(0);
    // Built only after the start, because the constructor reads the identity provider's signature
    // certificate.
    config = new TestSamlConfiguration(idp);
  }

  @AfterAll
  static void stopIdp()
  {
    idp.stop();
  }

  /** POST binding: signed (PSS) request with encrypted attributes, read by the identity provider; its answer resolved */
  @Test
  void postBindingRequestIsServedByIdp() throws Exception
  {
    byte[] request = SamlSdkHelper.createSamlRequest(config, new String[]{"GivenNames", "AgeVerification"},
                                                     new String[]{"PlaceOfResidence"}, ACS, 18, null, true, AES_GCM,
                                                     RSA_OAEP, null, null, null, null, true);
    String xml = new String(request, StandardCharsets.UTF_8);
    // The attribute request must travel only in encrypted form: the extension is present and no
    // plain RequestedAttributes element is.
    assertTrue(xml.contains("EncryptedAuthnRequestExtension") && !xml.contains("RequestedAttributes"), xml);

    // The request is posted to the identity provider and the SAMLResponse taken from its form is
    // resolved for the same ACS and configuration.
    ReturnedAttributesNPA attributes = SamlSdkHelper.resolveSamlResponse(config.post(request), ACS, config, true);

    assertEquals("ANNA", attributes.getGivenNames());
    assertTrue(attributes.getAgeVerificationResult().isResult());
    // 18 is the age passed when the request was built.
    assertEquals(18, attributes.getAgeVerificationResult().getRequiredAge());
    assertEquals("20095", attributes.getPlaceOfResidence().getZipCode());
    // FamilyNames was not requested, so the resolved attributes leave it null.
    assertEquals(null, attributes.getFamilyNames());
  }

  /** Signed redirect-binding URL, accepted by the identity provider */
  @Test
  void redirectBindingUrlIsAcceptedByIdp() throws Exception
  {
    String url = SamlSdkHelper.createSamlRedirectBindingUrl(config, "relay-url", new String[]{"FamilyNames"}, null, ACS,
                                                            false);
    // The URL points at the identity provider and carries a Signature parameter, so the query is
    // signed.
    assertTrue(url.startsWith(idp.getUrl() + "?SAMLRequest=") && url.contains("&Signature="), url);

    String location = redirect(url);

    assertTrue(location.startsWith(ACS + "?SAMLResponse="), location);
    // The relay state sent with the request comes back unchanged next to the response.
    assertEquals("relay-url", HttpRedirectUtils.findParameterInUrl(location, "RelayState", true));
    // The SAMLResponse parameter is inflated back into the response XML before its status is
    // checked.
    String response = new String(HttpRedirectUtils.inflate(HttpRedirectUtils.findParameterInUrl(location, "SAMLResponse",
                                                                                                true)),
                                 StandardCharsets.UTF_8);
    assertTrue(response.contains("urn:oasis:names:tc:SAML:2.0:status:Success"), response);
  }

  /** Redirect-binding answer: query signature checked, then the response resolved */
  @Test
  void resolvesRedirectBindingResponse() throws Exception
  {
    String location = redirect(SamlSdkHelper.createSamlRedirectBindingUrl(config, "relay-answer",
                                                                          new String[]{"DateOfBirth", "RestrictedID"},
                                                                          new String[]{"ArtisticName"}, ACS));
    // The raw, still percent-encoded query is kept, because the redirect-binding signature covers
    // the encoded parameters; decoding first would change the signed bytes.
    String query = URI.create(location).getRawQuery();

    // Throws if the query signature does not match the identity provider's certificate (see
    // refusesAnswersThatFailTheChecks), so the response is only resolved after this check passes.
    SamlSdkHelper.validateSamlResponseSignatureRedirectBinding(query, idp.getSignatureCertificate());
    ReturnedAttributesNPA attributes = SamlSdkHelper.resolveSamlResponseRedirectBinding(HttpRedirectUtils.findParameterInUrl(query,
                                                                                                                             "SAMLResponse",
                                                                                                                             true),
                                                                                        ACS, config);

    assertEquals("19800517", attributes.getDateOfBirthString());
    // The restricted ID comes back as 32 bytes.
    assertEquals(32, attributes.getRestrictedID().length);
    assertTrue(attributes.isArtisticNameNotOnChip());
  }

  /**
   * Each check is broken in turn: a query changed after signing, a wrong expected destination, a
   * different service provider name as audience, and a certificate that did not sign the answer.
   */
  @Test
  void refusesAnswersThatFailTheChecks() throws Exception
  {
    String[] wanted = {"GivenNames"};
    String location = redirect(SamlSdkHelper.createSamlRedirectBindingUrl(config, "relay", wanted, null, ACS));
    // Changing RelayState after the identity provider signed the query must make the signature
    // check fail.
    String tampered = URI.create(location).getRawQuery().replace("RelayState=relay", "RelayState=other");
    assertThrows(SignatureValidationFailedException.class,
                 () -> SamlSdkHelper.validateSamlResponseSignatureRedirectBinding(tampered, idp.getSignatureCertificate()));

    // One answer is reused by the three checks below, so each differs from a successful resolve in
    // only one input.
    byte[] answer = config.post(SamlSdkHelper.createSamlRequest(config, wanted, null, ACS, null, null, false, AES_GCM, RSA_OAEP,
                                                         null, null, null, null, true));
    assertTrue(assertThrows(SamlException.class,
                            () -> SamlSdkHelper.resolveSamlResponse(answer, "http://127.0.0.1/elsewhere", config, true))
                 .getMessage()
                 .startsWith("expected destination does not match"));

    // A separate configuration keeps the shared config untouched; serviceProviderName is
    // package-private so the test can overwrite it.
    TestSamlConfiguration otherProvider = new TestSamlConfiguration(idp);
    otherProvider.serviceProviderName = "another-service-provider";
    assertTrue(assertThrows(SamlException.class,
                            () -> SamlSdkHelper.resolveSamlResponse(answer, ACS, otherProvider, true))
                 .getMessage()
                 .startsWith("audience restriction was expected to be for audience 'another-service-provider'"));

    TestSamlConfiguration otherIdpKey = new TestSamlConfiguration(idp);
    // The identity provider's encryption certificate is a valid certificate but not the signer's,
    // so resolving fails with an ErrorCodeException as the cause.
    otherIdpKey.idpSignatureCertificate = idp.getEncryptionCertificate();
    assertTrue(assertThrows(SamlException.class,
                            () -> SamlSdkHelper.resolveSamlResponse(answer, ACS, otherIdpKey, true))
                 .getCause() instanceof ErrorCodeException);
  }

  @Test
  void mapsErrorStatusWithMinorCode() throws Exception
  {
    // Arms the identity provider to answer only its next request with this status, minor code and
    // message; the post below is that request.
    idp.answerNextWithError("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed", "urn:bos-bremen.de:SAML:minorCode:ECARD_ERROR",
                            "cancellationByUser");
    byte[] answer = config.post(SamlSdkHelper.createSamlRequest(config, new String[]{"GivenNames"}, null, ACS, null, null, true,
                                                         AES_GCM, RSA_OAEP, null, null, null, null, true));

    SamlException cancelled = assertThrows(SamlException.class,
                                           () -> SamlSdkHelper.resolveSamlResponse(answer, ACS, config, true));

    // The identity provider's message cancellationByUser comes back as this exception text, and
    // the minor code is kept unchanged.
    assertEquals("client aborted authentication process", cancelled.getMessage());
    assertEquals("urn:bos-bremen.de:SAML:minorCode:ECARD_ERROR", cancelled.getStatusCode().getMinorStatusCode());

    // The same request with the last argument false is refused by the identity provider with
    // RequestDenied, and getMinorStatusCode reports it.
    byte[] unsigned = config.post(SamlSdkHelper.createSamlRequest(config, new String[]{"GivenNames"}, null, ACS, null, null, true,
                                                           AES_GCM, RSA_OAEP, null, null, null, null, false));
    assertEquals("urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                 assertThrows(SamlException.class, () -> SamlSdkHelper.resolveSamlResponse(unsigned, ACS, config, true))
                   .getStatusCode()
                   .getMinorStatusCode());
  }

  /** Key and certificate from a key store, eID-Client links, pretty-printed XML */
  @Test
  void keysLinksAndXml()
  {
    // The upper-case alias SIG still finds the entry that the configuration names sig.
    Pair<X509Certificate, PrivateKey> pair = KeySupport.getCertificateAndKey(config.getServiceProviderSignatureKeystore(),
                                                                             "SIG", "sp-secret");
    // Certificate and private key report the same algorithm, which shows the pair comes from one
    // entry.
    assertEquals(pair.getFirst().getPublicKey().getAlgorithm(), pair.getSecond().getAlgorithm());
    // The token URL is percent-encoded as a whole: ':' becomes %3A, '/' %2F, '?' %3F and '=' %3D.
    assertEquals("http://127.0.0.1:24727/eID-Client?tcTokenURL=https%3A%2F%2Fsp.example%2Ftc%3Fa%3Db",
                 SamlSdkHelper.getAusweisApp2Url("https://sp.example/tc?a=b"));
    // With an explicit base, the value is appended after ?tcTokenURL= as given; "t" needs no
    // encoding.
    assertEquals("eid://x?tcTokenURL=t", SamlSdkHelper.getEidClientUrl("eid://x", "t"));
    // The second argument is the indent: 3 puts three spaces before the nested element.
    assertTrue(SamlSdkHelper.prettyPrintXml("<a><b/></a>", 3).contains("\n   <b/>"));

    assertThrows(NoMatchingEntryForAliasException.class,
                 () -> KeySupport.getCertificateAndKey(config.getServiceProviderSignatureKeystore(), "none", "sp-secret"));
    // An existing alias with a wrong password gives SamlException, not
    // NoMatchingEntryForAliasException.
    assertThrows(SamlException.class,
                 () -> KeySupport.getCertificateAndKey(config.getServiceProviderSignatureKeystore(), "sig", "wrong"));
    assertNotNull(config.getDecryptionKeyPair().getSecond());
    // Input that is not XML is returned without added line breaks instead of throwing.
    assertFalse(SamlSdkHelper.prettyPrintXml("not xml", 2).contains("\n"));
  }

  /**
   * Sends one GET without following redirects. It asserts a 302, with the body as the failure
   * message, and returns the Location header.
   */
  private static String redirect(String url) throws Exception
  {
    HttpResponse<String> answer = HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(),
                                            HttpResponse.BodyHandlers.ofString());
    assertEquals(302, answer.statusCode(), answer.body());
    return answer.headers().firstValue("Location").orElseThrow();
  }
}
