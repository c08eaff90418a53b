/*
 * Supplies the SAML SDK with its settings, each injected from Spring properties, and loads the
 * referenced certificates and PKCS12 keystores from the classpath on demand. Each certificate or
 * keystore getter reads its resource again on every call, so nothing is cached between calls. The
 * keystore getters return a store opened with the store password. The separate alias and
 * key-password getters give callers what they need to take the private key out of that store.
 * Certificate loading goes through one private helper that turns read and parse failures into
 * IllegalArgumentException.
 */
package de.drariren.autent.sdk.saml.demo.web;

import de.drariren.autent.key.utils.KeyStoreSupporter;
import de.drariren.autent.sdk.saml.SamlConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the bean properties from the Spring configuration.
 * Reads also certificates and keystores from the classpath.
 *
 */
@Component
public class SamlConfigurationImpl implements SamlConfiguration
{

  @Value("${autent.url}")
  private String autentServiceUrl;

  /**
   * Resource paths are resolved relative to this class's package unless they begin with a slash.
   */
  @Value("${autent.certificate.sig.path}")
  private String autentServiceCertificatePath;

  @Value("${autent.certificate.enc.path}")
  private String autentXmlEncryptionCertificatePath;

  @Value("${service-provider.name}")
  private String serviceProviderName;

  @Value("${xmlsig.keystore.path}")
  private String xmlSignatureKeystorePath;

  @Value("${xmlsig.keystore.alias}")
  private String sigKeystoreAlias;

  /**
   * Opens the keystore file; the key password is only handed out to callers and not used here.
   */
  @Value("${xmlsig.keystore.password}")
  private String sigKeystorePassword;

  @Value("${xmlsig.keystore.key.password}")
  private String sigKeystoreKeyPassword;

  @Value("${xmlenc.keystore.path}")
  private String xmlDecryptionKeystorePath;

  @Value("${xmlenc.keystore.alias}")
  private String decKeystoreAlias;

  @Value("${xmlenc.keystore.password}")
  private String decKeystorePassword;

  @Value("${xmlenc.keystore.key.password}")
  private String decKeystoreKeyPassword;


  @Override
  public String getAutentSamlServiceUrl()
  {
    return this.autentServiceUrl;
  }

  @Override
  public X509Certificate getAutentSamlSignatureCertificate()
  {
    return readCertificate(this.autentServiceCertificatePath);
  }

  public X509Certificate getAutentSamlEncryptionCertificate()
  {
    return readCertificate(this.autentXmlEncryptionCertificatePath);
  }

  public String getServiceProviderName()
  {
    return this.serviceProviderName;
  }

  public KeyStore getServiceProviderSignatureKeystore()
  {
    return KeyStoreSupporter.readKeyStore(getClass().getResourceAsStream(this.xmlSignatureKeystorePath),
                                          KeyStoreSupporter.KeyStoreType.PKCS12,
                                          this.sigKeystorePassword);
  }

  public KeyStore getServiceProviderDecryptionKeystore()
  {
    return KeyStoreSupporter.readKeyStore(getClass().getResourceAsStream(this.xmlDecryptionKeystorePath),
                                          KeyStoreSupporter.KeyStoreType.PKCS12,
                                          this.decKeystorePassword);
  }

  public String getSignatureAlias()
  {
    return this.sigKeystoreAlias;
  }

  public String getDecryptionAlias()
  {
    return this.decKeystoreAlias;
  }

  public String getSignatureKeyPassword()
  {
    return this.sigKeystoreKeyPassword;
  }

  public String getDecryptionKeyPassword()
  {
    return this.decKeystoreKeyPassword;
  }

  private X509Certificate readCertificate(String path)
  {
    // The stream is closed after parsing, on success and on failure alike.
    try (
         InputStream in = getClass().getResourceAsStream(path);
        )
    {
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
      // The cast holds because an X.509 factory produces X509Certificate instances.
      return (X509Certificate)certFactory.generateCertificate(in);
    }
    catch (CertificateException e)
    {
      // Parse errors and I/O errors are both rethrown unchecked, with distinct messages that name
      // the path.
      throw new IllegalArgumentException("Could not work with Certificate from " + path, e);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Could not read Certificate from " + path, e);
    }
  }
}
