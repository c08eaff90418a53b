package de.drariren.autent.sdk.saml;

/**
 * The various SAML2 protocol bindings
 */
public enum SamlProtocolBinding {

  /** HTTP-Redirect binding */
  REDIRECT_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"),
  /** HTTP-POST binding */
  POST_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");

  private String value;

  SamlProtocolBinding(String val) {
    value = val;
  }

  /** Get the value */
  public String getValue() {
    return value;
  }
}
