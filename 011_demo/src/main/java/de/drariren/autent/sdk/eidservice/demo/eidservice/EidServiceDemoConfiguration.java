/*
 * Builds the demo's eID webservice configuration once, when the Spring component is created. The
 * constructor reads the injected property values, loads every PKCS12 store from a URL or
 * classpath: location, and keeps the results in final fields that the getters return unchanged.
 * The signature verification certificate is taken from the truststore by alias, the signing store
 * is wrapped together with its password and alias, and the TLS client store is optional. A read or
 * key store failure becomes a ConfigurationException, so a broken setup fails at construction
 * rather than at the first request.
 */
package de.drariren.autent.sdk.eidservice.demo.eidservice;

import de.drariren.autent.sdk.eidservice.config.EidServiceConfiguration;
import de.drariren.autent.sdk.eidservice.exceptions.ConfigurationException;
import de.drariren.autent.sdk.eidservice.wrapper.KeyStoreAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.xml.ws.BindingProvider;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.ResourceUtils;

/**
 * The eID webservice configuration of the demo, read from eidservice-sdk.properties. Locations may be URLs or
 * classpath: resources.
 */
@Component
public class EidServiceDemoConfiguration implements EidServiceConfiguration
{

  private final String eidServiceWsdlUrl;

  private final String eidServiceUrl;

  private final KeyStore truststore;

  private final X509Certificate xmlSignatureVerificationCertificate;

  private final KeyStoreAccessor xmlSignatureCreationKeystore;

  private final KeyStoreAccessor sslKeystoreForMutualTlsAuthentication;

  public EidServiceDemoConfiguration(@Value("${eidservice.wsdl.url}") String wsdlUrl,
                                     @Value("${eidservice.url}") String eidServiceUrl,
                                     @Value("${eidservice.truststore}") String truststore,
                                     @Value("${eidservice.truststore.password}") String truststorePassword,
                                     @Value("${eidservice.server.signature.certificate.alias}") String serverCertificateAlias,
                                     @Value("${eidservice.signature.keystore}") String signatureKeystore,
                                     @Value("${eidservice.signature.keystore.password}") String signatureKeystorePassword,
                                     @Value("${eidservice.signature.keystore.alias}") String signatureKeystoreAlias,
                                     @Value("${eidservice.tls.keystore:}") String tlsKeystore,
                                     @Value("${eidservice.tls.keystore.password:}") String tlsKeystorePassword)
  {
    try
    {
      // a blank URL is left to the SDK's configuration check
      this.eidServiceWsdlUrl = StringUtils.isBlank(wsdlUrl) ? wsdlUrl : ResourceUtils.getURL(wsdlUrl).toString();
      // The service URL is kept exactly as given; unlike the WSDL URL it is not resolved, so a
      // classpath: value would pass through unchanged.
      this.eidServiceUrl = eidServiceUrl;
      this.truststore = loadKeyStore(truststore, truststorePassword);
      // The server's signature certificate is looked up by alias in the truststore; an unknown
      // alias yields null instead of an error.
      this.xmlSignatureVerificationCertificate = (X509Certificate)this.truststore.getCertificate(serverCertificateAlias);
      // The same password opens the store and is handed on with the alias, so the signing key is
      // expected to share the store password.
      this.xmlSignatureCreationKeystore = new KeyStoreAccessor(loadKeyStore(signatureKeystore, signatureKeystorePassword),
                                                               signatureKeystorePassword, signatureKeystoreAlias);
      // The TLS properties default to empty, so when no store is configured the accessor is null;
      // the TLS password is only read when a location is set.
      this.sslKeystoreForMutualTlsAuthentication = StringUtils.isBlank(tlsKeystore) ? null
        : new KeyStoreAccessor(loadKeyStore(tlsKeystore, tlsKeystorePassword), tlsKeystorePassword);
    }
    catch (IOException | GeneralSecurityException e)
    {
      // Failures from any of the loads end up here, and the cause keeps the original exception.
      throw new ConfigurationException("could not read the eID webservice configuration", e);
    }
  }

  /**
   * Every store is read as PKCS12. ResourceUtils resolves the location, so both 'classpath:' and
   * ordinary URLs work. Try-with-resources closes the stream even when loading fails.
   */
  private static KeyStore loadKeyStore(String location, String password) throws IOException, GeneralSecurityException
  {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = ResourceUtils.getURL(location).openStream())
    {
      keyStore.load(in, password.toCharArray());
    }
    return keyStore;
  }

  @Override
  public String getEidServiceWsdlUrl()
  {
    return eidServiceWsdlUrl;
  }

  @Override
  public String getEidServiceUrl()
  {
    return eidServiceUrl;
  }

  @Override
  public KeyStore getTruststore()
  {
    return truststore;
  }

  @Override
  public X509Certificate getXmlSignatureVerificationCertificate()
  {
    return xmlSignatureVerificationCertificate;
  }

  @Override
  public KeyStoreAccessor getXmlSignatureCreationKeystore()
  {
    return xmlSignatureCreationKeystore;
  }

  @Override
  public KeyStoreAccessor getSslKeystoreForMutualTlsAuthentication()
  {
    return sslKeystoreForMutualTlsAuthentication;
  }

  @Override
  public void configureEidPort(BindingProvider bindingProvider)
  {
    // the SDK sets the endpoint address and the TLS socket factory itself
  }
}
