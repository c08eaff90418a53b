package de.dalrefen.gov.autent.common;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import net.shibboleth.utilities.java.support.security.SecureRandomIdentifierGenerationStrategy;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;

/**
 * Helpers shared by the SAML and the eID-Server parts.
 */
public final class Utils
{

  /**
   * character set of every message this project writes or reads
   */
  public static final String ENCODING = "UTF-8";

  private static final Utils INSTANCE = new Utils();

  private final SecureRandomIdentifierGenerationStrategy idGenerator = new SecureRandomIdentifierGenerationStrategy();

  private Utils()
  {
  }

  /**
   * @return the shared instance
   */
  public static Utils getInstance()
  {
    return INSTANCE;
  }

  /**
   * Creates a random identifier of hex digits; callers prefix it with "_" to make it a valid xs:ID.
   *
   * @return the identifier
   */
  public String generateUniqueID()
  {
    return idGenerator.generateIdentifier(false);
  }

  /**
   * Initializes OpenSAML with its default configuration.
   *
   * @throws InitializationException if OpenSAML can not be initialized
   */
  public void initDefault() throws InitializationException
  {
    InitializationService.initialize();
  }

  /**
   * Breaks a (base64) text into lines of at most 76 characters.
   *
   * @param text the text
   * @return the text with line breaks
   */
  public static String breakAfter76Chars(String text)
  {
    StringBuilder result = new StringBuilder(text.length() + text.length() / 76 + 1);
    for ( int i = 0 ; i < text.length() ; i += 76 )
    {
      if (i > 0)
      {
        result.append('\n');
      }
      result.append(text, i, Math.min(text.length(), i + 76));
    }
    return result.toString();
  }

  /**
   * Reads a stream to its end.
   *
   * @param in the stream
   * @return all bytes read
   * @throws IOException if the stream can not be read
   */
  public static byte[] readBytesFromStream(InputStream in) throws IOException
  {
    return in.readAllBytes();
  }

  /**
   * Reads a certificate.
   *
   * @param in the encoded certificate (DER or PEM)
   * @param type the certificate type, "x509" for X.509
   * @return the certificate
   * @throws CertificateException if the certificate can not be read
   */
  public static Certificate readCert(InputStream in, String type) throws CertificateException
  {
    return CertificateFactory.getInstance(type).generateCertificate(in);
  }

  /**
   * Reads a private key and its certificate from a key store.
   *
   * @param in the key store
   * @param storeType the key store type, for example "PKCS12"
   * @param pin the password of the store and of the key
   * @param alias the alias of the key entry, null for the first key entry
   * @return the key and the certificate
   * @throws GeneralSecurityException if the store or the key can not be read
   * @throws IOException if the store can not be read
   */
  public static X509KeyPair readKeyAndCert(InputStream in, String storeType, char[] pin, String alias)
    throws GeneralSecurityException, IOException
  {
    KeyStore store = KeyStore.getInstance(storeType);
    store.load(in, pin);
    String keyAlias = alias;
    if (keyAlias == null)
    {
      for ( String name : Collections.list(store.aliases()) )
      {
        if (store.isKeyEntry(name))
        {
          keyAlias = name;
          break;
        }
      }
    }
    Key key = keyAlias == null ? null : store.getKey(keyAlias, pin);
    if (!(key instanceof PrivateKey))
    {
      throw new KeyStoreException("no private key found for alias " + alias);
    }
    return new X509KeyPair((PrivateKey)key, (X509Certificate)store.getCertificate(keyAlias));
  }

  /**
   * A private key with its certificate.
   */
  public static final class X509KeyPair
  {

    private final PrivateKey key;

    private final X509Certificate cert;

    X509KeyPair(PrivateKey key, X509Certificate cert)
    {
      this.key = key;
      this.cert = cert;
    }

    public PrivateKey getKey()
    {
      return key;
    }

    public X509Certificate getCert()
    {
      return cert;
    }
  }
}
