/*
 * Maps OAuth error strings to enum constants. The static block runs after every constant is built
 * and indexes them in an unmodifiable map keyed by error string. fromString never returns null and
 * falls back to UNSPECIFIED for unknown strings.
 */
package com.syratec.foundation.oauth2.exception;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ClientErrorCode {
	/**
	 * Its null string becomes a null key in the HashMap, so fromString(null) finds UNSPECIFIED
	 * directly and logs no warning.
	 */
	UNSPECIFIED(null),
	INVALID_REQUEST("invalid_request"),
	UNAUTHORIZED_CLIENT("unauthorized_client"),
	ACCESS_DENIED("access_denied"),
	UNSUPPORTED_RESPONSE_TYPE("unsupported_response_type"),
	INVALID_SCOPE("invalid_scope"),
	SERVER_ERROR("server_error"),
	TEMPORARILY_UNAVAILABLE("temporarily_unavailable"),
	INVALID_GRANT("invalid_grant"),
	INVALID_CLIENT("invalid_client"),
	UNSUPPORTED_GRANT_TYPE("unsupported_grant_type"),
	INVALID_RESOURCE("invalid_resource"),
	INTERACTION_REQUIRED("interaction_required");

	private static final Logger LOGGER = LoggerFactory.getLogger(ClientErrorCode.class);


	private static final Map<String, ClientErrorCode> errorCodesMap;

	static {
		Map<String, ClientErrorCode> map = new HashMap<>();

		// Constants sharing a string would overwrite each other here, with the later one winning.
		for (ClientErrorCode errorCode: ClientErrorCode.values()) {
			map.put(errorCode.getErrorString(), errorCode);
		}

		errorCodesMap = Collections.unmodifiableMap(map);
	}

	private String errorString;

	ClientErrorCode(String errorString) {
		this.errorString = errorString;
	}

	public String getErrorString() {
		return errorString;
	}

	/**
	 * For example, "invalid_grant" returns INVALID_GRANT, while "foo" logs a warning and returns
	 * UNSPECIFIED.
	 */
	public static  ClientErrorCode fromString(String s) {
		ClientErrorCode response = errorCodesMap.get(s);

		if (response == null) {
			LOGGER.warn("Unknown error code string {}, returning {}", s, ClientErrorCode.UNSPECIFIED);
			response = ClientErrorCode.UNSPECIFIED;
		}

		return response;
	}
}
