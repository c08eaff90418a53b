package de.drariren.autent.eudiwallet.relyingparty;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the relying party. BouncyCastle is registered first, because KeyService asks for the
 * provider "BC".
 */
@SpringBootApplication
public class RelyingPartyApplication {

  static {
    Security.addProvider(new BouncyCastleProvider());
  }

  public static void main(String[] args) {
    SpringApplication.run(RelyingPartyApplication.class, args);
  }
}
