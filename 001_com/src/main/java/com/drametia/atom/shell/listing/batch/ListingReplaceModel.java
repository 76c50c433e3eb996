/*
 * Carries one listing's conversion decision from ListingBatchReplaceUtil to
 * ListingBatchReplaceAction: the old listing, the fetched replacement detail, the mapped codes,
 * the remark and the system unit.
 */
package com.drametia.atom.shell.listing.batch;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.transfer.listing.model.ListingDataModel;

import java.util.List;

public class ListingReplaceModel {
	private List<ListingDataModel> newModels;
	/**
	 * Null when no replacement was found; the action then only applies the remark.
	 */
	private ListingDataModel newLisingModel;
	private Listing oldListing;
	/**
	 * Null when remarks are off; otherwise the listing's earlier remark with conversion notes
	 * appended.
	 */
	private String remark;
	private List<String> newCodes;
	/**
	 * Set only for multi-unit replacements, to the detail's unit before the project's chosen unit
	 * replaced it.
	 */
	private String sysUnit;
	
	public List<ListingDataModel> getNewModels() {
		return newModels;
	}
	public void setNewModels(List<ListingDataModel> newModels) {
		this.newModels = newModels;
	}
	public ListingDataModel getNewLisingModel() {
		return newLisingModel;
	}
	public void setNewLisingModel(ListingDataModel newLisingModel) {
		this.newLisingModel = newLisingModel;
	}
	public Listing getOldListing() {
		return oldListing;
	}
	public void setOldListing(Listing oldListing) {
		this.oldListing = oldListing;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public List<String> getNewCodes() {
		return newCodes;
	}
	public void setNewCodes(List<String> newCodes) {
		this.newCodes = newCodes;
	}
	public String getSysUnit() {
		return sysUnit;
	}
	public void setSysUnit(String sysUnit) {
		this.sysUnit = sysUnit;
	}
	
	
	
	
}
