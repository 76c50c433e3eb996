package com.drametia.atom.shell.authority;

import java.util.HashSet;
import java.util.Set;

/**
 * The Class FunctionAuthority.
 */

public class FunctionAuthority {

	/**
	 * Instantiates a new function authority.
	 */
	public FunctionAuthority() {
		this.functions.clear();
	}

	
	/**
	 * Sets the "encrypted" system property.
	 */
	public static final void initEncryptedProperty(){
		// Sets the "encrypted" property for the whole JVM. A later setProperty call with the same
		// key replaces it.
		System.setProperty("encrypted", "aHltYWtlbWVtZWJlcmVuY3J5cHQ=");
	}
	
	/** The functions. */
	private Set<String> functions =  new HashSet<String>();

}
