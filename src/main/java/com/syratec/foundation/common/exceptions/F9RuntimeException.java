/*
 * An unchecked exception that can carry an F9ExceptionCode next to its message and cause. Only the
 * two constructors that take a code set it, so every other constructor leaves the code null.
 */
package com.syratec.foundation.common.exceptions;

/**
 * The runtime exception of the foundation libraries, with an optional {@link F9ExceptionCode}.
 */
public class F9RuntimeException extends RuntimeException {

    private F9ExceptionCode code;

    public F9RuntimeException(String message) {
        super(message);
    }

    public F9RuntimeException(Throwable cause) {
        super(cause);
    }

    public F9RuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public F9RuntimeException(F9ExceptionCode code, String message) {
        super(message);
        this.code = code;
    }

    public F9RuntimeException(F9ExceptionCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Returns null when the exception was built without a code.
     */
    public F9ExceptionCode getExceptionCode() {
        return code;
    }
}
