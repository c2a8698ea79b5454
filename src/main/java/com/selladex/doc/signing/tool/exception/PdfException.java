package com.selladex.doc.signing.tool.exception;

/**
 * Raised when a PDF document cannot be read.
 */
public class PdfException extends Exception {

	private static final long serialVersionUID = 1L;

	public PdfException(String message) {
		super(message);
	}
}
