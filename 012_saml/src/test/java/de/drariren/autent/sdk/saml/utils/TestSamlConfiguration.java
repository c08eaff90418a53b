/*
 * Supplies the SAML helper with the settings of a test service provider. The identity provider's
 * URL and both certificates come from the running SamlIdpStub. Signing and decryption keys both
 * come from one PKCS12 store, loaded from the class-path resource /saml-idp/sp.p12 with password
 * sp-secret. Tests can overwrite two package-private fields, serviceProviderName and
 * idpSignatureCertificate, to provoke audience and signature failures. post plays the browser for
 * the POST binding.
 */
package de.drariren.autent.sdk.saml.utils;

import de.drariren.autent.sdk.saml.SamlConfiguration;
import de.drariren.autent.stubs.samlidp.SamlIdpStub;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The test service provider (keys from the stand-in's /saml-idp/sp.p12) talking to the stand-in identity provider.
 */
public class TestSamlConfiguration implements SamlConfiguration
{

  public static final String ACS = "http://127.0.0.1/autent-response-receiver";

  public static final String AES_GCM = "http://www.w3.org/2009/xmlenc11#aes256-gcm";

  public static final String RSA_OAEP = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";

  private final SamlIdpStub idp;

  private final KeyStore keys;

  String serviceProviderName = "test-service-provider";

  /**
   * Starts as the identity provider's signature certificate; the getter returns this field, so
   * replacing it changes which signer later resolves accept.
   */
  X509Certificate idpSignatureCertificate;

  public TestSamlConfiguration(SamlIdpStub idp) throws Exception
  {
    this.idp = idp;
    idpSignatureCertificate = idp.getSignatureCertificate();
    keys = KeyStore.getInstance("PKCS12");
    // If the resource is missing, getResourceAsStream gives null and KeyStore.load then leaves an
    // empty store, so the failure only shows later as a missing alias.
    keys.load(TestSamlConfiguration.class.getResourceAsStream("/saml-idp/sp.p12"), "sp-secret".toCharArray());
  }

  @Override
  public String getAutentSamlServiceUrl()
  {
    return idp.getUrl();
  }

  @Override
  public X509Certificate getAutentSamlSignatureCertificate()
  {
    return idpSignatureCertificate;
  }

  @Override
  public X509Certificate getAutentSamlEncryptionCertificate()
  {
    return idp.getEncryptionCertificate();
  }

  @Override
  public String getServiceProviderName()
  {
    return serviceProviderName;
  }

  @Override
  public KeyStore getServiceProviderSignatureKeystore()
  {
    return keys;
  }

  @Override
  public KeyStore getServiceProviderDecryptionKeystore()
  {
    // The same store serves both roles; sig and enc select different entries in it.
    return keys;
  }

  @Override
  public String getSignatureAlias()
  {
    return "sig";
  }

  @Override
  public String getDecryptionAlias()
  {
    return "enc";
  }

  @Override
  public String getSignatureKeyPassword()
  {
    return "sp-secret";
  }

  @Override
  public String getDecryptionKeyPassword()
  {
    return "sp-secret";
  }

  /** Posts a request by the POST binding and returns the Response from the identity provider's form. */
  public byte[] post(byte[] request) throws Exception
  {
    // The MIME encoder breaks the Base64 into lines, and URLEncoder encodes those breaks with the
    // rest; the relay state is always the fixed value r.
    String form = "SAMLRequest=" + URLEncoder.encode(Base64.getMimeEncoder().encodeToString(request), StandardCharsets.UTF_8)
                  + "&RelayState=r";
    String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(idp.getUrl()))
                                       .header("Content-Type", "application/x-www-form-urlencoded")
                                       .POST(HttpRequest.BodyPublishers.ofString(form))
                                       .build(),
                            HttpResponse.BodyHandlers.ofString())
                      .body();
    // Picks the SAMLResponse value out of the HTML form the identity provider returns; Base64
    // characters need no HTML unescaping.
    Matcher value = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(page);
    if (!value.find())
    {
      // The whole page becomes the message, so a failing test shows what the identity provider
      // answered instead.
      throw new IllegalStateException(page);
    }
    return Base64.getDecoder().decode(value.group(1));
  }
}
