/*
 * Runs a test relying party for a wallet presentation flow: it serves the pages, the request
 * objects the wallet fetches, and the endpoint the wallet posts its answer to. A page load creates
 * a workflow session in the shared cache. The session is keyed by a random state and holds a nonce
 * and an ephemeral EC key pair. The page gets links that pass client_id and a request_uri to the
 * wallet; the request_uri points at /rp-auth-request or its cross-browser twin. The wallet posts
 * an encrypted vp_token to /rp-auth-response, which decrypts it, assigns a response_code and
 * answers with a redirect. /success or /error-response then look the session up by that code,
 * while /workflow-state lets a page poll until the code exists.
 */
package de.drariren.autent.eudiwallet.relyingparty.controller;

import static de.drariren.autent.eudiwallet.relyingparty.constants.CredentialFormat.MDOC;
import static de.drariren.autent.eudiwallet.relyingparty.constants.CredentialFormat.SD_JWT_VC;
import static de.drariren.autent.eudiwallet.relyingparty.constants.LevelOfAssurance.HIGH;
import static de.drariren.autent.eudiwallet.relyingparty.constants.LevelOfAssurance.SUBSTANTIAL;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.jwk.Curve;

import de.drariren.autent.eudiwallet.mdl.verifier.MdocResponseParser;
import de.drariren.autent.eudiwallet.relyingparty.cache.WorkflowSessionCache;
import de.drariren.autent.eudiwallet.relyingparty.constants.CredentialFormat;
import de.drariren.autent.eudiwallet.relyingparty.constants.CredentialType;
import de.drariren.autent.eudiwallet.relyingparty.constants.LevelOfAssurance;
import de.drariren.autent.eudiwallet.relyingparty.constants.WorkflowState;
import de.drariren.autent.eudiwallet.relyingparty.helper.JwtDecryption;
import de.drariren.autent.eudiwallet.relyingparty.helper.RelyingPartyHelper;
import de.drariren.autent.eudiwallet.relyingparty.helper.SdJwtHandler;
import de.drariren.autent.eudiwallet.relyingparty.model.WorkflowSessionModel;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.coyote.BadRequestException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * This controller could be considered as a set of REST APIs that are sufficient for testing behaviour of a generic OIDC4VP-enabled
 * Relying Party.
 */
@Slf4j
@Controller
@RequestMapping("/")
@RequiredArgsConstructor
public class TestClientController {

  /**
   * Base wallet URL; openWalletUri appends client_id and request_uri to it to build every wallet
   * link on the pages.
   */
  @Value("${rp.open.wallet.url}")
  private String openWalletUrl;

  public static final String VP_TOKEN_NAME = "vp_token";
  public static final String STATE_NAME = "state";
  public static final String REQUEST_PARAMETER_LOA = "loa";
  public static final String REQUEST_PARAMETER_FORMAT = "format";
  public static final String REQUEST_PARAMETER_RAR_TYPE = "rar_type";
  public static final String RESPONSE_CODE_PARAMETER = "response_code";
  /**
   * Sessions written here in one request are read by later ones, by state or by response code, and
   * possibly from another browser.
   */
  private final WorkflowSessionCache workflowSessionCache;
  private final RelyingPartyHelper rpHelper;

  @SneakyThrows
  @GetMapping("/")
  public ModelAndView loadPage(HttpSession httpSession, UriComponentsBuilder uriComponentsBuilder) {
    var workflowSession = storeNewWorkflowSession(httpSession.getId());

    var modelAndView = new ModelAndView("main-page");
    modelAndView.addObject(STATE_NAME, workflowSession.getState());

    // These links carry neither loa nor format, so the request endpoint falls back to HIGH and
    // leaves the session's requested format as it was.
    addRarLinks(uriComponentsBuilder, workflowSession, modelAndView);
    addActivationLinks(uriComponentsBuilder, workflowSession, SD_JWT_VC, modelAndView);
    // Called once per format; the model key gets the format identifier as a suffix, so the view
    // receives two separate lists.
    addActivationLinks(uriComponentsBuilder, workflowSession, MDOC, modelAndView);

    modelAndView.addObject("startWorkflow", "/start");
    modelAndView.addObject("startCredentialOffer", "/elster/credential-offer-entry");
    // The page polls this URL to learn when the wallet has answered and where to go next.
    modelAndView.addObject("linkToWorkflowState", uriComponentsBuilder.cloneBuilder()
        .path("/workflow-state")
        .pathSegment(workflowSession.getState())
        .build()
        .toString()
    );

    return modelAndView;
  }

