/*
 * Sets AES as the entry encryption method for BaseZipUtil, which does the zip work.
 */
package com.drametia.mole.persistent.crypt;

import com.drametia.support.zip.BaseZipUtil;

import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * 带密码的工程压缩包（zip4j）：zip 格式（文件名与注释以 UTF-8 编码），给出密码时每个条目以 AES 加密。
 * 注释不加密，以便不解压读出工程概况。
 */
public class Zip4JMoleService extends BaseZipUtil {

	@Override
	protected EncryptionMethod getEncryptionMethod() {
		return EncryptionMethod.AES;
	}
}
