package de.drariren.autent.sdk.saml.exceptions;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;

/**
 * Ergänzt die {@link RuntimeException} um die Möglichkeit einen FehlerCode mitzugeben.
 */
public class SamlException extends RuntimeException
{

  private static final long serialVersionUID = -461666274514412884L;

  @SuppressWarnings({"squid:S1845", "squid:S2226", "squid:ClassVariableVisibilityCheck"})
  @Getter(lombok.AccessLevel.PUBLIC)
  private final SamlStatusCode statusCode;

  /**
   * Konstruiert eine neue SamlException mit einer Nachricht, dem FehlerStatus und dem Wrapping von {@link Throwable}.
   *
   * @param statusCode Der {@link SamlStatusCode}
   * @param message Die Fehlernachricht
   * @param cause Der aufgetretene Fehler
   */
  public SamlException(SamlStatusCode statusCode, String message, Throwable cause)
  {
    super(message, cause);
    // A null status code is replaced by an empty builder-made one, so getStatusCode never returns
    // null, though its three fields may be.
    this.statusCode = null == statusCode ? SamlStatusCode.builder().build() : statusCode;
  }

  /**
   * Konstruiert eine neue {@link SamlException} mit einer Nachricht und dem FehlerStatus.
   *
   * @param statusCode Der {@link SamlStatusCode}
   * @param message Die Fehlernachricht
   */
  public SamlException(SamlStatusCode statusCode, String message)
  {
    this(statusCode, message, null);
  }

  /**
   * Konstruiert eine neue SamlException mit einer Nachricht.
   *
   * @param message Die Fehlernachricht
   */
  public SamlException(String message)
  {
    // Delegates with a null cause and, through the chain, an empty status code.
    this(message, null);
  }

  /**
   * Konstruiert eine neue SamlException mit einer Nachricht und dem aufgetretenen Fehler.
   *
   * @param message Die Fehlernachricht
   * @param cause Der aufgetretene Fehler
   */
  public SamlException(String message, Throwable cause)
  {
    this(null, message, cause);
  }

  /**
   * Konstruiert eine neue SamlException mit dem aufgetretenen Fehler.
   *
   * @param cause Der aufgetretene Fehler
   */
  public SamlException(Throwable cause)
  {
    // The cause's toString becomes the message; a null cause leaves both message and cause null.
    this(null == cause ? null : cause.toString(), cause);
  }


  /**
   * Enthält alle Informationen des Statuscodes des Fehlers.
   *
   */
  @Builder
  @SuppressWarnings({"squid:ClassVariableVisibilityCheck", "squid:ClassCyclomaticComplexity"})
  @Getter
  public static class SamlStatusCode implements Serializable
  {

    // Serializable because the exception, serializable through RuntimeException, holds this in a
    // non-transient field.
    private static final long serialVersionUID = 1L;

    private final String statusCode;

    private final String minorStatusCode;

    private final String additionalStatusInfo;

  }

}
