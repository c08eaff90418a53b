/*
 * Serves the root path by rendering identity-card-infos.html with only eIdClientUrl set. That URL
 * is built from the tc-token URL the same way EidWebserviceClientController builds it, so the
 * welcome page links to the same flow.
 */
package de.drariren.autent.sdk.eidservice.demo.web;

import de.drariren.autent.sdk.eidservice.config.EidServiceConfiguration;
import de.drariren.autent.sdk.eidservice.demo.eidservice.EidWebService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
@RequestMapping(ContextPaths.WELCOME_PAGE)
public class WelcomePageController
{

  @Autowired
  private EidServiceConfiguration config;

  @GetMapping
  public ModelAndView loadWelcomePage(UriComponentsBuilder uriComponentsBuilder)
  {
    final ModelAndView modelAndView = new ModelAndView("identity-card-infos.html");
    final EidWebService eidWebService = EidWebService.getInstance(config);
    // The client-prefix and tc-token segments are appended to the request's base address. This
    // must match the mapping of EidWebserviceClientController.loadTcToken.
    final String tcTokenUrl = uriComponentsBuilder.path(ContextPaths.EID_WEB_CLIENT)
                                                  .path(ContextPaths.TC_TOKEN_PATH)
                                                  .build()
                                                  .toString();

    // This is the only model entry here; the result fields that refreshEndpoint sets are absent on
    // this page.
    modelAndView.addObject("eIdClientUrl", eidWebService.getEidClientUrl(tcTokenUrl));

    return modelAndView;
  }
}
