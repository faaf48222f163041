package com.syratec.foundation.oauth2.exception;

/**
 * Token exception that also carries a ClientErrorCode next to its message and cause.
 */
public class TokenClientException extends TokenException {

	private final ClientErrorCode errorCode;

	public TokenClientException(String message, Throwable cause, ClientErrorCode errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public ClientErrorCode getErrorCode() {
		return errorCode;
	}
}
