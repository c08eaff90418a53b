/*
 * Starts the Spring Boot demo application once the BouncyCastle security provider is registered
 * with the JVM.
 */
package de.drariren.autent.sdk.saml.demo;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SamlDemoSpringBoot
{

  public static void main(String[] args)
  {
    // register the BouncyCastle provider before the application starts
    Security.addProvider(new BouncyCastleProvider());

    // Startup runs after the provider is added, so beans created during startup can already use
    // it.
    SpringApplication.run(SamlDemoSpringBoot.class, args);
  }

}
