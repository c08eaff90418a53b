/*
 * Enables caching and defines two RequestAttributesConfig beans of the same type, told apart by
 * bean name and qualifier. Each is filled from its own property prefix, for example
 * seed-credential.attributes.mandatory[0].
 */
package de.drariren.autent.eudiwallet.relyingparty.projectconfig;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class WebAppConfig {
  @Bean(name = "seed-credential")
  @Qualifier("seed-credential")
  @ConfigurationProperties(prefix = "seed-credential.attributes")
  public RequestAttributesConfig seedCredentialAttributes(){
    return new RequestAttributesConfig();
  }

  @Bean(name = "lpid-credential")
  @Qualifier("lpid-credential")
  @ConfigurationProperties(prefix = "lpid-credential.attributes")
  public RequestAttributesConfig lpidAttributes(){
    return new RequestAttributesConfig();
  }
}
