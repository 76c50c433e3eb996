/*
 * Holds the options for batch-setting listing features: a list of listings, a progress tool and a
 * set of boolean switches, all read and written through plain getters and setters. It has no logic
 * of its own, so any rules about which switches may be combined must be kept by the code that
 * fills it in and the code that reads it.
 */
package com.drametia.atom.shell.command.item;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.progress.IProgressTool;

import java.util.List;

/**
 * 选择项目特征对话框封装<br>
 *
 */
public class BatchSetFeatureItem {

	/**
	 * Stored by reference: setListings keeps the caller's list itself, so later changes to that
	 * list by either side are seen through getListings.
	 */
	private List<Listing> listings;
    /**
     * Null until setProgressTool is called; nothing here checks it before handing it out.
     */
    private IProgressTool progressTool;
    /**
     * Like every boolean field here, this defaults to false, so a freshly built item has every
     * option switched off until a setter turns it on.
     */
    private boolean useFeature;
    private boolean useQuotaName;
    private boolean useWorkContent;
    /**
     * 选中的值为空
     */
    private boolean useEmpty;
    
    private boolean includeNoFlag;
    private boolean includeNameFlag;
    private boolean includeEmptyFlag;
    private boolean includeStdAdjust;
    private boolean append;
    private boolean snoContinue;
    private boolean withOnlyQName;
    
    
    /**
     * withQtyDifQty and withQty are independent flags, and nothing here stops both from being true
     * at once.
     */
    private boolean withQtyDifQty;
    private boolean withQty;

    public boolean isWithOnlyQName() {
		return withOnlyQName;
	}

	public void setWithOnlyQName(boolean withOnlyQName) {
		this.withOnlyQName = withOnlyQName;
	}

	public boolean isWithQtyDifQty() {
		return withQtyDifQty;
	}

	public void setWithQtyDifQty(boolean withQtyDifQty) {
		this.withQtyDifQty = withQtyDifQty;
	}

	public boolean isWithQty() {
		return withQty;
	}

	public void setWithQty(boolean withQty) {
		this.withQty = withQty;
	}

	/**
	 * Returns the same list object that was set, or null if setListings was never called.
	 */
	public List<Listing> getListings() {
		return listings;
	}

	public void setListings(List<Listing> listings) {
		this.listings = listings;
	}

	public IProgressTool getProgressTool() {
		return progressTool;
	}

	public void setProgressTool(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}

	public boolean isUseFeature() {
        return useFeature;
    }

    public void setUseFeature(boolean useFeature) {
        this.useFeature = useFeature;
    }

    public boolean isUseQuotaName() {
        return useQuotaName;
    }

    public void setUseQuotaName(boolean useQuotaName) {
        this.useQuotaName = useQuotaName;
    }

    public boolean isUseWorkContent() {
        return useWorkContent;
    }

    public void setUseWorkContent(boolean useWorkContent) {
        this.useWorkContent = useWorkContent;
    }

    public boolean isUseEmpty() {
        return useEmpty;
    }

    public void setUseEmpty(boolean useEmpty) {
        this.useEmpty = useEmpty;
    }

    public boolean isIncludeNoFlag() {
        return includeNoFlag;
    }

    public void setIncludeNoFlag(boolean includeNoFlag) {
        this.includeNoFlag = includeNoFlag;
    }

    public boolean isIncludeNameFlag() {
        return includeNameFlag;
    }

    public void setIncludeNameFlag(boolean includeNameFlag) {
        this.includeNameFlag = includeNameFlag;
    }

    public boolean isIncludeStdAdjust() {
		return includeStdAdjust;
	}

	public boolean isIncludeEmptyFlag() {
		return includeEmptyFlag;
	}

	public void setIncludeEmptyFlag(boolean includeEmptyFlag) {
		this.includeEmptyFlag = includeEmptyFlag;
	}


	public void setIncludeStdAdjust(boolean includeStdAdjust) {
		this.includeStdAdjust = includeStdAdjust;
	}

	public boolean isAppend() {
        return this.append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    public boolean isSnoContinue() {
        return snoContinue;
    }

    public void setSnoContinue(boolean snoContinue) {
        this.snoContinue = snoContinue;
    }

}
