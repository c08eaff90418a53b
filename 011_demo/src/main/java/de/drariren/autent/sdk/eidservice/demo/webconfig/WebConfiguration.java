/*
 * Configures the dispatcher servlet's context. It scans the demo package for components, adds
 * eidservice-sdk.properties from the classpath to the environment, and enables default-servlet
 * forwarding.
 */
package de.drariren.autent.sdk.eidservice.demo.webconfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.web.servlet.config.annotation.DefaultServletHandlerConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@ComponentScan("de.drariren.autent.sdk.eidservice.demo")
@PropertySource("classpath:eidservice-sdk.properties")
public class WebConfiguration implements WebMvcConfigurer
{

  private static final Logger log = LoggerFactory.getLogger(WebConfiguration.class);

  @Override
  public void configureDefaultServletHandling(final DefaultServletHandlerConfigurer configurer)
  {
    // Because the dispatcher is mapped to "/", requests no handler matches, such as static files,
    // are forwarded to the container's default servlet.
    configurer.enable();
    log.info("configurer.enabled: {}", configurer);
  }

}
