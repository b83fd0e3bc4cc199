/*
 * Checked exception, with or without a message, declared by the page-changing methods of
 * PhotoDocument.
 */
package com.calravia.doc;

public class DocumentException extends Exception {
	
	private static final long serialVersionUID = 831022455677855440L;
	
	public DocumentException() {
	}
	
	public DocumentException(final String msg) {
		super(msg);
	}
	
}
