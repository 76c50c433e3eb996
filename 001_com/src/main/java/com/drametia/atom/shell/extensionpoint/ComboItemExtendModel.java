/*
 * Carries one combo entry from the combo extension point: a numeric id plus name, short name and
 * description. The fields are plain and mutable, and none is validated.
 */
package com.drametia.atom.shell.extensionpoint;

/**
 * One combo item contributed by the combo extension point (id, name, short name, description).
 */
public class ComboItemExtendModel {
	/**
	 * A boxed Long, so an id that was never set stays null rather than 0.
	 */
	private Long id;
	private String name;
	private String shortName;
	private String description;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
