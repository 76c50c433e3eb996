/*
 * Holds one error message; a message that is null, empty or only whitespace counts as no error.
 */
package com.drametia.mole.persistent.project.persist.separate;

public class ErrorInfo {

	private String message;

	public boolean isError() {
		if(message==null || "".equals(message.trim())) {
			return false;
		}
		return true;
	}

	public void markError(String message) {
		this.message = message;
	}
	
	public String getError() {
		return message;
	}
	
}
