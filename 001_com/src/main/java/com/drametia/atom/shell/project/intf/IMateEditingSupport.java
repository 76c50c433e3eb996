/*
 * Lets a material editing support be switched between editable and read-only.
 */
package com.drametia.atom.shell.project.intf;

public interface IMateEditingSupport {
	public void setCanEdit(boolean canEdit);
}
