package de.drariren.autent.open.id.connect.utils.exceptions;

/**
 * Thrown to indicate that the JWT claims set must be rejected.
 */
public class JwtClaimsSetNotValidException extends RuntimeException
{

    /**
     * Creates a new JwtClaimsSetNotValidException.
     *
     * @param message The exception message.
     */
    public JwtClaimsSetNotValidException(String message)
    {

        super(message);
    }


    /**
     * Creates a new JwtClaimsSetNotValidException.
     *
     * @param message The exception message.
     */
    public JwtClaimsSetNotValidException(String message, Throwable cause)
    {

        super(message, cause);
    }


    /**
     * Creates a new JwtClaimsSetNotValidException.
     *
     * @param cause A specifying throwable cause.
     */
    public JwtClaimsSetNotValidException(Throwable cause)
    {

        super(cause);
    }

}
