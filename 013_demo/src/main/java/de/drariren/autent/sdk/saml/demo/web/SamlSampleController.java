package de.drariren.autent.sdk.saml.demo.web;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.dalrefen.gov.autent.common.AttributeNameNPA;
import de.dalrefen.gov.autent.common.Utils;
import de.drariren.autent.saml.client.utils.ReturnedAttributesNPA;
import de.drariren.autent.sdk.saml.SamlConfiguration;
import de.drariren.autent.sdk.saml.demo.constants.ContextPaths;
import de.drariren.autent.sdk.saml.demo.constants.Views;
import de.drariren.autent.sdk.saml.exceptions.SamlException;
import de.drariren.autent.sdk.saml.utils.SamlSdkHelper;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Demo flows: AusweisApp2 sends its request by redirect binding and eIDAS by POST binding.
 * Responses come back to one receiver path, by POST or by GET.
 */
@Controller
@RequestMapping(ContextPaths.DEFAULT)
public class SamlSampleController
{

  private static final Logger log = LoggerFactory.getLogger(SamlSampleController.class);

  // In memory cache to store the decoded attributes
  private static final Cache<String, ReturnedAttributesNPA> cache = CacheBuilder.newBuilder()
                                                                                .maximumSize(10)
                                                                                .expireAfterWrite(10,
                                                                                                  TimeUnit.MINUTES)
                                                                                .build();

  // In memory cache to store the SAML responses received via redirect binding, keyed by relay state
  private static final Cache<String, String> samlCache = CacheBuilder.newBuilder()
                                                                              .maximumSize(10)
                                                                              .expireAfterWrite(10,
                                                                                                TimeUnit.MINUTES)
                                                                              .build();

  @Autowired
  private SamlConfiguration config;

  /**
   * Creates the view for the user data by storing the ReturnedAttributesNPA in a cache. At the given UriComponentsBuilder the user data page path is appended in order to load the views with
   * the user data. The userData id is added as query parameter.
   *
   * @param uriComponentsBuilder the UriComponentsBuilder where the path USER_DATA_PAGE with the user data id as query parameter is appended. see
   *          {@link ContextPaths#USER_DATA_PAGE}.
   * @param returnedAttributesNPA the returnedAttributesNPA whose user data should be shown.
   * @return the ModelAndView for the user data.
   */
  private static ModelAndView createUserDataView(UriComponentsBuilder uriComponentsBuilder,
                                                 ReturnedAttributesNPA returnedAttributesNPA)
  {
    // A random UUID is the only thing put in the redirect URL. The attributes themselves stay in
    // the cache.
    String userDataId = UUID.randomUUID().toString();
    cache.put(userDataId, returnedAttributesNPA);
    // Redirecting after the receiver means a reload of the user data page does not resend the SAML
    // response. The given builder is changed in place, so callers must not reuse it afterwards.
    return new ModelAndView("redirect:".concat(uriComponentsBuilder.path(ContextPaths.DEFAULT
                                                                         + ContextPaths.USER_DATA_PAGE)
                                                                   .queryParam("userDataId",
                                                                               userDataId)
                                                                   .build()
                                                                   .toString()));
  }

  /**
   * Runs before every handler method of this controller, so each rendered view gets the link. It
   * is not run for the exception handler, which adds the link itself.
   */
  @ModelAttribute("ausweisapp2url")
  public String getAusweisApp2Url(UriComponentsBuilder uriComponentsBuilder)
  {
    // build the url to the local test endpoint
    String tcTokenUrl = uriComponentsBuilder.path(ContextPaths.DEFAULT + ContextPaths.AUSWEISAPP2_ENTRANCE)
                                            .build()
                                            .toString();
    return SamlSdkHelper.getAusweisApp2Url(tcTokenUrl);
  }

  @ModelAttribute("eidasurl")
  public String getEidasLink(UriComponentsBuilder uriComponentsBuilder)
  {
    return uriComponentsBuilder.path(ContextPaths.DEFAULT + ContextPaths.EIDAS_ENTRANCE).build().toString();
  }

