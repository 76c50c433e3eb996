/*
 * Describes one expected column: its title, the header texts it accepts, the sheet column it is
 * bound to, its required and identity-key flags, and its value type. A columnIndex of -1 means the
 * column is not bound yet.
 */
package com.drametia.atom.shell.xls.model;

import com.drametia.support.tools.StringUtil;

import java.util.HashSet;
import java.util.Set;

public class XlsHeader {
	
	private String title;
	
	private int columnIndex = -1;

	/**
	 * Entries should be stored without spaces or line breaks, because matches compares the cleaned
	 * header text exactly.
	 */
	private Set<String> matchTitles = new HashSet<String>();
	
	private boolean required = false;
	
	
	
	private boolean identityKey = false;
	
	
	private Class<?> valueType;
	
	/**
	 * The header cell text is trimmed, then ASCII spaces, full-width spaces, "\n" and "\r" are
	 * removed before the exact lookup. For example, " 项目\n编码 " becomes "项目编码".
	 */
	public boolean matches(String value) {
		String matchTitle = StringUtil.getStringWhetherNull(value).trim()
				.replaceAll(" ", "")
				.replaceAll("　", "")
				.replaceAll("\n", "")
				.replaceAll("\r", "");
		return this.matchTitles.contains(matchTitle);
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public Set<String> getMatchTitles() {
		return matchTitles;
	}

	public void setMatchTitles(Set<String> matchTitles) {
		// Keeps the caller's set itself, so later changes to that set affect matching.
		this.matchTitles = matchTitles;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isIdentityKey() {
		return identityKey;
	}

	public void setIdentityKey(boolean identityKey) {
		this.identityKey = identityKey;
	}
	
	public Class<?> getValueType() {
		return valueType;
	}

	public void setValueType(Class<?> valueType) {
		this.valueType = valueType;
	}

	/**
	 * The copy gets its own title set, so adding titles to one does not affect the other.
	 */
	public XlsHeader getCopy() {
		XlsHeader copy = new XlsHeader();
		copy.columnIndex = this.columnIndex;
		copy.identityKey = this.identityKey;
		copy.matchTitles.addAll(this.matchTitles);
		copy.title = this.title;
		copy.required = this.required;
		copy.valueType = this.valueType;
		return copy;
	}
	
	public boolean hasRelatedColumn(){
		if(this.columnIndex != -1){
			return true;
		}
		return false;
	}

	public void clearColumn() {
		this.columnIndex = -1;
	}
	
	public void addMatchTitle(String title){
		this.matchTitles.add(title);
	}
	
	public void addMatchTitles(String ... titles){
		for(String title: titles){
			this.matchTitles.add(title);
		}
	}
	
}
