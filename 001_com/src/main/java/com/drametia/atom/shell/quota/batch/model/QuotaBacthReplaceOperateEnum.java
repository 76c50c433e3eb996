package com.drametia.atom.shell.quota.batch.model;

/**
 * Operation a scheme item applies to its source quota.
 */
public enum QuotaBacthReplaceOperateEnum {
	/* 替换为指定的定额 */
	Replace, 
	/* 删除定额 */
	Delete, 
	/* 修改定额 */
	Modify
}
