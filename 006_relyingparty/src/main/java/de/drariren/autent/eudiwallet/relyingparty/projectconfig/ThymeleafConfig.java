/*
 * Serves static assets from a classpath folder, renders HTML templates through a Thymeleaf engine
 * with the layout dialect, and loads localized messages from classpath property files. Spring
 * hands the application context to setApplicationContext, which stores it in a static field. The
 * viewResolver bean builds the engine, and the engine's single template resolver, from that stored
 * context, so they depend on that callback having run first. The messageSource bean is passed into
 * viewResolver and from there into the engine, so templates resolve message keys against the same
 * localization files.
 */
package de.drariren.autent.eudiwallet.relyingparty.projectconfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import nz.net.ultraq.thymeleaf.layoutdialect.LayoutDialect;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Description;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.spring6.templateresolver.SpringResourceTemplateResolver;
import org.thymeleaf.spring6.view.ThymeleafViewResolver;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ITemplateResolver;

@Slf4j
@Configuration
public class ThymeleafConfig implements WebMvcConfigurer, ApplicationContextAware {

  public static final String CLASSPATH = "classpath:";

  /**
   * Static, so getApplicationContext can hand out the context without an instance; every template
   * and view resolver built here reads it.
   */
  protected static ApplicationContext applicationContext;

