package de.drariren.autent.open.id.connect.utils.exceptions;

/**
 * Thrown to indicate that the nonce in the jwt is different to the expected nonce.
 */
public class JwtInvalidNonceException extends JwtClaimsSetNotValidException
{

    /**
     * Creates a new JwtInvalidNonceException.
     *
     * @param message The exception message.
     */
    public JwtInvalidNonceException(String message)
    {

        super(message);
    }


    /**
     * Creates a new JwtInvalidNonceException.
     *
     * @param message The exception message.
     */
    public JwtInvalidNonceException(String message, Throwable cause)
    {

        super(message, cause);
    }


    /**
     * Creates a new JwtInvalidNonceException.
     *
     * @param cause A specifying throwable cause.
     */
    public JwtInvalidNonceException(Throwable cause)
    {

        super(cause);
    }

}
