/*
 * Serves two endpoints under the /elster prefix that hand a wallet a credential offer. The entry
 * endpoint builds an openid-credential-offer link pointing back at the second endpoint and passes
 * it to a view. When the wallet calls that second endpoint, it asks the issuer for an access
 * token, pushes demo data to get a pre-authorized code, and returns the resulting offer as JSON.
 */
package de.drariren.autent.eudiwallet.relyingparty.controller;

import static java.lang.String.format;

import de.drariren.autent.eudiwallet.relyingparty.constants.Endpoints;
import de.drariren.autent.eudiwallet.relyingparty.helper.CredentialOfferHelper;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

@Slf4j
@AllArgsConstructor
@Controller
@RequestMapping(Endpoints.ELSTER_CONTROLLER_PATH) // NOSONAR
public class ElsterMockController
{

  /**
   * Injected through the Lombok all-args constructor; it does all the issuer calls.
   */
  private final CredentialOfferHelper credentialOfferHelper;



  @GetMapping(Endpoints.ELSTER_CREDENTIAL_OFFER_ENTRY_POINT)
  public ModelAndView createCredentialOfferQrCode(UriComponentsBuilder uriComponentsBuilder)
  {
    // Clones so the builder Spring injected for this request stays unchanged, then keeps its base
    // and appends the full /elster/get-credential-offer path.
    var credentialOfferUrl = uriComponentsBuilder.cloneBuilder()
        .path(Endpoints.ELSTER_CONTROLLER_PATH + Endpoints.ELSTER_GET_CREDENTIAL_OFFER)
        .build()
        .toString();
    // Percent-encodes reserved characters such as ':' and '/', so the whole URL fits into one
    // query parameter value.
    var encodedUrl = UriUtils.encode(credentialOfferUrl, "UTF-8");

    var openWalletUrl = "openid-credential-offer://";
    var encodedOpenWalletUrl = format("%s?credential_offer_uri=%s", openWalletUrl, encodedUrl);

    var modelAndView = new ModelAndView("credential-offer");
    modelAndView.addObject("credentialOfferEndpoint", encodedOpenWalletUrl);
    return modelAndView;
  }

  @SneakyThrows
  @GetMapping(Endpoints.ELSTER_GET_CREDENTIAL_OFFER)
  public ResponseEntity<String> getCredentialOffer()
  {
    // The order is fixed: the token authorizes the push, and the push response supplies the code
    // the offer embeds.
    var accessToken = credentialOfferHelper.requestAccessToken();
    var preAuthCode = credentialOfferHelper.pushLpidDataToProvider(accessToken);
    var credentialOfferJson = credentialOfferHelper.generateCredentialOffer(preAuthCode);

    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.setContentType(MediaType.APPLICATION_JSON);

    return new ResponseEntity<String>(credentialOfferJson.toString(),
                                      httpHeaders,
                                      HttpStatus.OK);
  }
}
