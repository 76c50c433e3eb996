/*
 * Plain data object for one view entry deserialized from XML: a view ID, a secondary ID and a
 * folder layout ID, each with getter and setter.
 */
package com.drametia.atom.shell.frame.views.config;

/**
 * ViewItem 
 * 描述: xml 反序列化对象 <br>
 */
public class ViewItem {

	private String viewID;

	private String secondaryID;
	
	private String folderLayoutID;

	public String getViewID() {
		return viewID;
	}

	public void setViewID(String viewID) {
		this.viewID = viewID;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public String getFolderLayoutID() {
		return folderLayoutID;
	}

	public void setFolderLayoutID(String folderLayoutID) {
		this.folderLayoutID = folderLayoutID;
	}
	 
}