  /**
   * Incremented each time a template resolver is created, so resolvers get orders 1, 2, 3 and so
   * on in creation order.
   */
  private int templateResolverLoadOrder = 1;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    log.info("Set application context: {}", applicationContext);
    ThymeleafConfig.applicationContext = applicationContext;
  }

  @Override
  public void addResourceHandlers(final ResourceHandlerRegistry registry) {
    // Get resource locations:
    List<String> resourceLocations = getResourceLocations();
    // Each asset type is mapped onto the same base locations, so adding a location to
    // getResourceLocations exposes all four asset folders beneath it.
    String[] staticLocations = resourceLocations.toArray(new String[0]);

    final var imagesPattern = "/images/**";
    // With the base "classpath:/de/drariren/autent/eudiwallet/relyingparty/resources", a request
    // for /images/logo.png is looked up in that folder's images/ subfolder.
    var imagesLocations =
      Arrays.stream(staticLocations).map(l -> l + "/images/").toArray(String[]::new);
    registry.addResourceHandler(imagesPattern).addResourceLocations(imagesLocations);
    logAddedResourceHandler(imagesPattern, imagesLocations);

    final var cssPattern = "/css/**";
    var cssLocations =
      Arrays.stream(staticLocations).map(l -> l + "/css/").toArray(String[]::new);
    registry.addResourceHandler(cssPattern).addResourceLocations(cssLocations);
    logAddedResourceHandler(cssPattern, cssLocations);

    final var fontAwesomePattern = "/fontawesome/**";
    var fontAwesomeLocations =
      Arrays.stream(staticLocations).map(l -> l + "/fontawesome/").toArray(String[]::new);
    registry.addResourceHandler(fontAwesomePattern).addResourceLocations(fontAwesomeLocations);
    logAddedResourceHandler(fontAwesomePattern, fontAwesomeLocations);

    final var jsPattern = "/js/**";
    var jsLocations = Arrays.stream(staticLocations).map(l -> l + "/js/").toArray(String[]::new);
    registry.addResourceHandler(jsPattern).addResourceLocations(jsLocations);
    logAddedResourceHandler(jsPattern, jsLocations);
  }

  private void logAddedResourceHandler(String pathPattern, String[] resourceLocation) {
    log.info("added resourceHandler (pathPattern: '{}'), (resourceLocation: '{}')",
      pathPattern,
      Arrays.toString(resourceLocation));
  }

  /**
   * Initializes the resource locations that will point the resource handler
   * to assets, e.g. style
   * sheets and js script files.
   */
  protected List<String> getResourceLocations() {
    // Returns a mutable list, so a caller or overriding subclass can append further base
    // locations.
    return new ArrayList<>(List.of("classpath:/de/drariren/autent/eudiwallet/relyingparty/resources"));
  }

  /**
   * Add the Spring Standard Dialect and the Thymeleaf Layout Dialect to the
   * template engine
   *
   * @param messageSource - The externalized text messages
   * @return A configured Template Engine
   */
  @Description("Thymeleaf Template Engine")
  public SpringTemplateEngine templateEngine(final MessageSource messageSource) {
    log.trace("Setting up Thymeleaf template engine.");
    // A new engine is built on each call; it is not a bean itself and is only reached through
    // viewResolver.
    final var templateEngine = new SpringTemplateEngine();

    injectTemplateResolvers(templateEngine);

    // The layout dialect lets templates decorate a shared layout page, and the message source
    // backs message-key expressions in templates.
    templateEngine.setEnableSpringELCompiler(true);
    templateEngine.addDialect(new LayoutDialect());
    templateEngine.setMessageSource(messageSource);
    return templateEngine;
  }

  private void injectTemplateResolvers(final SpringTemplateEngine templateEngine) {
    Set<ITemplateResolver> templateResolvers = new HashSet<>();

    // A set with a single resolver; adding more relies on their differing orders to decide which
    // is asked first.
    templateResolvers.add(templateResolver());

    templateEngine.setTemplateResolvers(templateResolvers);
  }

  private ITemplateResolver templateResolver() {
    String templatePath = "views/";
    final var templateLocation = String.format("classpath:/de/drariren/autent/eudiwallet/relyingparty/%s", templatePath);
    return createTemplateResolver(templateLocation);
  }

  private SpringResourceTemplateResolver createTemplateResolver(final String templateLocation) {
    log.info("Setting up Thymeleaf template resolver with priority '{}' and location: {}",
      templateResolverLoadOrder,
      templateLocation);
    final var templateResolver = new SpringResourceTemplateResolver();
    // Reads the static context, which is null if setApplicationContext has not yet been called.
    templateResolver.setApplicationContext(applicationContext);
    templateResolver.setPrefix(templateLocation);
    templateResolver.setTemplateMode(TemplateMode.HTML);
    templateResolver.setSuffix(".html");
    // With caching off, templates are re-read from the classpath on every render, so edits show up
    // without a restart.
    templateResolver.setCacheable(false);
    templateResolver.setCharacterEncoding(StandardCharsets.UTF_8.name());
    templateResolver.setOrder(templateResolverLoadOrder++);
    // The resolver checks that the template file exists and, if it does not, reports that it
    // cannot resolve it, so a later resolver in the order can be tried.
    templateResolver.setCheckExistence(true);
    return templateResolver;
  }

  /**
   * Thymeleaf view resolver
   *
   * @param messageSource - The externalized text messages
   * @return A Thymeleaf View Resolver
   */
  @Bean
  @Description("Thymeleaf View Resolver")
  public ThymeleafViewResolver viewResolver(final MessageSource messageSource) {
    log.trace("Setting up Thymeleaf view resolver");
    final var viewResolver = new ThymeleafViewResolver();

    // Calls the plain method directly, so the engine used here is the one created during this
    // call.
    viewResolver.setTemplateEngine(this.templateEngine(messageSource));
    viewResolver.setApplicationContext(applicationContext);

    viewResolver.setCharacterEncoding(StandardCharsets.UTF_8.name());
    // View caching is off as well, matching the non-cacheable templates.
    viewResolver.setCache(false);
    return viewResolver;
  }

  /**
   * The bean name "messageSource" is the name Spring's context looks up for its message source.
   */
  @Bean(name = "messageSource")
  public ReloadableResourceBundleMessageSource messageSource() {
    final var messageSource = new ReloadableResourceBundleMessageSource();
    List<String> localizationLocations = getLocalizationLocations();
    messageSource.setBasenames(localizationLocations.toArray(new String[0]));
    // With false, a key missing from every properties file causes an exception instead of the key
    // being shown as its text.
    messageSource.setUseCodeAsDefaultMessage(false);
    messageSource.setDefaultEncoding(StandardCharsets.UTF_8.name());
    // German is the fallback locale when no properties file matches the requested locale.
    messageSource.setDefaultLocale(Locale.GERMAN);
    return messageSource;
  }

  /**
   * Initialises the locations of the localisation properties needed and returns
   * the list of them.
   *
   * @return the list of localization path
   */
  protected List<String> getLocalizationLocations() {
    List<String> localizationLocations = new ArrayList<>();
    // Produces the basename
    // "classpath:/de/drariren/autent/eudiwallet/relyingparty/resources/localization/messages", to
    // which locale suffixes and ".properties" are appended when files are looked up.
    final var defaultTemplatePath = String.format(CLASSPATH
        + "/de/drariren/autent/eudiwallet/relyingparty/resources"
        + "/localization/messages");
    log.info("Adding localization path for default template path: {}", defaultTemplatePath);
    localizationLocations.add(defaultTemplatePath);

    return localizationLocations;
  }

  /**
   * Gives code outside Spring's bean wiring access to the context stored by setApplicationContext;
   * it returns null until that callback has run.
   */
  public static ApplicationContext getApplicationContext() {
    return applicationContext;
  }
}
