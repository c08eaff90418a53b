package de.drariren.autent.sdk.saml.demo.constants;

/**
 * View names include their .html suffix and are passed to ModelAndView as they stand.
 */
public final class Views
{

  private Views()
  {
    // hide
  }

  /**
   * The name of the welcome page.
   */
  public static final String IDENTITY_CARD_PAGE = "identity-card-infos.html";

  /**
   * The name of the eidas post page which posts the SAML request to the eID Service.
   */
  public static final String EIDAS_POST_PAGE = "eidas-post.html";

}
