/*
 * Extends a bid check row with a feature, a unit, a quantity held as text, a source and a linked
 * Listing. Rows are made only through the nested Builder because the constructor is private. The
 * Builder writes into one instance through the setters, and build hands that instance out.
 */
package com.drametia.atom.shell.project.check;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.tools.StringUtil;

public class BidCheckResultItemEx extends BidCheckResultItem {
	
	private String feature;
	
	private String unit;
	private String qty;
	
	private String source;
	
	private Listing listing;
	
	private BidCheckResultItemEx() {}
	public static class Builder {
		private BidCheckResultItemEx item = new BidCheckResultItemEx();
		public Builder code(String code) {
			item.setCode(code);
			return this;
		}
		public Builder name(String name) {
			item.setName(name);
			return this;
		}
		public Builder feature(String feature) {
			item.setFeature(feature);
			return this;
		}
		public Builder unit(String unit) {
			item.setUnit(unit);
			return this;
		}
		/**
		 * The number is turned into text with StringUtil.formatDecimalByDef, so qty is only ever
		 * stored as a string.
		 */
		public Builder qty(double qty) {
			item.setQty(StringUtil.formatDecimalByDef(qty));
			return this;
		}
		public Builder qty(String qty) {
			item.setQty(qty);
			return this;
		}
		public Builder idPath(String idPath) {
			item.setIdPath(idPath);
			return this;
		}
		public Builder result(String result) {
			item.setResult(result);
			return this;
		}
		public Builder source(String source) {
			item.setSource(source);
			return this;
		}
		/**
		 * After item is cleared, a second build returns null and any further Builder setter throws
		 * NullPointerException, so each Builder yields exactly one row.
		 */
		public BidCheckResultItemEx build() {
			BidCheckResultItemEx ret = item;
			item = null;
			return ret;
		}
	}
	public void setFeature(String feature) {
		this.feature = feature;
	}
	public String getFeature() {
		return this.feature;
	}
	
	public void setQty(String qty) {
		this.qty = qty;
	}
	public String getQty() {
		return this.qty;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getUnit() {
		return this.unit;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getSource() {
		return this.source;
	}
	/**
	 * The Builder cannot set the listing; it is attached afterwards through setListing.
	 */
	public Listing getListing() {
		return listing;
	}
	public void setListing(Listing listing) {
		this.listing = listing;
	}
}
