package de.drariren.autent.crypto.utils;

import de.drariren.autent.crypto.utils.exceptions.SignatureException;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Decides whether a certificate that travels with a signed document may be trusted: it must be one of the JVM's
 * trust anchors or be issued by one (the trust store of the default TrustManagerFactory, i.e. cacerts or the store
 * named by javax.net.ssl.trustStore).
 */
public final class CertificateTrust
{

  private CertificateTrust()
  {
    // cannot be instantiated
  }

  /**
   * @param certificate the certificate that the signature carries
   * @throws SignatureException if no trust anchor of the JVM vouches for the certificate
   */
  public static void checkTrusted(final X509Certificate certificate)
  {
    try
    {
      final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore)null);
      final Set<TrustAnchor> trustAnchors = new HashSet<>();
      for ( final TrustManager trustManager : factory.getTrustManagers() )
      {
        if (trustManager instanceof X509TrustManager x509TrustManager)
        {
          for ( final X509Certificate anchor : x509TrustManager.getAcceptedIssuers() )
          {
            trustAnchors.add(new TrustAnchor(anchor, null));
          }
        }
      }
      final PKIXParameters parameters = new PKIXParameters(trustAnchors);
      // revocation lists would need the network
      parameters.setRevocationEnabled(false);
      CertPathValidator.getInstance("PKIX")
                       .validate(CertificateFactory.getInstance("X.509").generateCertPath(List.of(certificate)),
                                 parameters);
    }
    catch (final GeneralSecurityException e)
    {
      throw new SignatureException("the certificate of the signature is not trusted: " + e.getMessage(), e);
    }
  }
}
