/*
 * A checked exception for token failures, with an optional cause.
 */
package com.syratec.foundation.oauth2.exception;

public class TokenException extends Exception {

	public TokenException(String message) {
		super(message);
	}

	public TokenException(String message, Throwable cause) {
		super(message, cause);
	}
}