  /**
   * For each credential type, builds two request URIs that differ only in loa and wraps each in a
   * wallet link, giving one list entry per CredentialType value.
   */
  private void addActivationLinks(UriComponentsBuilder uriComponentsBuilder,
      WorkflowSessionModel workflowSession, CredentialFormat credentialFormat,
      ModelAndView modelAndView) {
    var activationLinks = new ArrayList<ActivationLink>();

    for (CredentialType credentialType : CredentialType.values()) {
      var requestUriLoaSubstantial = authReqUri(
          uriComponentsBuilder,
          workflowSession.getState(),
          SUBSTANTIAL,
          credentialFormat,
          credentialType
      );
      var openAaLinkLoaSubstantial = openWalletUri(requestUriLoaSubstantial);

      var requestUriLoaHigh = authReqUri(
          uriComponentsBuilder,
          workflowSession.getState(),
          HIGH,
          credentialFormat,
          credentialType
      );
      var openAaLinkLoaHigh = openWalletUri(requestUriLoaHigh);

      // The high link goes first to match the record's component order, though it is computed
      // second.
      activationLinks.add(new ActivationLink(credentialType, openAaLinkLoaHigh, openAaLinkLoaSubstantial));
    }

    modelAndView.addObject("activationLinks" + credentialFormat.getIdentifier(), activationLinks);
  }

  /**
   * Unlike the activation links, these point straight at the request endpoint and are not wrapped
   * in a wallet link.
   */
  private void addRarLinks(UriComponentsBuilder uriComponentsBuilder, WorkflowSessionModel workflowSession, ModelAndView modelAndView) {
    var rarLinks = new ArrayList<RarLink>();

    for (CredentialType credentialType : CredentialType.values()) {
      var rarLink = new RarLink(
          credentialType,
          authReqUri(
              uriComponentsBuilder,
              workflowSession.getState(),
              null,
              null,
              credentialType
          )
      );
      rarLinks.add(rarLink);
    }

    modelAndView.addObject("rarLinks", rarLinks);
  }

  @SneakyThrows
  @GetMapping("/start")
  public ModelAndView loadStartPage() {

    var modelAndView = new ModelAndView("start-page");
    modelAndView.addObject("startMembership", "/membership");
    modelAndView.addObject("startRegisterAsInterested", "/register-as-interested");

    return modelAndView;
  }

  @SneakyThrows
  @GetMapping("/register-as-interested")
  public ModelAndView loadRegisterAsInterestedPage(HttpSession httpSession,
      UriComponentsBuilder uriComponentsBuilder) {
    var workflowSession = storeNewWorkflowSession(httpSession.getId());
    // The membership flag later picks the final screen in success.
    workflowSession.setMembership(false);

    var modelAndView = new ModelAndView("interested-page");
    var walletLinks = new ArrayList<WalletRequestUris>();

    for (CredentialType credentialType : CredentialType.values()) {
      var sdJwtRequestUri = authReqUri(
          uriComponentsBuilder,
          workflowSession.getState(),
          SUBSTANTIAL,
          SD_JWT_VC,
          credentialType
      );
      var sdJwtUrl = openWalletUri(sdJwtRequestUri);

      var mdocRequestUri = authReqUri(
          uriComponentsBuilder,
          workflowSession.getState(),
          SUBSTANTIAL,
          MDOC,
          credentialType
      );
      var mdocUrl = openWalletUri(mdocRequestUri);

      // Built inline because authReqUri always uses the /rp-auth-request path; the cross-browser
      // endpoint also marks the session as cross-browser when fetched.
      var authRequestUrlForCrossBrowserSdJwt = uriComponentsBuilder.cloneBuilder()
          .path("/rp-auth-request-cross-browser")
          .pathSegment(workflowSession.getState())
          .queryParam(REQUEST_PARAMETER_LOA, SUBSTANTIAL)
          .queryParam(REQUEST_PARAMETER_FORMAT, SD_JWT_VC)
          .queryParam(REQUEST_PARAMETER_RAR_TYPE, credentialType)
          .build()
          .toString();
      // The QR target is still a wallet link; it differs from sdJwtUrl only in the path inside
      // request_uri.
      var sdJwtQrCodeUrl = openWalletUri(authRequestUrlForCrossBrowserSdJwt);

      var authRequestUrlForCrossBrowserMDoc = uriComponentsBuilder.cloneBuilder()
          .path("/rp-auth-request-cross-browser")
          .pathSegment(workflowSession.getState())
          .queryParam(REQUEST_PARAMETER_LOA, SUBSTANTIAL)
          .queryParam(REQUEST_PARAMETER_FORMAT, MDOC)
          .queryParam(REQUEST_PARAMETER_RAR_TYPE, credentialType)
          .build()
          .toString();
      var mdocQrCodeUrl = openWalletUri(authRequestUrlForCrossBrowserMDoc);

      var walletRequestUris = new WalletRequestUris(credentialType, sdJwtUrl, sdJwtQrCodeUrl, mdocUrl, mdocQrCodeUrl);
      walletLinks.add(walletRequestUris);
    }

    modelAndView.addObject("wallet_link_urls", walletLinks);
    modelAndView.addObject("linkToWorkflowState", uriComponentsBuilder.cloneBuilder()
        .path("/workflow-state")
        .pathSegment(workflowSession.getState())
        .build()
        .toString()
    );

    return modelAndView;
  }

