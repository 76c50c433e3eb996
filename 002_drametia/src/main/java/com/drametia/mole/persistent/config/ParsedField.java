/*
 * One field entry of a parser descriptor, filled by XStream from its name, alias and attributed
 * attributes.
 */
package com.drametia.mole.persistent.config;

public class ParsedField {

	private String name;
	private String alias;
	private boolean attributed;

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public boolean isAttributed() {
		return attributed;
	}

}
