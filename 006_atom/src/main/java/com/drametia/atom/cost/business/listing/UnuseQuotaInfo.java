/*
 * Counts how often a quota specialty entry is in use and caps its use. incUseCount raises the
 * count, decUseCount lowers it but not below zero, and canUse allows use only while fewer than 20
 * uses are counted.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;

public class UnuseQuotaInfo {

	/**
	 * These three fields are transient, so Java serialization skips them, while useCount and
	 * quotaSpecialty are kept.
	 */
	private transient String specName = "";
	private transient String codePrefix;
	private transient String shortCode;

	public String getSpecName() {
		return specName;
	}

	public void setSpecName(String specName) {
		this.specName = specName;
	}

	public String getCodePrefix() {
		return codePrefix;
	}

	public void setCodePrefix(String codePrefix) {
		this.codePrefix = codePrefix;
	}

	public String getShortCode() {
		return shortCode;
	}

	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}

	private int useCount = 0;
	private AvailableQuotaSpecialty quotaSpecialty;
	
	public AvailableQuotaSpecialty getQuotaSpecialty() {
		return quotaSpecialty;
	}
	public void setQuotaSpecialty(AvailableQuotaSpecialty quotaSpecialty) {
		this.quotaSpecialty = quotaSpecialty;
	}
	public int getUseCount() {
		return useCount;
	}
	public void setUseCount(int useCount) {
		this.useCount = useCount;
	}
	public void incUseCount()
	{
		useCount += 1;
	}
	public void decUseCount()
	{
		if(useCount > 0){
			useCount -= 1;
		}
	}
	public boolean canUse()
	{
		// Example: at a count of 19 this returns true; one more incUseCount makes it 20 and it
		// returns false.
		return (useCount < 20);
	}
}
