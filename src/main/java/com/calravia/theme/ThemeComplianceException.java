package com.calravia.theme;

import com.calravia.doc.DocumentException;

/** Exception thrown when theme/template combination violates layout schema. */
public class ThemeComplianceException extends DocumentException {

	
	private static final long serialVersionUID = -5934993060844555402L;

	/** Creates a new instance of <code>ThemeComplianceException</code>. */
	public ThemeComplianceException() { }

	/** Creates a new instance of <code>ThemeComplianceException</code> with specified message. */
	public ThemeComplianceException(String message) {
		// The message is passed on unchanged. The no-argument constructor leaves it unset.
		super(message);
	}
	
}
