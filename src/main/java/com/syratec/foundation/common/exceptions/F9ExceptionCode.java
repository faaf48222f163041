package com.syratec.foundation.common.exceptions;

/**
 * Codes of the errors reported by {@link F9RuntimeException}.
 */
public enum F9ExceptionCode {

    /**
     * getMessage returns this text; F9RuntimeException takes its message separately.
     */
    UNABLE_TO_ACQUIRE_DISTRIBUTED_LOCK("Unable to acquire distributed lock");

    private final String message;

    F9ExceptionCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
