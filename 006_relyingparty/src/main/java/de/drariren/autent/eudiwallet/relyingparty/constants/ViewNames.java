/*
 * Names the Thymeleaf views that controllers return, so each view name is written once; the
 * private constructor throws to block any instantiation.
 */
package de.drariren.autent.eudiwallet.relyingparty.constants;

/**
 * Contains the names of all thymeleaf views that may be called by other
 * classes
 *
 */
public final class ViewNames
{

  private ViewNames()
  {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  /**
   * Each value must match a template name the view resolver can find, or rendering fails at
   * request time.
   */
  public static final String MAIN_PAGE = "main-page";

  public static final String START_PAGE = "start-page";

  public static final String INTERESTED_PAGE = "interested-page";

  public static final String MEMBERSHIP_PAGE = "membership-page";

  public static final String MEMBERSHIP_FINAL_SCREEN = "membership-final-screen";

  public static final String INTERESTED_FINAL_SCREEN = "interested-final-screen";

  public static final String ERROR_RESPONSE_PAGE = "error-response-page";

  public static final String CONTINUE_IN_ORIGIN_BROWSER = "continue-in-origin-browser";

}