  @SneakyThrows
  @GetMapping("/membership")
  public ModelAndView loadMembershipPage(HttpSession httpSession, UriComponentsBuilder uriComponentsBuilder) {
    var workflowSession = storeNewWorkflowSession(httpSession.getId());
    workflowSession.setMembership(true);

    var modelAndView = new ModelAndView("membership-page");
    var walletLinks = new ArrayList<MembershipRequestUris>();

    for (CredentialType credentialType : CredentialType.values()) {
      var sdJwtRequestUri = authReqUri(
          uriComponentsBuilder,
          workflowSession.getState(),
          HIGH,
          SD_JWT_VC,
          credentialType
      );
      var sdJwtUrl = openWalletUri(sdJwtRequestUri);
      var mdocRequestUri = authReqUri(
          uriComponentsBuilder,
          workflowSession.getState(),
          HIGH,
          MDOC,
          credentialType
      );
      var mdocUrl = openWalletUri(mdocRequestUri);
      walletLinks.add(new MembershipRequestUris(credentialType, sdJwtUrl, mdocUrl));
    }

    modelAndView.addObject("wallet_link_urls", walletLinks);

    return modelAndView;
  }

  @SneakyThrows
  @GetMapping("/rp-auth-request/{state}")
  public ResponseEntity<String> createRarJwtRequest(@PathVariable("state") String state,
      @RequestParam(name = REQUEST_PARAMETER_LOA) Optional<LevelOfAssurance> loa,
      @RequestParam(name = REQUEST_PARAMETER_FORMAT) Optional<CredentialFormat> format,
      @RequestParam(name = REQUEST_PARAMETER_RAR_TYPE) CredentialType requestType,
      UriComponentsBuilder uriComponentsBuilder) {

    var workflowSession = workflowSessionCache.getWorkflowSession(state);
    if (workflowSession == null) {
      return ResponseEntity.badRequest().contentType(MediaType.TEXT_PLAIN).body("Illegal state-parameter value: " + state);
    }
    // A given format overwrites the session's requested format, which success later uses to choose
    // SD-JWT or mdoc validation.
    format.ifPresent(workflowSession::setRequestedCredentialFormat);

    var requestAttributesConfig = requestType.getAttributesConfig();
    var rarJwt = rpHelper.createRarJws(uriComponentsBuilder, loa.orElse(HIGH), requestAttributesConfig, workflowSession);

    var httpHeaders = new HttpHeaders();
    httpHeaders.setContentType(MediaType.TEXT_PLAIN);
    return new ResponseEntity<>(rarJwt.serialize(), httpHeaders, HttpStatus.OK);
  }

