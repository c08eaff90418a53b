package de.drariren.autent.sdk.saml.demo.constants;

/**
 * This class defines some useful context path constants. For instance they can be used to define a RequestMapping.
 *
 */
public final class ContextPaths
{

  /**
   * Not instantiable; the class only holds path constants. The controller uses each value both as
   * a request mapping and to build links, so changing one moves both.
   */
  private ContextPaths()
  {
    // hide
  }

  /**
   * The default context path.
   */
  public static final String DEFAULT = "/";

  /**
   * The context link for the AusweisApp2 entry point.
   */
  public static final String AUSWEISAPP2_ENTRANCE = "/ausweisapp2-entrance";

  /**
   * The context link for the eIDAS entry point.
   */
  public static final String EIDAS_ENTRANCE = "/eidas-entrance";

  /**
   * The context link for the SAMLResponse receiver endpoint.
   */
  public static final String AUTENT_RESPONSE_RECEIVER = "/autent-response-receiver";

  /**
   * The context path for the display of the user data.
   */
  public static final String USER_DATA_PAGE = "/user-data";

  /**
   * The context path for resolving a SAMLResponse that was received via the redirect binding.
   */
  public static final String SAML_REDIRECT_ENDPOINT = "/saml-redirect-endpoint";

}
