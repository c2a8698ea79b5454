package com.selladex.doc.signing.tool.exception;

/**
 * Raised when a CSC API call answers with an error; the message is the service's error text.
 */
public class CscApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public CscApiException(String message) {
		super(message);
	}
}
