/*
 * Collects, for one audit tag, the listings that carry it and the sum of their total differences.
 * It can render those listings as text or absorb another result.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.audit.AuditExportConfig;
import com.drametia.atom.cost.business.project.audit.AuditSumaryUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 审核标签分析结果
 * 
 */
public class AuditTagAnalyzeResult {
	private AuditTag aTag;
	private List<Listing> listings = new ArrayList<Listing>();
	private double totalDiff = 0;

	public AuditTag getaTag() {
		return aTag;
	}

	public void setaTag(AuditTag aTag) {
		this.aTag = aTag;
	}

	public List<Listing> getListings() {
		return listings;
	}

	public void addListing(Listing listing) {
		// Null listings and listings already present are skipped, so each listing appears once.
		if (listing == null || listings.contains(listing)) {
			return;
		}
		listings.add(listing);
	}

	public double getTotalDiff() {
		return totalDiff;
	}

	public void addTotalDiff(double totalDiff) {
		this.totalDiff += totalDiff;
	}

	public String getListingAuditInfo(AuditExportConfig config) {
		StringBuilder sb = new StringBuilder();
		for (Listing listing : listings) {
			String listingDetail = AuditSumaryUtil.buildListingSumDetail(config, listing, AuditSumaryUtil.AuditTagExportOption.TAGNAME);
			// Listings with an empty summary are left out; each kept summary is followed by two
			// line breaks, which leaves a blank line between entries.
			if (StringUtil.isStringEmptyOrNull(listingDetail)) {
				continue;
			}
			sb.append(listingDetail + "\r\n\r\n");
		}
		return sb.toString();
	}

	public void merge(AuditTagAnalyzeResult originResult) {
		this.totalDiff += originResult.getTotalDiff();

		List<Listing> oListings = originResult.getListings();
		// Appends all listings of the other result without the duplicate check that addListing
		// applies.
		if (!CollectionUtil.isEmpty(oListings)) {
			listings.addAll(oListings);
		}
	}
	
}
