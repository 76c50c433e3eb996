/*
 * Local enterprise listing library. loadListings reads a library's items from the store, tags each
 * with the library key and sorts them by number. Every query reloads and filters that list, then
 * pages it with LocalLibraryStore. Chapter lookups and field matching reuse ListingServiceImpl
 * helpers, so both libraries search the same way.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IEnterpriseListingService;
import com.drametia.atom.transfer.enterpriselisting.model.EnterpriseListingDataModel;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 企业清单库服务（本地）。
 * <p>
 * 每个企业清单库是本地库 enterprise-listing 中以企业清单库名为键的企业清单项列表（EnterpriseListingDataModel），
 * 章节在 enterprise-listing-chapter 库；调用方以清单项的清单库名（listing.getListingDef()）作为接口中的“项目UUID”传入。
 * 企业清单项按内码区分（没有内码时内码即编号）。企业清单库由服务端维护，本机没有时为空库。
 * 检索的字段与匹配方式同系统清单库（ListingServiceImpl）。
 */
public class EnterpriseListingServiceImpl implements IEnterpriseListingService {

	/** 企业清单库 */
	private static final String KIND = "enterprise-listing";

	/** 企业清单章节库 */
	private static final String CHAPTER_KIND = "enterprise-listing-chapter";

	/**
	 * 企业清单库所依据的系统清单库（库中第一个清单项的系统清单库键）
	 * 
	 * @return 空库时为 null
	 */
	@Override
	public String getListingDBAccessID(String prjUUID) {
		List<EnterpriseListingDataModel> listings = loadListings(prjUUID);
		// Uses the first item after sorting by number, so the result follows the lowest number.
		return listings.isEmpty() ? null : listings.get(0).getSysDBkey();
	}

	/**
	 * 库中全部企业清单项（按编号排序），清单库定义设为该库
	 */
	private static List<EnterpriseListingDataModel> loadListings(String key) {
		// Loaded again on each call; every item's listing definition is set to the key it was
		// loaded under.
		List<EnterpriseListingDataModel> listings = LocalLibraryStore.load(KIND, key);
		for (EnterpriseListingDataModel listing : listings) {
			listing.setListingDef(key);
		}
		// Items with a null number sort first; the rest follow the natural order of their numbers.
		listings.sort(Comparator.comparing(EnterpriseListingDataModel::getNumber,
				Comparator.nullsFirst(Comparator.naturalOrder())));
		return listings;
	}

	/**
	 * @param listingCode 上级章节编码，为空时取第一级章节
	 */
	@Override
	public List<Chapter> queryChapters(String prjUUID, String listingCode) {
		// A blank listingCode gives the top-level chapters, as the method comment states.
		return ListingServiceImpl.subChapters(LocalLibraryStore.<Chapter>load(CHAPTER_KIND, prjUUID), listingCode);
	}

	/**
	 * @return 没有该章节时为 null
	 */
	@Override
	public Chapter getChapterByCode(String prjUUID, String chapterCode) {
		// Searches the chapter library loaded for this key; returns null when no chapter matches.
		return ListingServiceImpl.findChapter(LocalLibraryStore.<Chapter>load(CHAPTER_KIND, prjUUID), chapterCode);
	}

	/**
	 * 章节下的企业清单项（章节编码以 listingCode 开头），按编号排序；章节为空时取全部
	 */
	@Override
	public IResponseDataNPage queryList(String prjUUID, String listingCode, IRequestPage requestPage) {
		return LocalLibraryStore.page(listOfChapter(prjUUID, listingCode), requestPage);
	}

	private static List<EnterpriseListingDataModel> listOfChapter(String key, String chapterCode) {
		List<EnterpriseListingDataModel> result = new ArrayList<EnterpriseListingDataModel>();
		// A null or blank chapter becomes "", which every section code starts with, so all items
		// are returned.
		String chapter = StringUtil.getStringWhetherNull(chapterCode).trim();
		for (EnterpriseListingDataModel listing : loadListings(key)) {
			// This is a prefix match, so "0101" selects sections "0101" and "010101" but not
			// "0102". A null section code counts as "" and matches only a blank chapter.
			if (StringUtil.getStringWhetherNull(listing.getSectionCode()).startsWith(chapter)) {
				result.add(listing);
			}
		}
		return result;
	}

	@Override
	public IResponseDataNPage quickQuery(String prjUUID, String codeWord, IRequestPage requestPage) {
		// Quick search matches the word anywhere in any searchable field.
		return queryByAllField(prjUUID, codeWord, LocalLibraryStore.MATCH_ANY, requestPage);
	}

	/**
	 * 编号、名称、名称的拼音首字母中有一个与检索词匹配的企业清单项
	 * 
	 * @param fieldType 匹配方式：0 任意位置，1 开头，2 完全相同
	 */
	@Override
	public IResponseDataNPage queryByAllField(String prjUUID, String codeWord, int fieldType, IRequestPage requestPage) {
		List<EnterpriseListingDataModel> result = new ArrayList<EnterpriseListingDataModel>();
		for (EnterpriseListingDataModel listing : loadListings(prjUUID)) {
			// One test covers number, name and name initials, so an item is added at most once
			// even if several fields match.
			if (ListingServiceImpl.matchesAnyField(listing.getNumber(), listing.getName(), codeWord, fieldType)) {
				result.add(listing);
			}
		}
		return LocalLibraryStore.page(result, requestPage);
	}

	/**
	 * @param fieldName 字段：编号、名称、首字母；其他字段查不到清单项
	 * @param fieldType 匹配方式：0 任意位置，1 开头，2 完全相同
	 */
	@Override
	public IResponseDataNPage queryBySingleField(String prjUUID, String codeWord, String fieldName, int fieldType,
			IRequestPage requestPage) {
		List<EnterpriseListingDataModel> result = new ArrayList<EnterpriseListingDataModel>();
		for (EnterpriseListingDataModel listing : loadListings(prjUUID)) {
			// fieldValue returns null for an unrecognized field name, so that item is skipped and
			// an unknown field returns no items.
			String value = ListingServiceImpl.fieldValue(fieldName, listing.getNumber(), listing.getName());
			if (value != null && LocalLibraryStore.matches(value, codeWord, fieldType)) {
				result.add(listing);
			}
		}
		return LocalLibraryStore.page(result, requestPage);
	}

	/**
	 * @return 在章节清单项列表中从 0 起的序号，没有该清单项时为 -1
	 */
	@Override
	public int queryLocation(String prjUUID, String listingCode, String codeWord) {
		// Uses the same chapter list and order as queryList, so the index lines up with that paged
		// result.
		List<EnterpriseListingDataModel> listings = listOfChapter(prjUUID, listingCode);
		for (int i = 0; i < listings.size(); i++) {
			// The first item whose number matches wins; a later duplicate number is never
			// reported.
			if (StringUtil.sameStr(listings.get(i).getNumber(), codeWord)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param listingCode 企业清单项的内码
	 * @return 没有该清单项时为 null
	 */
	@Override
	public EnterpriseListingDataModel queryListingDetail(String prjUUID, String listingCode) {
		// A blank code returns null at once, without loading the library.
		if (StringUtil.isStringEmptyOrNull(listingCode)) {
			return null;
		}
		for (EnterpriseListingDataModel listing : loadListings(prjUUID)) {
			// The match is on the internal code only and is exact, so a different case or stray
			// spaces do not match.
			if (listingCode.equals(listing.getInerCode())) {
				return listing;
			}
		}
		return null;
	}
}
