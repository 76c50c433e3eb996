package com.drametia.atom.systemparam;

/**
 * 功能：文件操作类型
 */
public enum FileOperationType
{
	//1. 创建新文件
	FILE_OPERATION_NEW,

	//2.删除老文件
	FILE_OPERATION_DELETE,

	//3.打开文件
	FILE_OPERATION_OPEN
}