  /**
   * Forwards to the index page.
   *
   * @return The welcome page, i.e "identity-card-infos.html".
   */
  @GetMapping
  public ModelAndView loadWelcomePage()
  {
    return new ModelAndView(Views.IDENTITY_CARD_PAGE);
  }

  /**
   * Initializes the AusweisApp2 lifecycle. This method creates a new SAML Request for the AusweisApp2 case and redirects the user to the eID Service using the redirect binding.
   *
   * @return a redirect to the SAML request URL
   */
  @GetMapping(ContextPaths.AUSWEISAPP2_ENTRANCE)
  public ModelAndView ausweisApp2EntrancePoint(UriComponentsBuilder uriComponentsBuilder,
                                               HttpServletResponse response)
  {
    // define your required and optional attributes
    String[] requiredAttributes =
                                Arrays.asList(AttributeNameNPA.FamilyNames,
                                              AttributeNameNPA.GivenNames,
                                              AttributeNameNPA.DateOfBirth,
                                              AttributeNameNPA.PlaceOfResidence,
                                              AttributeNameNPA.RestrictedID,
                                              AttributeNameNPA.DocumentType,
                                              AttributeNameNPA.ResidencePermitI)
                                      .stream()
                                      .map(Enum::name)
                                      .toArray(String[]::new);
    // Attributes are passed by enum name, e.g. AttributeNameNPA.BirthName becomes "BirthName".
    String[] optionalAttributes =
                                Arrays.asList(AttributeNameNPA.BirthName,
                                              AttributeNameNPA.Nationality,
                                              AttributeNameNPA.AcademicTitle,
                                              AttributeNameNPA.ArtisticName,
                                              AttributeNameNPA.IssuingState,
                                              AttributeNameNPA.PlaceOfBirth,
                                              AttributeNameNPA.AgeVerification,
                                              AttributeNameNPA.PlaceVerification)
                                      .stream()
                                      .map(Enum::name)
                                      .toArray(String[]::new);
    // A fresh relay state per request. The GET receiver stores the response under the relay state
    // that comes back, and the follow-up page looks it up by that value.
    String relayState = UUID.randomUUID().toString();

    // The two URIs are the XML Encryption identifiers for AES-256-GCM and RSA-OAEP. The assertion
    // consumer URL points at AUTENT_RESPONSE_RECEIVER, where both the POST and GET receivers
    // listen.
    String samlRequestUrl = SamlSdkHelper.createSamlRedirectBindingUrl(config,
                                                                       relayState,
                                                                       requiredAttributes,
                                                                       optionalAttributes,
                                                                       getAssertionConsumerUrl(uriComponentsBuilder),
                                                                       18,
                                                                       "02760503150000",
                                                                       false,
                                                                       "http://www.w3.org/2009/xmlenc11#aes256-gcm",
                                                                       "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p",
                                                                       null);
    response.setHeader("Cache-Control", "no-cache, no-store"); // the response must not be cached
    response.setHeader("Pragma", "no-cache"); // the response must not be cached
    return new ModelAndView("redirect:" + samlRequestUrl);
  }

