package com.syratec.foundation.discovery.exception;

/**
 * This class represents an exception on Scc service discovery.
 *
 */
public class SccDiscoveryException extends RuntimeException{


    /**
     * Extends RuntimeException, so this class and its subclasses never need a throws declaration.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Descendant class of RuntimeException with the default message for the SCC Endpoint discovery failure.
     */
    public SccDiscoveryException() {
        // Generic fallback used when no domain or service key is known.
        super("SCC service discovery exception: contact support to verify domain/tenant configuration");
    }

    /**
     * Descendant class of RuntimeException with message.
     *
     * @param message A string message with the default message for the SCC Endpoint discovery failure. To be more informative could be <br />
     *                "SCC service discovery exception for the context: check the database configuration for domain 123"
     */
    public SccDiscoveryException(String message) {
        super(message);
    }

    /**
     * Descendant class of RuntimeException with message and the source exception from which is thrown.
     * @param ex The sub exception
     * @param message A string message with the default message for the SCC Endpoint discovery failure. To be more informative could be <br />
     *                "SCC service discovery exception for the context: check the database configuration for domain 123"
     */
    public SccDiscoveryException(String message, Throwable ex) {
        // Keeps the underlying failure as the cause, reachable through getCause(), with its stack
        // trace.
        super(message, ex);
    }
}