  @SneakyThrows
  @GetMapping("/rp-auth-request-cross-browser/{state}")
  public ResponseEntity<String> createRarJwtRequestCrossBrowser(@PathVariable("state") String state,
      @RequestParam(name = REQUEST_PARAMETER_LOA) Optional<LevelOfAssurance> loa,
      @RequestParam(name = REQUEST_PARAMETER_FORMAT) Optional<CredentialFormat> format,
      @RequestParam(name = REQUEST_PARAMETER_RAR_TYPE) CredentialType credentialType,

      UriComponentsBuilder uriComponentsBuilder) {

    var workflowSession = workflowSessionCache.getWorkflowSession(state);
    if (workflowSession == null) {
      return ResponseEntity.badRequest().contentType(MediaType.TEXT_PLAIN).body("Illegal state-parameter value: " + state);
    }
    format.ifPresent(workflowSession::setRequestedCredentialFormat);
    // With this flag set, success shows a continue-in-origin-browser page, rather than failing,
    // when opened in a browser with a different session id.
    workflowSession.setCrossBrowserWorkflow(true);

    var rarJwt = rpHelper.createRarJws(uriComponentsBuilder, loa.orElse(SUBSTANTIAL), credentialType.getAttributesConfig (), workflowSession);

    var httpHeaders = new HttpHeaders();
    httpHeaders.setContentType(MediaType.TEXT_PLAIN);
    return new ResponseEntity<>(rarJwt.serialize(), httpHeaders, HttpStatus.OK);
  }

  @SneakyThrows
  @PostMapping("/rp-auth-response")
  public void receivePostAuthResponse(HttpServletResponse response, UriComponentsBuilder uriComponentsBuilder,
      @RequestParam(VP_TOKEN_NAME) String encryptedJwtStr,
      @RequestParam(STATE_NAME) String state) {
    var workflowSession = workflowSessionCache.getWorkflowSession(state);
    if (workflowSession == null) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      response.setContentType(MediaType.TEXT_PLAIN_VALUE);
      response.getWriter().write(String.format("No workflow session found for the give state: %s", state));
      return;
    }

    try {
      var encryptedAuthResponseJwe = JWEObject.parse(encryptedJwtStr);
      // Decrypts with the private half of the session's ephemeral key pair; the same JWE object,
      // now holding the plaintext, is what gets stored.
      JwtDecryption.decryptPayload(workflowSession.getRpEphPriv(), encryptedAuthResponseJwe);
      workflowSession.setDecryptedAuthResponse(encryptedAuthResponseJwe);
    } catch (Exception ex) {
      log.info(ex.getMessage());
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      response.getWriter().write("Could not parse or decrypt the auth response");
      return;
    }

    // The response code is created only after decryption succeeds, so a set code always means a
    // decrypted response is present.
    String response_code = UUID.randomUUID().toString();
    workflowSession.setResponseCode(response_code);

    // Must be written back before the redirect is sent, because success, error-response and the
    // poller read the session from the cache.
    workflowSessionCache.updateWorkflowSession(workflowSession);

    var responseBody = RelyingPartyHelper.OBJECT_MAPPER.createObjectNode();

    String redirectUri;
    // The session's error flag decides the target; both targets carry the same response_code, e.g.
    // /success?response_code=<uuid>.
    if (workflowSession.isErrorResponse()) {
      redirectUri = uriComponentsBuilder.cloneBuilder()
          .path("/error-response")
          .queryParam(RESPONSE_CODE_PARAMETER, response_code)
          .build()
          .toString();
    } else {
      redirectUri = uriComponentsBuilder.cloneBuilder()
          .path("/success")
          .queryParam(RESPONSE_CODE_PARAMETER, response_code)
          .build()
          .toString();
    }
    responseBody.put("redirect_uri", redirectUri);

