package de.drariren.autent.sdk.eidservice.exceptions;

import lombok.Getter;

/**
 * This exception is thrown if the eID webservice reports an error.
 * The exception contains a major and minor code and a detailed message.
 */
@Getter
public class EidWebServiceException extends RuntimeException
{

    /**
     * the major error code given by the webservice
     */
    private final String majorCode;

    /**
     * the minor error code given by the webservice
     */
    private final String minorCode;

    /**
     * a human readable error message that describes the current situation
     */
    private final String errorMessage;

    /**
     * Same as the four-argument form, with no cause.
     */
    public EidWebServiceException(String majorCode, String minorCode, String errorMessage)
    {
        this(majorCode, minorCode, errorMessage, null);
    }

    public EidWebServiceException(String majorCode, String minorCode, String errorMessage, Throwable throwable)
    {
        // The message puts the three parts on separate lines. The fields keep the raw values, so
        // callers can branch on the codes without parsing the message.
        super("majorCode: " + majorCode + "\n" + "minorCode:" + minorCode + "\n" + "detailed message: " + errorMessage,
              throwable);

        this.majorCode = majorCode;
        this.minorCode = minorCode;
        this.errorMessage = errorMessage;
    }

}
