package de.drariren.autent.open.id.connect.utils.exceptions;

/**
 * Thrown to indicate that the required audience can not be found in the aud claim.
 */
public class JwtInvalidAudienceException extends JwtClaimsSetNotValidException
{

    /**
     * Creates a new JwtInvalidAudienceException.
     *
     * @param message The exception message.
     */
    public JwtInvalidAudienceException(String message)
    {

        super(message);
    }


    /**
     * Creates a new JwtInvalidAudienceException.
     *
     * @param message The exception message.
     */
    public JwtInvalidAudienceException(String message, Throwable cause)
    {

        super(message, cause);
    }


    /**
     * Creates a new JwtInvalidAudienceException.
     *
     * @param cause A specifying throwable cause.
     */
    public JwtInvalidAudienceException(Throwable cause)
    {

        super(cause);
    }

}
