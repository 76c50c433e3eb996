/*
 * Groups the tag items configured for one material database key; MateTagUtil selects groups by
 * mateDB and clones their items.
 */
package com.drametia.atom.cost.business.listing;

import java.util.ArrayList;
import java.util.List;

public class MateTagGroup {
	private String mateDB;
	private List<MateTagItem> items = new ArrayList<>();
	
	public String getMateDB() {
		return mateDB;
	}
	public void setMateDB(String mateDB) {
		this.mateDB = mateDB;
	}
	public List<MateTagItem> getItems() {
		return items;
	}
}
