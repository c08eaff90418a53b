package de.drariren.autent.sdk.saml.demo.webconfig;

import de.dalrefen.gov.autent.common.Utils;

import javax.annotation.PostConstruct;

import org.opensaml.core.config.InitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.web.servlet.config.annotation.DefaultServletHandlerConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Bean for configuring the Demo-Webapplication. Exists so a fully
 * featured application can be directly run from the ApplicationServer without the need for the webapplication.xml.
 */
@Configuration
@ComponentScan(basePackages = { "de.drariren.autent.sdk.saml.demo" })
@PropertySource("classpath:saml-sdk.properties")
public class WebConfiguration
  implements
  WebMvcConfigurer
{

  private static final Logger log = LoggerFactory.getLogger(WebConfiguration.class);

  /**
   * Configures a handler for delegating unhandled requests by forwarding to the Servlet container's default servlet.
   *
   * Declares:
   *
   * <pre>
   * {@code <mvc:default-servlet-handler/> }
   * </pre>
   *
   * <em>NOTE:</em> Do not explicitly add a handler mapping to "/**" for serving static resources using a default
   * servlet is to be enabled. This can only be used if the Servlet container's default Servlet is mapped to "/" and
   * therefore cannot be remapped to a specific URL pattern as required by the current Spring WebMvc Java config
   * implementation.
   *
   * <em>NOTE:</em>
   * <em>Only one such resource can be configured to serve static resource requests, or at least one that is
   * expected to have the name "default".</em>
   */
  @Override
  public void configureDefaultServletHandling(DefaultServletHandlerConfigurer configurer)
  {
    // Without this, static resources would have no handler and return 404, because the
    // DispatcherServlet is mapped to "/"; only requests that no controller mapping matches are
    // forwarded.
    configurer.enable();
    log.info("configurer.enabled: {}", configurer);
  }

  /**
   * Initializes the SAML library with its default setup once the configuration bean has been created.
   */
  @PostConstruct
  public void initializeOpenSaml() throws InitializationException
  {
    // Runs once at context startup, before any controller handles a request, so SAML objects can
    // be built; an InitializationException here fails creation of this bean and stops the context
    // from starting.
    Utils.getInstance().initDefault();
  }
}
