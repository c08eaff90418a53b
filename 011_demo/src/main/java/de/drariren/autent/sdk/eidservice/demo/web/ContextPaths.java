/*
 * Path segments the controllers join into URLs: EID_WEB_CLIENT is the prefix, and TC_TOKEN_PATH or
 * REFRESH_PATH is appended to it.
 */
package de.drariren.autent.sdk.eidservice.demo.web;

/**
 * Utility class holding all context paths.
 */
public final class ContextPaths
{

  public static final String WELCOME_PAGE = "/";

  public static final String EID_WEB_CLIENT = "/eid-webservice-client";

  public static final String TC_TOKEN_PATH = "/tc-token";

  public static final String REFRESH_PATH = "/refresh";

  private ContextPaths()
  {
  }

}
