package de.drariren.autent.crypto.utils;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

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
    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
      BigInteger.ONE, now, new Date(now.getTime() + 86_400_000L), name, keyPair.getPublic())
      .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    return new TestKeys(keyPair, certificate);
  }
}
