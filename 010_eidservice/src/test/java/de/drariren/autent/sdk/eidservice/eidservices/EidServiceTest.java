/*
 * Unit tests of EidService230 that need no network: an anonymous configuration supplies fixed WSDL
 * and service URLs with null key material, and an anonymous subclass supplies an empty useID
 * request. This lets the tests reach the constructor's URL checks and the eID-Client link
 * building. Every test builds its service through the one helper at the end, so that helper is the
 * only place to change when the configuration interface grows.
 */
package de.drariren.autent.sdk.eidservice.eidservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bund.bsi.eid230.UseIDRequestType;
import de.drariren.autent.sdk.eidservice.config.EidServiceConfiguration;
import de.drariren.autent.sdk.eidservice.exceptions.ConfigurationException;
import de.drariren.autent.sdk.eidservice.wrapper.KeyStoreAccessor;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.xml.ws.BindingProvider;

import org.junit.jupiter.api.Test;

class EidServiceTest
{

  /** the eID-Client link carries the encoded TC token URL */
  @Test
  void eidClientUrl()
  {
    assertEquals("http://127.0.0.1:24727/eID-Client?tcTokenURL=https%3A%2F%2Fsp.example%2Ftc-token%3Fa%3D1",
                 service("file:/eID.wsdl", "https://127.0.0.1/eID230").getEidClientUrl("https://sp.example/tc-token?a=1"));
  }

  /** the configuration checks reject a missing or invalid URL and a service URL without https */
  @Test
  void configurationChecks()
  {
    // Each case breaks one setting and checks the message only by prefix or substring, so wording
    // after that part may change freely; a null WSDL URL counts as blank, and so does a service
    // URL of one space.
    assertTrue(assertThrows(ConfigurationException.class,
                            () -> service(null, "https://127.0.0.1/eID230")).getMessage().startsWith("WSDL-url must not be blank"));
    assertTrue(assertThrows(ConfigurationException.class,
                            () -> service("no url", "https://127.0.0.1/eID230")).getMessage().startsWith("WSDL-url is not a valid URL"));
    assertTrue(assertThrows(ConfigurationException.class,
                            () -> service("file:/eID.wsdl", " ")).getMessage().startsWith("eid-service-url must not be blank"));
    assertTrue(assertThrows(ConfigurationException.class,
                            () -> service("file:/eID.wsdl", "http://127.0.0.1/eID230")).getMessage().contains("MUST be accessed with HTTPS"));
  }

  /**
   * The truststore, the signature certificate and both keystores are null here, so the test only
   * passes while construction with valid URLs succeeds without any key material.
   */
  private static EidService230 service(String wsdlUrl, String serviceUrl)
  {
    return new EidService230(new EidServiceConfiguration()
    {

      @Override
      public String getEidServiceWsdlUrl()
      {
        return wsdlUrl;
      }

      @Override
      public String getEidServiceUrl()
      {
        return serviceUrl;
      }

      @Override
      public KeyStore getTruststore()
      {
        return null;
      }

      @Override
      public X509Certificate getXmlSignatureVerificationCertificate()
      {
        return null;
      }

      @Override
      public KeyStoreAccessor getXmlSignatureCreationKeystore()
      {
        return null;
      }

      @Override
      public KeyStoreAccessor getSslKeystoreForMutualTlsAuthentication()
      {
        return null;
      }

      // Left empty because no test here sends a request, so the port needs no extra settings.
      @Override
      public void configureEidPort(BindingProvider bindingProvider)
      {
      }
    })
    {

      // An empty UseIDRequestType is enough because no call reaches an eID-Server.
      @Override
      protected UseIDRequestType getWebserviceRequest()
      {
        return new UseIDRequestType();
      }
    };
  }
}
