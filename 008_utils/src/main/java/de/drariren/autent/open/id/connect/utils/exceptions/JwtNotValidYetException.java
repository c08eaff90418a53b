package de.drariren.autent.open.id.connect.utils.exceptions;

/**
 * Thrown to indicate that the JWT is used before its not before time.
 */
public class JwtNotValidYetException extends JwtClaimsSetNotValidException
{

    /**
     * Creates a new JwtNotValidYetException.
     *
     * @param message The exception message.
     */
    public JwtNotValidYetException(String message)
    {

        super(message);
    }


    /**
     * Creates a new JwtNotValidYetException.
     *
     * @param message The exception message.
     */
    public JwtNotValidYetException(String message, Throwable cause)
    {

        super(message, cause);
    }


    /**
     * Creates a new JwtNotValidYetException.
     *
     * @param cause A specifying throwable cause.
     */
    public JwtNotValidYetException(Throwable cause)
    {

        super(cause);
    }

}