  /**
   * Initializes the eIDAS lifecycle. This method creates a new SAML Request for the eIDAS case and posts this request to the eID Service
   *
   * @return a ModelAndView for the {@link Views#EIDAS_POST_PAGE}
   */
  @GetMapping(ContextPaths.EIDAS_ENTRANCE)
  public ModelAndView eidasEntrancePoint(UriComponentsBuilder uriComponentsBuilder)
  {
    // The eIDAS request adds UseEidas and passes no optional attributes.
    String[] requiredAttributes =
                                Arrays.asList(AttributeNameNPA.FamilyNames,
                                              AttributeNameNPA.GivenNames,
                                              AttributeNameNPA.DateOfBirth,
                                              AttributeNameNPA.PlaceOfResidence,
                                              AttributeNameNPA.RestrictedID,
                                              AttributeNameNPA.UseEidas)
                                      .stream()
                                      .map(Enum::name)
                                      .toArray(String[]::new);

    // create the SAML request for the POST binding
    byte[] samlRequest = SamlSdkHelper.createSamlRequest(config, requiredAttributes, null,
                                                         getAssertionConsumerUrl(uriComponentsBuilder),
                                                         null, null, true,
                                                         "http://www.w3.org/2009/xmlenc11#aes256-gcm",
                                                         "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p",
                                                         null, null, null, null, true);

    // build the ModelAndView for the eidas post page
    ModelAndView mv = new ModelAndView(Views.EIDAS_POST_PAGE);
    // The post page gets the service URL, the request and the relay state as model values.
    mv.addObject("Action", config.getAutentSamlServiceUrl());
    // Base64 turns every 3 bytes into 4 characters, e.g. a 200 byte request into 268 characters
    // before line breaking.
    mv.addObject("SAMLRequest", Utils.breakAfter76Chars(DatatypeConverter.printBase64Binary(samlRequest)));
    // The POST receiver only logs the relay state and never uses it to look anything up, so a
    // fixed value works here.
    mv.addObject("RelayState", "Hallo"); // optional RelayState
    return mv;
  }

  /**
   * This endpoint resolves the SAMLResponse received via the POST binding, stores the decoded attributes in a cache and redirects to the user data page.
   *
   * @param samlResponse the Base64 encoded SAMLResponse
   * @param relayState the relayState from the client
   * @param uriComponentsBuilder a helper with x-forwarded-host etc.
   * @param request the http request
   * @return the user-data view
   */
  @PostMapping(value = ContextPaths.AUTENT_RESPONSE_RECEIVER)
  public ModelAndView autentResponseReceiverPost(@RequestParam("SAMLResponse") String samlResponse,
                                                 @RequestParam(value = "RelayState", required = false) String relayState,
                                                 UriComponentsBuilder uriComponentsBuilder,
                                                 HttpServletRequest request)
  {
    log.info("samlResponse: {}", samlResponse);
    log.info("relayState: {}", relayState);

    // parse the base64 encoded samlResponse
    byte[] samlResponseBytes = DatatypeConverter.parseBase64Binary(samlResponse);

    // resolve the samlResponse and return the attributes
    ReturnedAttributesNPA returnedAttributesNPA = SamlSdkHelper.resolveSamlResponse(samlResponseBytes,
                                                                                    getAssertionConsumerUrl(uriComponentsBuilder),
                                                                                    config, true);

    // store the returned attributes and create the model view
    return createUserDataView(uriComponentsBuilder, returnedAttributesNPA);
  }


  /**
   * Redirect binding receiver. The signature is checked over this request's raw query string,
   * which is only available here. An invalid signature throws before anything is cached, and the
   * exception handler shows the error.
   */
  @GetMapping(value = ContextPaths.AUTENT_RESPONSE_RECEIVER)
  public RedirectView autentResponseReceiverGet(@RequestParam("SAMLResponse") String samlResponse,
                                                @RequestParam(value = "RelayState", required = false) String relayState,
                                                UriComponentsBuilder uriComponentsBuilder,
                                                HttpServletRequest request)
  {
    log.info("samlResponse: {}", samlResponse);
    log.info("relayState: {}", relayState);

    // check signature
    SamlSdkHelper.validateSamlResponseSignatureRedirectBinding(request.getQueryString(),
                                                               config.getAutentSamlSignatureCertificate());

    // store the samlResponse under the relay state
    samlCache.put(relayState, samlResponse);

    // redirect to common page
    return new RedirectView(uriComponentsBuilder.path(ContextPaths.DEFAULT + ContextPaths.SAML_REDIRECT_ENDPOINT)
                                                .queryParam("RelayState",
                                                            relayState)
                                                .build()
                                                .toString());
  }


