/*
 * Collects the URL paths the relying party serves as shared constants, so controllers and
 * link-building code spell each path in one place.
 */
package de.drariren.autent.eudiwallet.relyingparty.constants;

/**
 * Contains the endpoints that may be used by other classes
 *
 */
public final class Endpoints
{

  /**
   * Throws instead of staying empty, so even a reflective call cannot create an instance.
   */
  private Endpoints()
  {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  public static final String MAIN_PAGE = "/";

  public static final String START_PAGE = "/start";

  public static final String MEMBERSHIP_PAGE = "/membership";

  public static final String REGISTER_AS_INTERESTED_PAGE = "/register-as-interested";

  /**
   * Nested under /wallet, so this is the full metadata path rather than a plain root well-known
   * path.
   */
  public static final String METADATA = "/wallet/.well-known/metadata";

  public static final String JWKS = "/jwks";

  public static final String AUTH_REQUEST = "/rp-auth-request";

  public static final String AUTH_REQUEST_BY_QR_CODE = "/rp-auth-request-cross-browser";

  public static final String AUTH_RESPONSE = "/rp-auth-response";

  public static final String SUCCESS_SCREEN = "/success";

  public static final String ERROR_RESPONSE_SCREEN = "/error-response";

  public static final String WORKFLOW_STATE = "/workflow-state";

  /**
   * Class-level prefix of the mock controller; the two paths below are relative to it, so the
   * offer is served at /elster/get-credential-offer.
   */
  public static final String ELSTER_CONTROLLER_PATH = "/elster";

  public static final String ELSTER_CREDENTIAL_OFFER_ENTRY_POINT = "/credential-offer-entry";

  public static final String ELSTER_GET_CREDENTIAL_OFFER = "/get-credential-offer";

}
