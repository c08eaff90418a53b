package de.drariren.autent.sdk.saml.demo.webconfig;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.config.annotation.DelegatingWebMvcConfiguration;
import org.springframework.web.servlet.support.AbstractAnnotationConfigDispatcherServletInitializer;

/**
 * Establishes the DispatcherServlet in front of the application to direct requests. Exists so that it is only required
 * to run a java webserver without the need for an .xml configuration. Serves as alternative for the 'web.xml'.
 */
public class SpringWebApplicationInitializer
    extends
    AbstractAnnotationConfigDispatcherServletInitializer
{

  private static final Logger log = LoggerFactory.getLogger(SpringWebApplicationInitializer.class);

  /**
   * Forces request-dispatching to start at root url
   *
   * @return array of url-mappings within the application that will point to the DispatcherServlet.
   */
  @Override
  protected String[] getServletMappings()
  {
    // Mapping to "/" makes the DispatcherServlet replace the container's default servlet, so
    // static files are served only because WebConfiguration enables default servlet handling.
    String[] servletMappings = new String[]
    {
      "/"
    };
    log.info("servletMappings: {}", Arrays.toString(servletMappings));
    return servletMappings;
  }

  /**
   * Instructs the Spring framework what configuration-files to load. Can be used to split the application-context in
   * multiple configuration files.
   *
   * @return array of configuration classes which will be loaded by Spring to build the application-context.
   */
  @Override
  protected Class<?>[] getRootConfigClasses()
  {
    // Left empty, so there are no root context beans; every bean, including those found by the
    // component scan, lives in the servlet context.
    Class<?>[] rootClasses = new Class<?>[]
    {};
    log.info("rootClasses: {}", Arrays.toString(rootClasses));
    return rootClasses;
  }

  /**
   * WebConfiguration builds the DispatcherServlet's own context.
   * DelegatingWebMvcConfiguration sets up Spring MVC there and applies WebConfiguration to it.
   */
  @Override
  protected Class<?>[] getServletConfigClasses()
  {
    Class<?>[] servletConfigClasses = new Class<?>[]
    {
      WebConfiguration.class, DelegatingWebMvcConfiguration.class
    };
    log.info("servletConfigClasses: {}", Arrays.toString(servletConfigClasses));
    return servletConfigClasses;
  }
}
