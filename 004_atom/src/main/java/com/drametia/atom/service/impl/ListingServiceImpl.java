/*
 * Serves listing libraries from local storage. Every public method first maps the caller's project
 * UUID or library definition to a library key with libraryOf, then loads and filters that
 * library's items, chapters, characters or measure rules in memory. loadListings stamps the key on
 * each item and sorts by number, so searches, paging and queryLocation all see one stable order.
 * saveListing and removeListing rewrite the whole stored item list. removeListing also deletes the
 * characters and measure rules stored under the item's codes.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.CharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListCharacterDataModel;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.support.pinyin.PinyinHelper;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 清单库服务（本地）。
 * <p>
 * 每个清单库是本地库 listing 中以清单库定义（ListingDBDef 的 listingDBDef，如 LISTING13）为键的清单项列表
 * （ListingDataModel）。调用方传入的“项目UUID”是项目号码或清单库定义：项目在 ListingDBDef 中登记过清单库时用登记的库，
 * 否则按清单库定义取库（空的或不认识的定义为 2008 清单库，同 ListingDBDef.getListingDBByDef）。
 * 同一清单库的章节在 listing-chapter 库，项目特征（所属清单编码、特征及特征描述的选项）在 listing-character 库，
 * 计量规则在 listing-measurerule 库。清单项以编号区分，也可按内码查找（没有内码时内码即编号）。
 * 清单库由服务端维护，本机只有 saveListing 保存的清单项；章节、特征、计量规则没有时为空。
 */
public class ListingServiceImpl implements IListingService {

	/** 清单库 */
	private static final String KIND = "listing";

	/** 清单章节库 */
	private static final String CHAPTER_KIND = "listing-chapter";

	/** 清单项目特征库 */
	private static final String CHARACTER_KIND = "listing-character";

	/** 全部清单项的特征集合 */
	private static final String CHARACTER_LIST_KIND = "listing-characterlist";

	/** 清单计量规则库 */
	private static final String MEASURE_RULE_KIND = "listing-measurerule";

	/**
	 * 清单项的一个项目特征及其特征描述的选项
	 */
	static class ListingCharacter {
		/** 所属清单项的编码 */
		String listingCode;
		/**
		 * May be null; getCharacterData and getCharaterOptions skip such entries, and
		 * getCharaterOptions also skips a null options list.
		 */
		CharacterDataModel character;
		List<String> options;
	}

	/**
	 * 清单项的计量规则
	 */
	static class MeasureRule {
		/** 所属清单项的编码 */
		String listingCode;
		/**
		 * getMeasureRuleName returns the name of the first stored rule whose code belongs to the
		 * item.
		 */
		String ruleName;
	}

	/**
	 * 调用方传入的项目UUID或清单库定义所指的清单库的键
	 */
	static String libraryOf(String prjUUID) {
		// A project registered in ListingDBDef takes precedence; otherwise the string itself is
		// read as a library definition. The fallback result is used without a null check, relying
		// on getListingDBByDef to map empty or unknown definitions to a default library.
		ListingDBDef listingDB = ListingDBDef.getListingDB(prjUUID);
		if (listingDB == null) {
			listingDB = ListingDBDef.getListingDBByDef(prjUUID);
		}
		return listingDB.getListingDBDef();
	}

	/**
	 * 清单库中全部清单项（按编号排序），清单库定义设为该库
	 */
	static List<ListingDataModel> loadListings(String key) {
		List<ListingDataModel> listings = LocalLibraryStore.load(KIND, key);
		for (ListingDataModel listing : listings) {
			// Stamping the key means every loaded item reports the library it was read from,
			// whatever definition it was stored with.
			listing.setListingDef(key);
		}
		// nullsFirst puts items without a number at the front instead of failing the sort. The
		// order is plain string order, so "10" sorts before "9".
		listings.sort(Comparator.comparing(ListingDataModel::getNumber, Comparator.nullsFirst(Comparator.naturalOrder())));
		return listings;
	}

