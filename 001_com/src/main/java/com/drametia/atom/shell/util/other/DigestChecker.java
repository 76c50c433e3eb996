/*
 * Detects whether an object changed by serialising it to XML with the shared XStream instance and
 * hashing that text with SHA. Callers keep an earlier digest and later compare a fresh one against
 * it.
 */
package com.drametia.atom.shell.util.other;

import com.drametia.mole.persistent.config.PersistentUtil;
import com.thoughtworks.xstream.XStream;

import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * 检查对象脏数据工具类<br>
 * 1. 使用XStream XML序列化对象数据；
 * 2. 使用SHA摘要算法计算对象摘要；
 * 3. 依序比较摘要值，并判断对象是否改变
 */
public class DigestChecker {

	private static final XStream XSTREAM = PersistentUtil.getXStream();
	private static MessageDigest DIGESTER;
	
	static {
		try {
			DIGESTER = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
		}
	}

	/**
	 * 检查给定的对象是否与摘要值一致
	 * @param obj 需要检查的对象
	 * @param origDigest 摘要值
	 * @return 如果已改变，返回true，若否，返回false
	 */
	public static boolean checkObjectDirty(Object obj, byte[] origDigest) {
		byte[] digest = getObjectDigest(obj);
		// Arrays.equals treats two nulls as equal, so a null object checked against a null digest
		// reports unchanged, while a null object against a stored digest reports dirty.
		return !Arrays.equals(digest, origDigest);
	}

	/**
	 * 计算给定对象的摘要值
	 * @param obj 原始对象
	 * @return 摘要值，对象为null时返回null
	 */
	public static byte[] getObjectDigest(Object obj) {
		if (obj == null) {
			return null;
		}
		
		Writer writer = new StringWriter();
		XSTREAM.toXML(obj, writer);
		
		return DIGESTER.digest(writer.toString().getBytes());
	}
}
