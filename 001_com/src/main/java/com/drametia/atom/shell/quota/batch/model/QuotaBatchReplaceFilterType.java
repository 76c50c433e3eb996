package com.drametia.atom.shell.quota.batch.model;

/**
 * ALL_FILTER and SIG_QUOTA_FILTER have no case of their own in QuotaBatchReplaceFilter, so both
 * show every row.
 */
public enum QuotaBatchReplaceFilterType {
	/* 所有 */
	ALL_FILTER, 
	/* 与定额名称不一致 */
	DIF_NAME_FILTER, 
	/* 单位不一致 */
	DIF_UNIT_FILTER, 
	/* 定额重复 */
	MUL_QUOTA_FILTER,
	/* 定额唯一 */
	SIG_QUOTA_FILTER,
	/* 未找到 */
	NO_QUOTA_FILTER
}
