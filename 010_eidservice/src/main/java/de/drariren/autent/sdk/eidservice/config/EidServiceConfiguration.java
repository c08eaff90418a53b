package de.drariren.autent.sdk.eidservice.config;

import com.sun.xml.ws.api.security.CallbackHandlerFeature;
import com.sun.xml.wss.XWSSecurityException;

import de.dalrefen.gov.autent.common.WebServiceCallbackHandler;
import de.drariren.autent.sdk.eidservice.exceptions.SecurityParameterException;
import de.drariren.autent.sdk.eidservice.exceptions.SslConfigException;
import de.drariren.autent.sdk.eidservice.wrapper.KeyStoreAccessor;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceFeature;

/**
 * Holder-interface for the configuration to initialize the autent webserver
 */
public interface EidServiceConfiguration
{

  /**
   * @return the URL to the WSDL of the eIDService
   */
  String getEidServiceWsdlUrl();

  /**
   * @return the URL to the eIDService
   */
  String getEidServiceUrl();

  /**
   * the truststore for the server-certificates of the autent-online-server
   * 
   * @return the truststore for all checks on the client-side
   */
  KeyStore getTruststore();

  /**
   * @return the certificate to verify the xml-signature of the autent-online-server
   */
  X509Certificate getXmlSignatureVerificationCertificate();

  /**
   * @return the keystore to create the xml-signature for the authentication request
   */
  KeyStoreAccessor getXmlSignatureCreationKeystore();

  /**
   * @return the keystore for a SSLContext with mutual client authentication
   */
  KeyStoreAccessor getSslKeystoreForMutualTlsAuthentication();

  /**
   * @return the binding of the TCToken
   */
  default String getTcTokenBinding()
  {
    // Implementations may override these defaults. The eID services copy the values unchanged into
    // every TCToken they build.
    return "urn:liberty:paos:2006-08";
  }

  /**
   * @return the security protocol of the TCToken
   */
  default String getTcTokenPathSecurityProtocol()
  {
    return "urn:ietf:rfc:4279";
  }

  /**
   * gets called by the autent online client to configure the binding provider
   * 
   * @param bindingProvider the binding provider to configure
   */
  void configureEidPort(BindingProvider bindingProvider);

  /**
   * @return the features for the EID port stub
   */
  default WebServiceFeature[] getEidWebServiceFeatures()
  {
    // Both the accessor and its default entry are dereferenced directly. The signature creation
    // keystore must therefore be set whenever features are requested.
    KeyStoreAccessor accessor = getXmlSignatureCreationKeystore();
    KeyStoreAccessor.KeyEntry keyEntry = accessor.getDefaultEntry();
    WebServiceCallbackHandler callbackHandler = null;

    try
    {
      // The handler pairs the server's verification certificate with the private key and
      // certificate of the client's default entry.
      callbackHandler = new WebServiceCallbackHandler(getXmlSignatureVerificationCertificate(),
                                                      keyEntry.getPrivateKey(),
                                                      keyEntry.getCertificate());
    }
    catch (XWSSecurityException e)
    {
      throw new SecurityParameterException("could not create webservice-callback-handler", e);
    }

    // Each call returns a new one-element array with its own handler.
    return new WebServiceFeature[]{ new CallbackHandlerFeature(callbackHandler)};
  }

  /**
   * This method creates a new {@link javax.net.ssl.SSLContext} from {@link #getKeyManagers()} and
   * {@link #getTrustManagers()} for the communication with the online-service
   * 
   * @return the socket factory of the created {@link javax.net.ssl.SSLContext}
   */
  default SSLSocketFactory getSslContextForEidWebservice()
  {
    SSLContext sslContext;
    try
    {
      sslContext = SSLContext.getInstance("TLS");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new SslConfigException(e);
    }

    try
    {
      // A null key manager or trust manager array makes SSLContext.init use the installed
      // defaults. The null SecureRandom selects the default random source.
      sslContext.init(getKeyManagers(), getTrustManagers(), null);
    }
    catch (KeyManagementException e)
    {
      throw new SslConfigException(e);
    }

    return sslContext.getSocketFactory();
  }

  /**
   * @return the keyManagers created from the {@link #getSslKeystoreForMutualTlsAuthentication()}
   */
  default KeyManager[] getKeyManagers()
  {
    final KeyStoreAccessor mutualClientAuthKeystore = getSslKeystoreForMutualTlsAuthentication();
    // Without a mutual TLS keystore, null is returned and SSLContext.init falls back to its
    // default key managers.
    if (mutualClientAuthKeystore != null && mutualClientAuthKeystore.getKeyStore() != null)
    {
      KeyManagerFactory keyManagerFactory;
      try
      {
        keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new SslConfigException(e);
      }

      try
      {
        // The keystore password is also used to recover the private keys, so every key in this
        // store must share that password.
        keyManagerFactory.init(mutualClientAuthKeystore.getKeyStore(),
                               mutualClientAuthKeystore.getKeystorePassword().toCharArray());
      }
      catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e)
      {
        throw new SslConfigException("keystore could not be accessed", e);
      }
      return keyManagerFactory.getKeyManagers();
    }
    return null;
  }

  /**
   * @return the trustmanagers created from {@link #getTruststore()}
   */
  default TrustManager[] getTrustManagers()
  {
    final KeyStore truststore = getTruststore();
    // Returning null here leaves the default trust managers of SSLContext.init in place.
    if (truststore == null)
    {
      return null;
    }

    TrustManagerFactory trustManagerFactory;
    try
    {
      trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(truststore);
    }
    catch (NoSuchAlgorithmException | KeyStoreException e)
    {
      throw new SslConfigException(e);
    }
    return trustManagerFactory.getTrustManagers();
  }

}
