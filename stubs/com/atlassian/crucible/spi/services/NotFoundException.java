// Stands in for the host's NotFoundException.
package com.atlassian.crucible.spi.services;

public class NotFoundException extends RuntimeException
{
    public NotFoundException(String message)
    {
        super(message);
    }
}
