package de.dalrefen.gov.autent.common;

import javax.xml.namespace.QName;

/**
 * Names of the SAML extensions that this project writes into authentication requests.
 */
public final class Constants
{

  /** the BSI extension (TR-03130) that carries the requested attributes */
  public static final QName BSI_EXTENSION_NAME = new QName("http://bsi.bund.de/eID/", "AuthnRequestExtension", "eid");

  /** the extension that carries additional parameters (Parameter elements with name, value and target) */
  public static final QName BOS_EXTENSION_NAME = new QName("urn:de:drariren:autent:saml:parameters",
                                                           "AdditionalParameters", "autent");

  private Constants()
  {
  }
}
