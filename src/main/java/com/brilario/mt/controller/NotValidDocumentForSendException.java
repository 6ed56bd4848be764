/*
 * Checked exception signalling that a document cannot be sent; it carries no message or cause.
 */
package com.brilario.mt.controller;

public class NotValidDocumentForSendException extends Exception {

	public NotValidDocumentForSendException() {
	}

	
	
}
