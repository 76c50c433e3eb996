/*
 * Holds one batch of standard adjustment data: its entries, the quota they apply to, and a done
 * flag that only its setter changes.
 */
package com.drametia.atom.shell.adjust.model;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;

import java.util.List;

public class BatchStdAdjustModel {

	List<StdAdjustDataModel> stdAdjustDataModel;
	private boolean doneStdAdjust;
	private Quota quota;
	
	/**
	 * Leaves the list and the quota null and the flag false, so canStdAdjust reports false until a
	 * list is supplied.
	 */
	public BatchStdAdjustModel () {
		
	}
	
	public BatchStdAdjustModel (List<StdAdjustDataModel> stdAdjustDataModel,
								Quota quota) {
		this.stdAdjustDataModel = stdAdjustDataModel;
		this.quota = quota;
	}

	public List<StdAdjustDataModel> getStdAdjustDataModel () {
		return stdAdjustDataModel;
	}

	public void setStdAdjustDataModel (List<StdAdjustDataModel> stdAdjustDataModel) {
		this.stdAdjustDataModel = stdAdjustDataModel;
	}
	
	/**
	 * Gives true only for a non-null list with at least one entry; a null list and an empty list
	 * both give false.
	 */
	public boolean canStdAdjust() {
		if(stdAdjustDataModel == null || stdAdjustDataModel.size() == 0) {
			return false;
		}
		return true;
	}

	public boolean isDoneStdAdjust () {
		return doneStdAdjust;
	}

	public void setDoneStdAdjust (boolean doneStdAdjust) {
		this.doneStdAdjust = doneStdAdjust;
	}

	public Quota getQuota () {
		return quota;
	}

	public void setQuota (Quota quota) {
		this.quota = quota;
	}
}
