package de.dalrefen.gov.autent.common;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.EncryptionParameters;
import org.opensaml.xmlsec.encryption.support.EncryptionConstants;
import org.opensaml.xmlsec.encryption.support.Encrypter;
import org.opensaml.xmlsec.encryption.support.KeyEncryptionParameters;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;

/**
 * Holds the signature and encryption settings of a SAML message generator.
 */
public abstract class AbstractMessageGenerator
{

  /** the signature key, null for unsigned messages */
  protected PrivateKey sigKey;

  /** the signer's certificate */
  protected X509Certificate sigCert;

  /** what the signature's KeyInfo carries */
  protected XMLSignatureHandler.SigEntryType sigType;

  /** the digest of the signature reference, e.g. "SHA-256" */
  protected String sigDigestAlg;

  /** true for RSA-PSS signatures */
  protected boolean usePSS;

  /** encrypts parts of the message, null for no encryption */
  protected Encrypter encrypter;

  /** the data and key transport algorithms and the recipient's key */
  protected EncryptionParameters encParams;

  /** the parameters that encrypt the data key for the recipient */
  protected KeyEncryptionParameters kek;

  /**
   * Sets the key that signs the messages.
   *
   * @param includeCert true to put the certificate into the signature's KeyInfo
   * @param key the signature key
   * @param cert the signer's certificate
   * @param digestAlg the digest of the signature reference, e.g. "SHA-256"
   * @param pss true for RSA-PSS, false for RSA PKCS#1 v1.5
   */
  public void setSigner(boolean includeCert, PrivateKey key, X509Certificate cert, String digestAlg, boolean pss)
  {
    sigKey = key;
    sigCert = cert;
    sigType = includeCert ? XMLSignatureHandler.SigEntryType.CERTIFICATE : XMLSignatureHandler.SigEntryType.NONE;
    sigDigestAlg = digestAlg;
    usePSS = pss;
  }

  /**
   * Encrypts for the given recipient with AES-256-GCM and RSA-OAEP.
   *
   * @param cert the recipient's encryption certificate
   */
  public void setEncrypter(X509Certificate cert)
  {
    setEncrypter(false, cert, EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES256_GCM,
                 EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
  }

  /**
   * Encrypts for the given recipient.
   *
   * @param includeCert true to put the recipient's certificate into the KeyInfo of the encrypted key
   * @param cert the recipient's encryption certificate
   * @param blockCipherUri the data encryption algorithm
   * @param keyTransportUri the key transport algorithm
   */
  public void setEncrypter(boolean includeCert, X509Certificate cert, String blockCipherUri, String keyTransportUri)
  {
    encParams = new EncryptionParameters();
    encParams.setDataEncryptionAlgorithm(blockCipherUri);
    encParams.setKeyTransportEncryptionAlgorithm(keyTransportUri);
    encParams.setKeyTransportEncryptionCredential(new BasicX509Credential(cert));
    if (includeCert)
    {
      X509KeyInfoGeneratorFactory factory = new X509KeyInfoGeneratorFactory();
      factory.setEmitEntityCertificate(true);
      encParams.setKeyTransportKeyInfoGenerator(factory.newInstance());
    }
    kek = new KeyEncryptionParameters(encParams, null);
    encrypter = new Encrypter();
  }
}
