package de.dalrefen.gov.autent.common;

import java.util.Arrays;

/**
 * Signals that a SAML message is refused, with the reason as {@link ErrorCode}.
 */
public class ErrorCodeException extends Exception
{

  private static final long serialVersionUID = 1L;

  private final ErrorCode code;

  /**
   * @param code the reason
   * @param details the values that describe the fault, for example the exceeded time
   */
  public ErrorCodeException(ErrorCode code, String... details)
  {
    super(code + (details.length == 0 ? "" : ": " + Arrays.toString(details)));
    this.code = code;
  }

  /**
   * @param code the reason
   * @param cause the fault that was found
   */
  public ErrorCodeException(ErrorCode code, Throwable cause)
  {
    super(code + ": " + cause.getMessage(), cause);
    this.code = code;
  }

  public ErrorCode getCode()
  {
    return code;
  }
}
