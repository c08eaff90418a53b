package de.drariren.autent.sdk.eidservice.demo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * EID demo application main class.
 */
@SpringBootApplication
public class EIDServiceDemoSpringBoot
{

  /**
   * Entry point.
   *
   * @param args command line arguments
   */
  public static void main(final String[] args)
  {
    // Component scanning starts from this package, so it picks up the controllers in the web
    // subpackage.
    SpringApplication.run(EIDServiceDemoSpringBoot.class, args);
  }

}