    // The body is a JSON object with the single field redirect_uri.
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("application/json");
    response.getWriter().write(responseBody.toString());
  }

  @SneakyThrows
  @GetMapping("/success")
  public ModelAndView success(HttpSession httpSession,
      @RequestParam(name = RESPONSE_CODE_PARAMETER) String response_code,
      UriComponentsBuilder uriComponentsBuilder) {
    var workflowSession = workflowSessionCache.getWorkflowSessionByResponseCode(response_code);
    if (!httpSession.getId().equals(workflowSession.getSessionId())) {
      if (workflowSession.isCrossBrowserWorkflow()) {
        return new ModelAndView("continue-in-origin-browser");
      } else {
        throw new BadRequestException("There is no session for the given response_code");
      }
    }
    String viewName = workflowSession.isMembership() ? "membership-final-screen" : "interested-final-screen";
    var modelAndView = new ModelAndView(viewName);
    var decryptedJweResponse = workflowSession.getDecryptedAuthResponse();

    String payload = decryptedJweResponse.getPayload().toString();
    log.debug("JWE header: {}", decryptedJweResponse.getHeader().toString());
    log.debug("decrypted payload: {}", payload);

    // The decrypted payload is a form-style string; for "vp_token=abc&state=xyz",
    // getFirst(VP_TOKEN_NAME) returns "abc".
    var payloadParameterMap = UriComponentsBuilder.newInstance()
        .query(payload)
        .build()
        .getQueryParams();
    String vpToken = payloadParameterMap.getFirst(VP_TOKEN_NAME);

    // Only SD_JWT_VC takes this branch; any other stored format, or none at all, goes to mdoc
    // parsing.
    if (SD_JWT_VC.equals(workflowSession.getRequestedCredentialFormat())) {
      var sdJwt = SdJwtHandler.getSdJwtByVpToken(vpToken);
      // Checked against the ephemeral private key, the session nonce and the fixed client id. A
      // failed check still shows the disclosures but sets validationFailed.
      boolean isSdJwtValid = SdJwtHandler.isValid(sdJwt, workflowSession.getRpEphPriv(),
          workflowSession.getNonce(), "eudiTestClient");
      if (!isSdJwtValid) {
        modelAndView.addObject("validationFailed", true);
      }
      modelAndView.addObject("disclosures", SdJwtHandler.getDisclosureKeyValueMap(sdJwt));

    } else {
      var parsedMdocResponse = MdocResponseParser.parseMdoc(vpToken);
      // The mdoc nonce is read from the JWE header's apu value and passed on together with the
      // response URI and the trusted issuers.
      var mdocGeneratedNonce = decryptedJweResponse.getHeader().getAgreementPartyUInfo().toString();
      log.debug("retrieved mdocGeneratedNonce from JWE header: {}", mdocGeneratedNonce);
      boolean isMdocValid = MdocResponseParser.isMdocValid(parsedMdocResponse, workflowSession.getRpEphPriv(),
          "eudiTestClient", rpHelper.buildUriPath(uriComponentsBuilder, "/rp-auth-response"), workflowSession.getNonce(), mdocGeneratedNonce,
          rpHelper.getTrustedMdocIssuers());

      if (!isMdocValid) {
        modelAndView.addObject("validationFailed", true);
      }
      modelAndView.addObject("disclosures", parsedMdocResponse.getData());
    }

    return modelAndView;
  }

  @SneakyThrows
  @GetMapping("/error-response")
  public ModelAndView oauthError(@RequestParam(name = RESPONSE_CODE_PARAMETER) String response_code) {
    var workflowSession = workflowSessionCache.getWorkflowSessionByResponseCode(response_code);

    var payloadParameterMap = workflowSession.getPayloadParameterMap();
    String error = formDecode(payloadParameterMap.getFirst("error"));
    String errorDescription = formDecode(payloadParameterMap.getFirst("error_description"));
    String errorUri = formDecode(payloadParameterMap.getFirst("error_uri"));

    var modelAndView = new ModelAndView("error-response-page");
    modelAndView.addObject("error", error);
    modelAndView.addObject("errorDescription", errorDescription);
    modelAndView.addObject("errorUri", errorUri);

    return modelAndView;
  }

  /**
   * The payload's parameter values are still form-encoded; a missing one stays null.
   */
  private static String formDecode(String value) {
    // Decodes as UTF-8, turning '+' into a space and %XX into bytes, e.g. "bad%20request+x"
    // becomes "bad request x".
    return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
  }

  @SneakyThrows
  @GetMapping("/workflow-state/{state}")
  public ResponseEntity<String> workflowState(UriComponentsBuilder uriComponentsBuilder, @PathVariable("state") String state) {
    var httpHeaders = new HttpHeaders();
    httpHeaders.setContentType(MediaType.APPLICATION_JSON);

    var workflowSession = workflowSessionCache.getWorkflowSession(state);
    if (workflowSession == null) {
      return ResponseEntity.badRequest().contentType(MediaType.TEXT_PLAIN).body("Illegal state-parameter value: " + state);
    }

    var responseCode = workflowSession.getResponseCode();
    var workflowState = responseCode == null ?
        WorkflowState.AUTHENTICATION_NOT_COMPLETED :
        WorkflowState.AUTHENTICATION_COMPLETED;

    var responseBody = RelyingPartyHelper.OBJECT_MAPPER.createObjectNode();
    responseBody.put("state", workflowState.toString());

    if (WorkflowState.AUTHENTICATION_COMPLETED.equals(workflowState)) {
      String redirectUrl;
      if (workflowSession.isErrorResponse()) {
        redirectUrl = uriComponentsBuilder.cloneBuilder()
            .path("/error-response")
            .queryParam(RESPONSE_CODE_PARAMETER, responseCode)
            .build()
            .toString();
      } else {
        redirectUrl = uriComponentsBuilder.cloneBuilder()
            .path("/success")
            .queryParam(RESPONSE_CODE_PARAMETER, responseCode)
            .build()
            .toString();
      }
      responseBody.put("redirectUrl", redirectUrl);
    }

    return new ResponseEntity<>(responseBody.toString(), httpHeaders, HttpStatus.OK);
  }

  @SneakyThrows
  @GetMapping(value = "/wallet/.well-known/metadata")
  public void metadata(HttpServletResponse response, UriComponentsBuilder uriComponentsBuilder) {

    var metadataContent = rpHelper.getMetadata(uriComponentsBuilder);

    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("application/json");
    response.getWriter().write(metadataContent);
  }

  @SneakyThrows
  @GetMapping(value = "/jwks")
  public void jwks(HttpServletResponse response) {

    var jwksContent = rpHelper.getJwks();

    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("application/json");
    response.getWriter().write(jwksContent);
  }

  /**
   * The state and nonce are independent random UUIDs. The HTTP session id is stored so success can
   * tell whether the browser that finishes the flow is the one that started it.
   */
  private WorkflowSessionModel storeNewWorkflowSession(String sessionId) {
    var authnNonce = UUID.randomUUID().toString();
    var state = UUID.randomUUID().toString();
    var workflowSession = new WorkflowSessionModel(sessionId, state, authnNonce);

    // ephemeral key pair the wallet uses to encrypt its authorization response
    var ephKeyPair = generateRpEphEcKeyPair();
    workflowSession.setRpEphPriv((ECPrivateKey) ephKeyPair.getPrivate());
    workflowSession.setRpEphPub((ECPublicKey) ephKeyPair.getPublic());

    // Stored under the state, which later arrives as a path variable from the wallet or as a form
    // field in its response.
    workflowSessionCache.setWorkflowSession(state, workflowSession);

    return workflowSession;
  }

  @SneakyThrows
  private KeyPair generateRpEphEcKeyPair() {
    ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec(Curve.P_256.getStdName());
    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
    keyPairGenerator.initialize(ecGenParameterSpec);
    return keyPairGenerator.generateKeyPair();
  }

  /**
   * Clones the builder so each call starts from the request's base URI instead of adding to a
   * shared one. A null loa or format is left out; for example, state s with both set gives
   * .../rp-auth-request/s?loa=<loa>&format=<format>&rar_type=<type>.
   */
  private String authReqUri(
      UriComponentsBuilder uriComponentsBuilder,
      String state,
      LevelOfAssurance loa, CredentialFormat credentialFormat,
      CredentialType credentialType) {
    var uriBuilder = uriComponentsBuilder.cloneBuilder().path("/rp-auth-request").pathSegment(state);
    if (loa != null) {
      uriBuilder = uriBuilder.queryParam(REQUEST_PARAMETER_LOA, loa);
    }
    if (credentialFormat != null) {
      uriBuilder = uriBuilder.queryParam(REQUEST_PARAMETER_FORMAT, credentialFormat);
    }
    return uriBuilder.queryParam(REQUEST_PARAMETER_RAR_TYPE, credentialType)
        .build().toString();
  }

  /**
   * Puts the whole authorization request URL into the request_uri query parameter of the
   * configured wallet URL, next to the fixed client_id.
   */
  private String openWalletUri(String authReqUrl) {
    return UriComponentsBuilder.fromUriString(openWalletUrl)
        .cloneBuilder()
        .queryParam("client_id", "eudiTestClient")
        .queryParam("request_uri", authReqUrl)
        .toUriString();
  }
}
