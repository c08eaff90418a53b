/*
 * Runs the demo eID flow under the client prefix. Before each handler, eIdClientUrl is added to
 * the model, built from this controller's tc-token URL. loadTcToken returns the TC token as XML,
 * with a refresh address that points to refreshEndpoint. refreshEndpoint either shows the returned
 * error codes or fetches the result for the session and places its fields in the
 * identity-card-infos.html view. Any exception from the handlers is logged and rendered in the
 * same view with its root cause.
 */
package de.drariren.autent.sdk.eidservice.demo.web;

import de.bund.bsi.eid230.GetResultResponseType;
import de.drariren.autent.sdk.eidservice.config.EidServiceConfiguration;
import de.drariren.autent.sdk.eidservice.demo.eidservice.EidWebService;
import de.drariren.autent.sdk.eidservice.demo.utils.XmlHelper;
import de.drariren.autent.sdk.eidservice.tctoken.TCTokenType;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
@RequestMapping(ContextPaths.EID_WEB_CLIENT)
public class EidWebserviceClientController
{

  private static final Logger log = LoggerFactory.getLogger(EidWebserviceClientController.class);

  @Autowired
  private EidServiceConfiguration config;

  @ModelAttribute("eIdClientUrl")
  public String ausweisApp2Url(UriComponentsBuilder uriComponentsBuilder)
  {
    final EidWebService eidWebService = EidWebService.getInstance(config);
    // The builder Spring injects starts from the current request's base address, so appending both
    // segments gives an absolute URL ending in /eid-webservice-client/tc-token.
    final String tcTokenUrl = uriComponentsBuilder.path(ContextPaths.EID_WEB_CLIENT)
                                                  .path(ContextPaths.TC_TOKEN_PATH)
                                                  .build()
                                                  .toString();
    return eidWebService.getEidClientUrl(tcTokenUrl);
  }

  @GetMapping(path = ContextPaths.TC_TOKEN_PATH, produces = MediaType.APPLICATION_XML_VALUE)
  @ResponseBody
  public TCTokenType loadTcToken(UriComponentsBuilder uriComponentsBuilder)
  {
    final EidWebService eidWebService = EidWebService.getInstance(config);
    final String refreshAddress = uriComponentsBuilder.path(ContextPaths.EID_WEB_CLIENT)
                                                      .path(ContextPaths.REFRESH_PATH)
                                                      .build()
                                                      .toString();
    // The refresh address is this controller's refresh endpoint, /eid-webservice-client/refresh,
    // on the same base address.
    final TCTokenType tcToken = eidWebService.getTcToken(refreshAddress);
    // The whole token is marshalled to XML and logged at info level on every call.
    log.info("created tcToken: {}", XmlHelper.marshalObject(tcToken));

    return tcToken;
  }

  @GetMapping(ContextPaths.REFRESH_PATH)
  public ModelAndView refreshEndpoint(	@RequestParam("sessionId") String sessionId,
                                      @RequestParam(value = "ResultMajor", required = false) String resultMajor,
                                      @RequestParam(value = "ResultMinor", required = false) String resultMinor)
  {
    final ModelAndView modelAndView = new ModelAndView("identity-card-infos.html");

    // authentication error
    if (StringUtils.equalsIgnoreCase("error", resultMajor))
    {
      // equalsIgnoreCase is null-safe, so a missing ResultMajor falls through to the result
      // lookup. Only "error" in any case reaches this branch, and then no service call is made.
      modelAndView.addObject("result_major", resultMajor);
      modelAndView.addObject("result_minor", resultMinor);
      return modelAndView;
    }

    final EidWebService eidWebService = EidWebService.getInstance(config);
    final GetResultResponseType resultResponse = eidWebService.getEidInformation(sessionId);

    modelAndView.addObject("result", resultResponse.getResult());
    modelAndView.addObject("pdata", resultResponse.getPersonalData());
    // Optional parts of the response map to null in the model, so the view can tell "not returned"
    // apart from a false result.
    modelAndView.addObject("ageVerified", resultResponse.getFulfilsAgeVerification() == null ? null
      : resultResponse.getFulfilsAgeVerification().isFulfilsRequest());
    modelAndView.addObject("placeVerified", resultResponse.getFulfilsPlaceVerification() == null ? null
      : resultResponse.getFulfilsPlaceVerification().isFulfilsRequest());
    modelAndView.addObject("loa", resultResponse.getLevelOfAssuranceResult() == null ? null
      : resultResponse.getLevelOfAssuranceResult().value());

    return modelAndView;
  }

  /**
   * Handles any exception thrown by this controller's handlers. It logs the full stack and
   * shows the info page with the root cause.
   */
  @ExceptionHandler(Exception.class)
  public ModelAndView handleUnexpectedError(Exception ex)
  {
    // The full stack is logged before the view is built, so the page shows only the root cause.
    log.error(ex.getMessage(), ex);
    Throwable rootCause = ExceptionUtils.getRootCause(ex);
    ModelAndView modelAndView = new ModelAndView("identity-card-infos.html");
    modelAndView.addObject("rootCause", rootCause);
    return modelAndView;
  }

}
