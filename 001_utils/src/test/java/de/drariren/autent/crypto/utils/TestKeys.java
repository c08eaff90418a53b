/*
 * Creates throwaway RSA credentials and can install a certificate as the JVM trust store for a
 * while. create generates a 2048-bit RSA pair and a self-signed X.509 certificate whose issuer and
 * subject are both CN=test. asTrustAnchor writes the certificate into a temporary PKCS12 file and
 * points the javax.net.ssl trust store properties at it while the checks run. Afterwards it clears
 * both properties and deletes the file.
 */
package de.drariren.autent.crypto.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.function.Executable;

/**
 * An RSA key pair with a self-signed certificate for the tests.
 */
public record TestKeys(KeyPair keyPair, X509Certificate certificate)
{

  public static TestKeys create() throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keyPair = generator.generateKeyPair();
    X500Name name = new X500Name("CN=test");
    Date now = new Date();
    // The certificate has serial 1, is valid from now for 86,400,000 ms (24 hours) and is signed
    // with the pair's own private key.
    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
      BigInteger.ONE, now, new Date(now.getTime() + 86_400_000L), name, keyPair.getPublic())
      .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    return new TestKeys(keyPair, certificate);
  }

  /**
   * Runs the checks with the certificate as the JVM's only trust anchor (javax.net.ssl.trustStore).
   */
  public static void asTrustAnchor(X509Certificate certificate, Executable checks) throws Throwable
  {
    KeyStore store = KeyStore.getInstance("PKCS12");
    // Loading with a null stream and null password creates an empty store in memory.
    store.load(null, null);
    store.setCertificateEntry("anchor", certificate);
    File file = File.createTempFile("trust-anchors", ".p12");
    try (OutputStream out = new FileOutputStream(file))
    {
      store.store(out, "changeit".toCharArray());
    }
    // System properties are global to the JVM, so code on other threads also sees this trust store
    // while the checks run.
    System.setProperty("javax.net.ssl.trustStore", file.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    try
    {
      checks.execute();
    }
    finally
    {
      System.clearProperty("javax.net.ssl.trustStore");
      System.clearProperty("javax.net.ssl.trustStorePassword");
      file.delete();
    }
  }
}
