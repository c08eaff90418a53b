/*
 * Registers Spring MVC with the servlet container, which calls these three hooks so the base class
 * can build a DispatcherServlet from WebConfiguration and map it to "/". Each hook logs the array
 * it returns.
 */
package de.drariren.autent.sdk.eidservice.demo.webconfig;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.support.AbstractAnnotationConfigDispatcherServletInitializer;

public class SpringWebApplicationInitializer extends AbstractAnnotationConfigDispatcherServletInitializer
{

  private static final Logger log = LoggerFactory.getLogger(SpringWebApplicationInitializer.class);

  @Override
  protected Class<?>[] getServletConfigClasses()
  {
    final Class<?>[] servletConfigClasses = new Class<?>[]
    {
      WebConfiguration.class
    };
    log.info("servletConfigClasses: {}", Arrays.toString(servletConfigClasses));
    return servletConfigClasses;
  }


  @Override
  protected Class<?>[] getRootConfigClasses()
  {
    // Empty, so the root context gets no configuration classes and all beans are defined through
    // WebConfiguration; the log shows "[]".
    final Class<?>[] rootClasses = new Class<?>[0];
    log.info("rootClasses: {}", Arrays.toString(rootClasses));
    return rootClasses;
  }


  @Override
  protected String[] getServletMappings()
  {
    // "/" makes the dispatcher the container's default servlet, taking every request that no more
    // specific mapping claims.
    final String[] servletMappings = new String[]
    {
      "/"
    };
    log.info("servletMappings: {}", Arrays.toString(servletMappings));
    return servletMappings;
  }

}