	/**
	 * 上级章节的直接下级章节（编码以上级编码开头，中间没有别的章节），按编码排序
	 * 
	 * @param parentCode 上级章节编码，为空时取第一级章节
	 * @return 可修改的新列表
	 */
	static List<Chapter> subChapters(List<Chapter> chapters, String parentCode) {
		// Trimming makes a blank parent behave like an empty one, which selects the top-level
		// chapters.
		String parent = StringUtil.getStringWhetherNull(parentCode).trim();
		// All codes are collected first so that hasChapterBetween can look up intermediate
		// prefixes in the set.
		Set<String> codes = new HashSet<String>();
		for (Chapter chapter : chapters) {
			codes.add(chapter.getChapterCode());
		}
		List<Chapter> result = new ArrayList<Chapter>();
		for (Chapter chapter : chapters) {
			String code = chapter.getChapterCode();
			// With chapters 01, 0101 and 010101, parent "01" keeps "0101" but drops "010101",
			// because its prefix "0101" is a chapter in between; parent "" keeps only "01".
			if (!StringUtil.isStringEmptyOrNull(code) && code.startsWith(parent) && !code.equals(parent)
					&& !hasChapterBetween(codes, parent, code)) {
				result.add(chapter);
			}
		}
		// Codes are non-empty after the filter above, so the natural-order comparator never meets
		// a null.
		result.sort(Comparator.comparing(Chapter::getChapterCode));
		return result;
	}

