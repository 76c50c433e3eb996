/*
 * Mutable record for one division, holding its direct listing rows and its sections in two
 * separate lists. The overloaded addItem routes by argument type, and both lists are returned
 * live.
 */
package com.drametia.atom.shell.xls.special;

import java.util.ArrayList;
import java.util.List;

/**
 * 分项表中读到的一个分部（子局）：直接在其下的清单行与章节。表中第一个分部标题之前的清单放在
 * 一个无名的、标为空的分部里。
 */
public class SpecListingReader {
	private String name;
	/**
	 * False unless set; the flag marks the unnamed division that holds rows read before any
	 * division title.
	 */
	private boolean empty;
	private List<ListingReader> listings = new ArrayList<ListingReader>();
	private List<SectionReader> sections = new ArrayList<SectionReader>();

	public void addItem(ListingReader listing) {
		listings.add(listing);
	}
	/**
	 * A SectionReader argument goes to the section list, not the listing list.
	 */
	public void addItem(SectionReader section) {
		sections.add(section);
	}
	public List<ListingReader> getListings() {
		return listings;
	}
	public List<SectionReader> getSections() {
		return sections;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isEmpty() {
		return empty;
	}
	public void setEmpty(boolean empty) {
		this.empty = empty;
	}
}
