package de.dalrefen.gov.autent.common;

/**
 * The assurance grades that a request may ask for (sent as AuthnContextClassRef).
 */
public enum InteropServiceAccountAssuranceGrade
{
  NORMAL("http://bsi.bund.de/eID/LoA/normal"),
  SUBSTANTIAL("http://bsi.bund.de/eID/LoA/substantiell"),
  HIGH("http://bsi.bund.de/eID/LoA/hoch");

  private final String uri;

  InteropServiceAccountAssuranceGrade(String uri)
  {
    this.uri = uri;
  }

  public String getUri()
  {
    return uri;
  }
}
