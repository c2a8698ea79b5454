package com.selladex.doc.signing.tool.exception;

/**
 * Raised when the OAuth2 endpoint gives no access token; the message is the service's error_description.
 */
public class AccessTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessTokenException(String message) {
		super(message);
	}
}
