package de.drariren.autent.open.id.connect.utils.exceptions;

/**
 * Thrown to indicate that the jwt has expired.
 */
public class JwtExpiredException extends JwtClaimsSetNotValidException
{

    /**
     * Creates a new JwtExpiredException.
     *
     * @param message The exception message.
     */
    public JwtExpiredException(String message)
    {

        super(message);
    }

}