	/**
	 * 上级章节与章节之间是否还有章节（比上级编码长、比章节编码短的编码前段是章节）
	 */
	private static boolean hasChapterBetween(Set<String> codes, String parent, String code) {
		// Only prefixes strictly longer than the parent and strictly shorter than the code are
		// tried, so neither the parent nor the chapter itself counts.
		for (int length = parent.length() + 1; length < code.length(); length++) {
			if (codes.contains(code.substring(0, length))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return 没有该编码的章节时为 null
	 */
	static Chapter findChapter(List<Chapter> chapters, String chapterCode) {
		if (StringUtil.isStringEmptyOrNull(chapterCode)) {
			return null;
		}
		for (Chapter chapter : chapters) {
			// Exact, case-sensitive match, and the first chapter with the code wins.
			if (chapterCode.equals(chapter.getChapterCode())) {
				return chapter;
			}
		}
		return null;
	}

	/**
	 * 按界面的字段名取值：编号、名称、首字母（名称的拼音首字母）
	 * 
	 * @return 其他字段为 null
	 */
	static String fieldValue(String field, String number, String name) {
		// The field names are the interface labels, not model property names; any other label
		// returns null, which queryBySingleField treats as no match.
		if ("编号".equals(field)) {
			return number;
		} else if ("名称".equals(field)) {
			return name;
		} else if ("首字母".equals(field)) {
			// The initials are worked out from the name on each call, for every item searched.
			return PinyinHelper.strToAlpha(name);
		}
		return null;
	}

	/**
	 * 编号、名称、名称的拼音首字母中有一个与检索词匹配
	 */
	static boolean matchesAnyField(String number, String name, String codeWord, int matchType) {
		// The || short-circuits, so the pinyin conversion runs only when both number and name fail
		// to match.
		return LocalLibraryStore.matches(number, codeWord, matchType)
				|| LocalLibraryStore.matches(name, codeWord, matchType)
				|| LocalLibraryStore.matches(PinyinHelper.strToAlpha(name), codeWord, matchType);
	}

	/**
	 * @param listingCode 上级章节编码（清单项的章节编码以它开头），为空时取第一级章节
	 */
	@Override
	public List<Chapter> queryChapters(String prjUUID, String listingCode) {
		// Only direct child chapters are returned here, while queryList takes items from every
		// descendant chapter.
		return subChapters(LocalLibraryStore.<Chapter>load(CHAPTER_KIND, libraryOf(prjUUID)), listingCode);
	}

	/**
	 * @return 没有该章节时为 null
	 */
	@Override
	public Chapter queryChapter(String prjUUID, String chapterCode) {
		return findChapter(LocalLibraryStore.<Chapter>load(CHAPTER_KIND, libraryOf(prjUUID)), chapterCode);
	}

	/**
	 * @return 没有该章节时为 null
	 */
	@Override
	public Chapter getChapterByCode(String prjUUID, String chapterCode) {
		// Delegates to queryChapter, so both methods behave the same.
		return queryChapter(prjUUID, chapterCode);
	}

	/**
	 * 章节下的清单项（章节编码以 listingCode 开头，含下级章节的），按编号排序；章节为空时取全部
	 */
	@Override
	public IResponseDataNPage queryList(String prjUUID, String listingCode, IRequestPage requestPage) {
		return LocalLibraryStore.page(listOfChapter(libraryOf(prjUUID), listingCode), requestPage);
	}

	/**
	 * Shared with queryLocation so that positions line up with the pages of queryList. An empty
	 * chapter prefix matches every item.
	 */
	private static List<ListingDataModel> listOfChapter(String key, String chapterCode) {
		List<ListingDataModel> result = new ArrayList<ListingDataModel>();
		String chapter = StringUtil.getStringWhetherNull(chapterCode).trim();
		for (ListingDataModel listing : loadListings(key)) {
			if (StringUtil.getStringWhetherNull(listing.getSectionCode()).startsWith(chapter)) {
				result.add(listing);
			}
		}
		return result;
	}

	/**
	 * @param listingCode 清单项的编号或内码
	 * @return 没有该清单项时为没有编号的清单项（清单库定义为该库），调用方据此作补充清单
	 */
	@Override
	public ListingDataModel queryListingDetail(String prjUUID, String listingCode) {
		String key = libraryOf(prjUUID);
		ListingDataModel listing = findListing(loadListings(key), listingCode);
		// A missing item gives a blank model with only the library set, never null, so callers
		// must check the number to tell the two apart.
		if (listing == null) {
			listing = new ListingDataModel();
			listing.setListingDef(key);
		}
		return listing;
	}

	private static ListingDataModel findListing(List<ListingDataModel> listings, String listingCode) {
		if (StringUtil.isStringEmptyOrNull(listingCode)) {
			return null;
		}
		// Numbers are tried across the whole list before inner codes, so an item whose number
		// equals the code wins over another item whose inner code equals it.
		for (ListingDataModel listing : listings) {
			if (listingCode.equals(listing.getNumber())) {
				return listing;
			}
		}
		for (ListingDataModel listing : listings) {
			if (listingCode.equals(listing.getInerCode())) {
				return listing;
			}
		}
		return null;
	}

	/**
	 * 编号、名称、名称的拼音首字母中任意位置含检索词的清单项
	 */
	@Override
	public IResponseDataNPage quickQuery(String prjUUID, String codeWord, IRequestPage requestPage) {
		// Delegates with MATCH_ANY, so quick search also covers pinyin initials, unlike the
		// enterprise quota quick search.
		return queryByAllField(prjUUID, codeWord, LocalLibraryStore.MATCH_ANY, requestPage);
	}

	/**
	 * 编号、名称、名称的拼音首字母中有一个与检索词匹配的清单项
	 * 
	 * @param fieblType 匹配方式：0 任意位置，1 开头，2 完全相同
	 */
	@Override
	public IResponseDataNPage queryByAllField(String prjUUID, String codeWord, int fieblType, IRequestPage requestPage) {
		List<ListingDataModel> result = new ArrayList<ListingDataModel>();
		for (ListingDataModel listing : loadListings(libraryOf(prjUUID))) {
			if (matchesAnyField(listing.getNumber(), listing.getName(), codeWord, fieblType)) {
				result.add(listing);
			}
		}
		return LocalLibraryStore.page(result, requestPage);
	}

	/**
	 * 指定字段与检索词匹配的清单项
	 * 
	 * @param sourceField 字段：编号、名称、首字母；其他字段查不到清单项
	 * @param fieblType 匹配方式：0 任意位置，1 开头，2 完全相同
	 */
	@Override
	public IResponseDataNPage queryBySingleField(String prjUUID, String codeWord, String sourceField, int fieblType,
			IRequestPage requestPage) {
		List<ListingDataModel> result = new ArrayList<ListingDataModel>();
		for (ListingDataModel listing : loadListings(libraryOf(prjUUID))) {
			String value = fieldValue(sourceField, listing.getNumber(), listing.getName());
			if (value != null && LocalLibraryStore.matches(value, codeWord, fieblType)) {
				result.add(listing);
			}
		}
		return LocalLibraryStore.page(result, requestPage);
	}

	/**
	 * 删除清单项及其所属的项目特征、计量规则；库中没有该清单项时不做什么
	 */
	@Override
	public void removeListing(String prjUUID, String listingCode) {
		String key = libraryOf(prjUUID);
		List<ListingDataModel> listings = loadListings(key);
		ListingDataModel listing = findListing(listings, listingCode);
		if (listing == null) {
			return;
		}
		// Codes are gathered before removal: the code passed in plus the item's number and inner
		// code, so characters and rules stored under any of them are deleted.
		Set<String> codes = codesOf(listing, listingCode);
		listings.remove(listing);
		// The item list is always saved. Characters and rules are each saved only when removeIf
		// took something out.
		LocalLibraryStore.save(KIND, key, listings);

		List<ListingCharacter> characters = LocalLibraryStore.load(CHARACTER_KIND, key);
		if (characters.removeIf(c -> codes.contains(c.listingCode))) {
			LocalLibraryStore.save(CHARACTER_KIND, key, characters);
		}
		List<MeasureRule> rules = LocalLibraryStore.load(MEASURE_RULE_KIND, key);
		if (rules.removeIf(r -> codes.contains(r.listingCode))) {
			LocalLibraryStore.save(MEASURE_RULE_KIND, key, rules);
		}
	}

	/**
	 * 保存清单项：新建的加入清单库（没有 id 时取库中最大 id 加 1），修改的按 id（没有 id 时按编号）替换库中的清单项
	 * 
	 * @throws IllegalArgumentException 清单项没有编号；新建的编号库中已有，或修改后与库中别的清单项同编号；要修改的清单项库中没有
	 */
	@Override
	public void saveListing(String prjUUID, ListingDataModel listingModel, boolean isNew) {
		// Validation runs before any load, so a null model or an empty number throws at once.
		if (listingModel == null || StringUtil.isStringEmptyOrNull(listingModel.getNumber())) {
			throw new IllegalArgumentException("清单项没有编号");
		}
		String key = libraryOf(prjUUID);
		List<ListingDataModel> listings = loadListings(key);
		int index = -1;
		// maxId starts at 0, so the first item in an empty library gets id 1.
		long maxId = 0;
		for (int i = 0; i < listings.size(); i++) {
			ListingDataModel listing = listings.get(i);
			// maxId is taken over every item while the same pass looks for the item to replace. It
			// is matched by id when the incoming id is positive and by number otherwise. The loop
			// does not break, so with duplicate matches the last one wins; for new items index
			// stays -1.
			maxId = Math.max(maxId, listing.getId());
			if (!isNew && (listingModel.getId() > 0 ? listing.getId() == listingModel.getId()
					: listingModel.getNumber().equals(listing.getNumber()))) {
				index = i;
			}
		}
		// Only the item being replaced is exempt, so an edit may keep its own number. A new item
		// (index -1) that clashes with any number throws, and editing id 5 from "A" to "B" throws
		// if another item already has "B".
		for (int i = 0; i < listings.size(); i++) {
			if (i != index && listingModel.getNumber().equals(listings.get(i).getNumber())) {
				throw new IllegalArgumentException("清单库中已有编号为 " + listingModel.getNumber() + " 的清单项");
			}
		}
		if (isNew) {
			if (listingModel.getId() <= 0) {
				// With stored ids 3 and 7, a new item with id 0 gets id 8; a positive id supplied
				// by the caller is kept as given.
				listingModel.setId(maxId + 1);
			}
			listings.add(listingModel);
		} else if (index < 0) {
			throw new IllegalArgumentException("清单库中没有要修改的清单项：" + listingModel.getNumber());
		} else {
			listings.set(index, listingModel);
		}
		// The key is also set on the caller's model, so after saving it reports the library it was
		// saved into.
		listingModel.setListingDef(key);
		LocalLibraryStore.save(KIND, key, listings);
	}

	/**
	 * @param resourceID 清单项的编号或内码
	 * @return 没有计量规则时为 null
	 */
	@Override
	public String getMeasureRuleName(String prjUUID, String resourceID) {
		String key = libraryOf(prjUUID);
		// When no item matches, codesOf still holds resourceID, so rules stored under a code that
		// is not in the library are still found.
		Set<String> codes = codesOf(findListing(loadListings(key), resourceID), resourceID);
		for (MeasureRule rule : LocalLibraryStore.<MeasureRule>load(MEASURE_RULE_KIND, key)) {
			if (codes.contains(rule.listingCode)) {
				return rule.ruleName;
			}
		}
		return null;
	}

	/**
	 * @param resourceID 清单项的编号或内码
	 * @return 清单项的项目特征（库中顺序）；没有时为空列表
	 */
	@Override
	public List<CharacterDataModel> getCharacterData(String prjUUID, String resourceID) {
		String key = libraryOf(prjUUID);
		Set<String> codes = codesOf(findListing(loadListings(key), resourceID), resourceID);
		List<CharacterDataModel> result = new ArrayList<CharacterDataModel>();
		for (ListingCharacter character : LocalLibraryStore.<ListingCharacter>load(CHARACTER_KIND, key)) {
			if (codes.contains(character.listingCode) && character.character != null) {
				result.add(character.character);
			}
		}
		return result;
	}

	/**
	 * 清单库中全部清单项的特征集合；没有时为空列表
	 */
	@Override
	public List<ListCharacterDataModel> getCharacterData(String prjUUID) {
		return LocalLibraryStore.load(CHARACTER_LIST_KIND, libraryOf(prjUUID));
	}

	/**
	 * 项目特征的特征描述选项（各清单项中该特征的选项，不重复）
	 * 
	 * @param characterID 特征编码
	 * @return 没有时为空列表
	 */
	@Override
	public List<String> getCharaterOptions(String prjUUID, int characterID) {
		Set<String> options = new LinkedHashSet<String>();
		// A LinkedHashSet merges the options of every item that uses this character, dropping
		// repeats and keeping first-seen order.
		for (ListingCharacter character : LocalLibraryStore.<ListingCharacter>load(CHARACTER_KIND, libraryOf(prjUUID))) {
			if (character.character != null && character.character.getCode() == characterID && character.options != null) {
				options.addAll(character.options);
			}
		}
		return new ArrayList<String>(options);
	}

	/**
	 * 清单项在章节清单项列表（同 queryList，按编号排序）中的位置
	 * 
	 * @param listingCode 章节编码
	 * @param codeWord 清单项编号
	 * @return 从 0 起的序号，没有该清单项时为 -1
	 */
	@Override
	public int queryLocation(String prjUUID, String listingCode, String codeWord) {
		// Uses listOfChapter, so the index refers to the same sorted, chapter-filtered list that
		// queryList pages.
		List<ListingDataModel> listings = listOfChapter(libraryOf(prjUUID), listingCode);
		for (int i = 0; i < listings.size(); i++) {
			// Only the number is compared; unlike findListing, inner codes are not tried.
			if (StringUtil.sameStr(listings.get(i).getNumber(), codeWord)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 查询所用的清单项编码：传入的编码，以及库中该清单项的编号和内码
	 */
	private static Set<String> codesOf(ListingDataModel listing, String code) {
		Set<String> codes = new HashSet<String>();
		if (!StringUtil.isStringEmptyOrNull(code)) {
			codes.add(code);
		}
		if (listing != null) {
			// Both the number and the inner code are added, so an item looked up by either code
			// also finds characters and rules stored under the other.
			codes.add(listing.getNumber());
			codes.add(listing.getInerCode());
		}
		return codes;
	}
}
