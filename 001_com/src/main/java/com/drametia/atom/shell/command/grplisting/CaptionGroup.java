/*
 * Holds one group formed while regrouping listings: its chapter code, the key built from it, and
 * the listings placed in it, kept in the order they were added.
 */
package com.drametia.atom.shell.command.grplisting;

import com.drametia.atom.cost.business.listing.Listing;

import java.util.ArrayList;
import java.util.List;

/**
 * 清单重新分组时的一个分组：章节编码及归入该章节的清单（按加入顺序）。
 */
public class CaptionGroup {

	/** 章节编码，作为分部的编码 */
	private String code;

	/** 清单库内码与章节编码组成的键 */
	private String fullCode;

	private List<Listing> listings = new ArrayList<Listing>();

	public void addListing(Listing listing) {
		listings.add(listing);
	}

	public boolean hasListings() {
		return !listings.isEmpty();
	}

	/**
	 * Returns the live list rather than a copy, so a caller that changes it changes the group.
	 */
	public List<Listing> getListings() {
		return listings;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFullCode() {
		return fullCode;
	}

	public void setFullCode(String fullCode) {
		this.fullCode = fullCode;
	}
}