  /**
   * Resolves a response stored by the GET receiver. The lookup does not remove the entry, so a
   * reload within the expiry window resolves the same response again.
   */
  @GetMapping(value = ContextPaths.SAML_REDIRECT_ENDPOINT)
  public ModelAndView autentResponseReceiver(@RequestParam("RelayState") String relayState,
                                             UriComponentsBuilder uriComponentsBuilder)
  {
    String samlResponse = samlCache.getIfPresent(relayState);

    // Absent when the relay state is unknown, expired or evicted. The start page then shows the
    // error instead of an exception.
    if (samlResponse == null)
    {
      log.error("No samlResponse found");
      ModelAndView modelAndView = new ModelAndView(Views.IDENTITY_CARD_PAGE);
      modelAndView.addObject("exception", new SamlException("No SAML Response found for relay state: " + relayState));
      return modelAndView;
    }

    // resolve the samlResponse and return the attributes
    ReturnedAttributesNPA returnedAttributesNPA = SamlSdkHelper.resolveSamlResponseRedirectBinding(samlResponse,
                                                                                                   getAssertionConsumerUrl(uriComponentsBuilder),
                                                                                                   config);

    // store the returned attributes and create the model view
    return createUserDataView(uriComponentsBuilder, returnedAttributesNPA);
  }


  /**
   * This endpoint loads the view with the user data by using the given userDataId as key in the cache. If the page is
   * reloaded, or the way back to the page is triggered, then no user data are shown, because the user data are not stored any more in the cache, or if there was never any.
   *
   * @param userDataId the userDataId that is used to load that data.
   * @return the Model and View with the user data page
   */
  @GetMapping(value = ContextPaths.USER_DATA_PAGE)
  public ModelAndView showUserDataPage(@RequestParam(value = "userDataId", required = false) String userDataId)
  {
    ModelAndView modelAndView = new ModelAndView(Views.IDENTITY_CARD_PAGE);
    // The lookup does not remove the entry, so the data stays visible under this id until it
    // expires or is evicted. Without an id, pdata is null and no data is shown.
    modelAndView.addObject("pdata", userDataId == null ? null : cache.getIfPresent(userDataId));

    // get the ReturnedAttributesNPA and add the restricted id as Hex String
    ReturnedAttributesNPA attributesNPA = userDataId == null ? null : cache.getIfPresent(userDataId);
    if (attributesNPA != null)
    {
      // The restricted ID bytes are shown as lowercase hex, e.g. bytes 0x0A, 0xFF become "0aff".
      modelAndView.addObject("restrictedID", Hex.encodeHexString(attributesNPA.getRestrictedID()));
    }
    return modelAndView;
  }

  /**
   * Works on a clone, so the caller's builder still holds its original path for the redirect built
   * later in the same request.
   */
  private String getAssertionConsumerUrl(UriComponentsBuilder uriComponentsBuilder)
  {
    // the assertion consumer url is the static response receiver path on top of the current base url
    return uriComponentsBuilder.cloneBuilder()
                               .path(ContextPaths.DEFAULT + ContextPaths.AUTENT_RESPONSE_RECEIVER)
                               .build()
                               .toString();
  }

  /**
   * If an exception is not yet handled it is shown on the start page, where resource links are loaded that may be used for the AusweisApp2 or eIDAS login.
   *
   * @param ex the uncaught exception
   * @return the start page with error information
   */
  @ExceptionHandler(Exception.class)
  public ModelAndView handleException(Exception ex)
  {
    // Catches every exception from this controller's handlers, including certificate read errors
    // and SAML failures. Model attribute methods are not run for an exception handler and no
    // builder is injected here, so both links are rebuilt from the current context path.
    log.error(ex.getMessage(), ex);
    ModelAndView modelAndView = new ModelAndView(Views.IDENTITY_CARD_PAGE);
    modelAndView.addObject("exception", ex);
    modelAndView.addObject("ausweisapp2url", getAusweisApp2Url(ServletUriComponentsBuilder.fromCurrentContextPath()));
    modelAndView.addObject("eidasurl", getEidasLink(ServletUriComponentsBuilder.fromCurrentContextPath()));
    return modelAndView;
  }

}
