/*
 * Unchecked exception for security parameter problems, offering message-only, message-with-cause
 * and cause-only constructors.
 */
package de.drariren.autent.sdk.eidservice.exceptions;

/**
 * Exception for problems with security parameters.
 */
public class SecurityParameterException extends RuntimeException
{

    public SecurityParameterException(String message)
    {
        super(message);
    }

    public SecurityParameterException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SecurityParameterException(Throwable throwable)
    {
        super(throwable);
    }

}
