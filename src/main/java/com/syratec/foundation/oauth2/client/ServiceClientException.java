/*
 * A checked exception that wraps the cause of a failed service client call, with its status code
 * and ClientErrorCode. Only the cause is passed to super, so the message comes from the cause.
 */
package com.syratec.foundation.oauth2.client;

import com.syratec.foundation.oauth2.exception.ClientErrorCode;

public class ServiceClientException extends Exception {

    private final int statusCode;
    private final ClientErrorCode errorCode;

    public ServiceClientException(Throwable cause, int statusCode, ClientErrorCode errorCode) {
        super(cause);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ClientErrorCode getErrorCode() {
        return errorCode;
    }
}
