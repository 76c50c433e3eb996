/*
 * Checked exception for business-rule failures; it carries only a message.
 */
package com.drametia.atom.cost.business.exception;

public class BusinessException extends Exception {

	private static final long serialVersionUID = 7508318208328780728L;

	public BusinessException(String message) {
		super(message);
	}
	
}
