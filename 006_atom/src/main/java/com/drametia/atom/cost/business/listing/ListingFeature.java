/*
 * Holds one listing feature: an integer code, a name, a value, a user flag, and a contain flag
 * that starts true. A shallow clone is enough because every field is a primitive or an immutable
 * String.
 */
package com.drametia.atom.cost.business.listing;

public class ListingFeature implements Cloneable{
	private int code;
	private String name;
	private String value;
	private boolean isUser;
	private boolean isContain = true;
	
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public boolean isUser() {
		return isUser;
	}
	public void setUser(boolean isUser) {
		this.isUser = isUser;
	}
	public boolean isContain() {
		return isContain;
	}
	public void setContain(boolean isContain) {
		this.isContain = isContain;
	}
	
	public ListingFeature clone() throws CloneNotSupportedException{
		return (ListingFeature)super.clone();
	}
	
	@Override
	public String toString() {
		// User features print only the fixed label; others append the name in corner brackets, so
		// name X gives 清单特征【X】.
		if (isUser) {
			return "清单特征";
		}
		return new StringBuilder("清单特征").append("【").append(getName()).append("】").toString();
	}
}
