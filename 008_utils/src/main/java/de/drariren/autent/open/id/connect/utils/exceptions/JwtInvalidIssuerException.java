package de.drariren.autent.open.id.connect.utils.exceptions;

/**
 * Thrown to indicate that the JwtSetClaim issuer is diffrent to the expected issuer.
 */
public class JwtInvalidIssuerException extends JwtClaimsSetNotValidException
{

    /**
     * Creates a new JwtInvalidIssuerException.
     *
     * @param message The exception message.
     */
    public JwtInvalidIssuerException(String message)
    {

        super(message);
    }


    /**
     * Creates a new JwtInvalidIssuerException.
     *
     * @param message The exception message.
     */
    public JwtInvalidIssuerException(String message, Throwable cause)
    {

        super(message, cause);
    }


    /**
     * Creates a new JwtInvalidIssuerException.
     *
     * @param cause A specifying throwable cause.
     */
    public JwtInvalidIssuerException(Throwable cause)
    {

        super(cause);
    }

}
