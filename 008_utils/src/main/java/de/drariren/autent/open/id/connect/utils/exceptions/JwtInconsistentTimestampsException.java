package de.drariren.autent.open.id.connect.utils.exceptions;

/**
 * Thrown to indicate that one timestamp is chronologically after another.
 */
public class JwtInconsistentTimestampsException extends JwtClaimsSetNotValidException
{

    /**
     * Creates a new JwtInconsistentTimestampsException.
     *
     * @param message The exception message.
     */
    public JwtInconsistentTimestampsException(String message)
    {

        super(message);
    }


    /**
     * Creates a new JwtInconsistentTimestampsException.
     *
     * @param message The exception message.
     */
    public JwtInconsistentTimestampsException(String message, Throwable cause)
    {

        super(message, cause);
    }


    /**
     * Creates a new JwtInconsistentTimestampsException.
     *
     * @param cause A specifying throwable cause.
     */
    public JwtInconsistentTimestampsException(Throwable cause)
    {

        super(cause);
    }

}
