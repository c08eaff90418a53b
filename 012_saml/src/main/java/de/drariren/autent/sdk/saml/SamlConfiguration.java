/*
 * Interface that SDK users implement to supply the Autent service URL, its certificates, the
 * service provider name, keystores, aliases and key passwords. The default methods build on these
 * getters: the key pair methods pass keystore, alias and password to KeySupport to get a
 * certificate with its private key. The others build the local eID client URL and classify user
 * agents as mobile.
 */
package de.drariren.autent.sdk.saml;

import de.drariren.autent.sdk.saml.utils.KeySupport;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Locale;

import net.shibboleth.utilities.java.support.collection.Pair;

import org.apache.commons.lang.StringUtils;

/**
 * Basic "Custom Config" interface that can be implemented by the sdk user to
 * provide several configuration options that are relevant to generate
 * {@link AuthnRequest}s.
 */
public interface SamlConfiguration
{

  public String getAutentSamlServiceUrl();

  public X509Certificate getAutentSamlSignatureCertificate();

  public X509Certificate getAutentSamlEncryptionCertificate();

  public String getServiceProviderName();

  public KeyStore getServiceProviderSignatureKeystore();

  public KeyStore getServiceProviderDecryptionKeystore();

  public String getSignatureAlias();

  public String getDecryptionAlias();

  public String getSignatureKeyPassword();

  public String getDecryptionKeyPassword();

  /**
   * Each call reads the keystore, alias and password getters again, so a changed configuration is
   * picked up on the next call.
   */
  default public Pair<X509Certificate, PrivateKey> getSignatureKeyPair()
  {
    return KeySupport.getCertificateAndKey(getServiceProviderSignatureKeystore(), getSignatureAlias(),
                                           getSignatureKeyPassword());
  }

  default public Pair<X509Certificate, PrivateKey> getDecryptionKeyPair()
  {
    return KeySupport.getCertificateAndKey(getServiceProviderDecryptionKeystore(), getDecryptionAlias(),
                                           getDecryptionKeyPassword());
  }

  /**
   * Both variants point to port 24727 on the loopback address and end with the tcTokenURL
   * parameter name, so the caller appends the TC token URL. Mobile devices get the eid scheme and
   * desktops get http.
   */
  default public String getAusweisApp2Url(boolean isMobile)
  {
    return isMobile ? "eid://127.0.0.1:24727/eID-Client?tcTokenURL=" : "http://127.0.0.1:24727/eID-Client?tcTokenURL=";
  }

  default public boolean isMobileDevice(String userAgent)
  {
    if (StringUtils.isBlank(userAgent)) return false;

    // Lowercasing makes the matches case-insensitive. For example, "Mozilla/5.0 (iPhone; ...)"
    // contains "iphone" and gives true, while a blank or null agent has already returned false.
    userAgent = userAgent.toLowerCase(Locale.ENGLISH);
    boolean comesFromMobileDevice = false;
    if (userAgent.contains("ipad")) comesFromMobileDevice = true;
    if (userAgent.contains("iphone")) comesFromMobileDevice = true;
    if (userAgent.contains("ipod")) comesFromMobileDevice = true;
    if (userAgent.contains("android")) comesFromMobileDevice = true;
    return comesFromMobileDevice;
  }
}
