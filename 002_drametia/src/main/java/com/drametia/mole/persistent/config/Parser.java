/*
 * One parser descriptor read by Configuration: target class, optional element alias, per-field
 * mappings and comma-separated omitted field names.
 */
package com.drametia.mole.persistent.config;

import java.util.List;

public class Parser {

	private Class<?> type;
	private String alias;
	private List<ParsedField> fields;
	private String omittedFields;

	public Class<?> getType() {
		return type;
	}

	public String getAlias() {
		return alias;
	}

	public List<ParsedField> getFields() {
		return fields;
	}

	public String getOmittedFields() {
		return omittedFields;
	}

}
