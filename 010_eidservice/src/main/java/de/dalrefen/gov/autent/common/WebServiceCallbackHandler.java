package de.dalrefen.gov.autent.common;

import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.impl.callback.CertificateValidationCallback;
import com.sun.xml.wss.impl.callback.CertificateValidationCallback.CertificateValidationException;
import com.sun.xml.wss.impl.callback.SignatureKeyCallback;
import com.sun.xml.wss.impl.callback.SignatureVerificationKeyCallback;
import com.sun.xml.wss.impl.callback.TimestampValidationCallback;
import com.sun.xml.wss.impl.callback.TimestampValidationCallback.TimestampValidationException;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Hands the keys for signing and checking the SOAP messages of the eID webservice to Metro
 * (WS-Security): the own key and certificate sign, the certificate of the other side verifies.
 */
public class WebServiceCallbackHandler implements CallbackHandler
{

  private final X509Certificate serverSigVerifyCert;

  private final PrivateKey clientKey;

  private final X509Certificate clientCert;

  /**
   * @param serverSigVerifyCert the certificate that verifies the signatures of the other side
   * @param clientKey the key that signs the outgoing messages
   * @param clientCert the certificate of the signing key
   */
  public WebServiceCallbackHandler(X509Certificate serverSigVerifyCert, PrivateKey clientKey, X509Certificate clientCert)
    throws XWSSecurityException
  {
    this.serverSigVerifyCert = serverSigVerifyCert;
    this.clientKey = clientKey;
    this.clientCert = clientCert;
  }

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException
  {
    for ( Callback callback : callbacks )
    {
      if (callback instanceof SignatureKeyCallback
          && ((SignatureKeyCallback)callback).getRequest() instanceof SignatureKeyCallback.DefaultPrivKeyCertRequest)
      {
        SignatureKeyCallback.PrivKeyCertRequest request = (SignatureKeyCallback.PrivKeyCertRequest)((SignatureKeyCallback)callback).getRequest();
        request.setPrivateKey(clientKey);
        request.setX509Certificate(clientCert);
      }
      else if (callback instanceof SignatureVerificationKeyCallback
               && ((SignatureVerificationKeyCallback)callback).getRequest() instanceof SignatureVerificationKeyCallback.X509CertificateRequest)
      {
        // issuer/serial, key identifier and public key based requests all resolve to the one known certificate
        ((SignatureVerificationKeyCallback.X509CertificateRequest)((SignatureVerificationKeyCallback)callback).getRequest()).setX509Certificate(serverSigVerifyCert);
      }
      else if (callback instanceof CertificateValidationCallback)
      {
        ((CertificateValidationCallback)callback).setValidator(this::validateCertificate);
      }
      else if (callback instanceof TimestampValidationCallback)
      {
        ((TimestampValidationCallback)callback).setValidator(WebServiceCallbackHandler::validateTimestamp);
      }
      else
      {
        throw new UnsupportedCallbackException(callback);
      }
    }
  }

  /**
   * a certificate sent within a message is accepted if it is the known certificate of the other side
   */
  private boolean validateCertificate(X509Certificate certificate) throws CertificateValidationException
  {
    try
    {
      certificate.checkValidity();
    }
    catch (GeneralSecurityException e)
    {
      throw new CertificateValidationException("certificate not valid: " + certificate.getSubjectX500Principal(), e);
    }
    return certificate.equals(serverSigVerifyCert);
  }

  /**
   * the timestamp must not be expired and must not be created in the future (with the allowed clock skew)
   */
  private static void validateTimestamp(TimestampValidationCallback.Request request) throws TimestampValidationException
  {
    TimestampValidationCallback.UTCTimestampRequest timestamp = (TimestampValidationCallback.UTCTimestampRequest)request;
    Instant now = Instant.now();
    if (timestamp.getExpired() != null
        && Instant.parse(timestamp.getExpired()).plusMillis(timestamp.getMaxClockSkew()).isBefore(now))
    {
      throw new TimestampValidationException("message expired at " + timestamp.getExpired());
    }
    if (Instant.parse(timestamp.getCreated()).minusMillis(timestamp.getMaxClockSkew()).isAfter(now))
    {
      throw new TimestampValidationException("message created in the future: " + timestamp.getCreated());
    }
  }
}
