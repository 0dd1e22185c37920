/*
 * Unchecked exception signalling a failed import, with a message and optionally the underlying
 * cause.
 */
package com.interactivemesh.jfx.importer;

public final class ImportException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    ImportException()
    {
        super();
    }

    public ImportException(String message)
    {
        super(message);
    }

    public ImportException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
