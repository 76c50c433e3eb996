package com.drametia.mole.query;

/**
 * 搜索方式
 */
public enum SearchType {
	/** 按章节查询 */
	CHAPTER,
	/** 按关键字快速搜索 */
	QUICK,
	/** 按所有字段搜索 */
	FIELD_ALL,
	/** 按某个指定字段搜索 */
	FIELD
}
