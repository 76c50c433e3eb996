/*
 * Holds search criteria and, in search, routes each page request to one of four abstract queries
 * by the current type. setKey and setChapterCode also switch the type, so the last of these calls
 * and setType decides which query runs.
 */
package com.drametia.mole.query;

import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

/**
 * 搜索处理器基类：保存搜索条件（关键字、章节、匹配方式、字段），按最近设置的搜索方式分派到子类的查询。
 * <p>
 * 设置章节即按章节查询，设置关键字即快速搜索；setType 可再指定按所有字段或按某个字段搜索。
 */
public abstract class AbstractSearchHandler implements ISearchHandler {

	/** 快速搜索的关键字 */
	private String key;

	/** 章节编码 */
	private String chapterCode;

	/** 匹配方式：0 任意位置匹配，1 开头匹配，2 完全匹配 */
	private int matchType;

	/** 按单个字段搜索时的字段名 */
	private String fieldName;

	/** 搜索方式 */
	private SearchType type = SearchType.CHAPTER;

	@Override
	public IResponseDataNPage search(IRequestPage page) {
		// Example: setType(FIELD) then setKey("a") runs quickSearch, because setKey resets the
		// type to QUICK. Call setType last to search one field.
		switch (type) {
		case QUICK:
			return quickSearch(page);
		case FIELD_ALL:
			return searchByAllField(page);
		case FIELD:
			return searchBySingleField(page);
		case CHAPTER:
		// CHAPTER is also the starting type, so a fresh handler queries by chapter.
		default:
			return searchByChapter(page);
		}
	}

	/**
	 * 按关键字快速搜索
	 */
	protected abstract IResponseDataNPage quickSearch(IRequestPage page);

	/**
	 * 查询章节中的数据
	 */
	protected abstract IResponseDataNPage searchByChapter(IRequestPage page);

	/**
	 * 按所有字段搜索关键字
	 */
	protected abstract IResponseDataNPage searchByAllField(IRequestPage page);

	/**
	 * 按指定字段搜索关键字
	 */
	protected abstract IResponseDataNPage searchBySingleField(IRequestPage page);

	/**
	 * 查找编码在章节数据中的位置
	 * 
	 * @return 位置（从0开始），找不到时小于0
	 */
	public abstract int searchLocation(String chapterCode, String code);

	public String getKey() {
		return key;
	}

	/**
	 * 设置关键字，之后按关键字快速搜索
	 */
	public void setKey(String key) {
		this.key = key;
		this.type = SearchType.QUICK;
	}

	public String getChapterCode() {
		return chapterCode;
	}

	/**
	 * 设置章节，之后按章节查询
	 */
	public void setChapterCode(String chapterCode) {
		this.chapterCode = chapterCode;
		this.type = SearchType.CHAPTER;
	}

	public int getMatchType() {
		return matchType;
	}

	/**
	 * Changing the match type or field name leaves the search type as it is.
	 */
	public void setMatchType(int matchType) {
		this.matchType = matchType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setType(SearchType type) {
		// A null type falls back to CHAPTER, so type is never null when search switches on it.
		this.type = type == null ? SearchType.CHAPTER : type;
	}
}
