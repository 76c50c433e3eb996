/*
 * Looks up material prices and report-period details stored in db4o files that sit in the
 * month-file folder, and checks whether a file starts with the db4o header. Both query methods get
 * an open container from openDB4OFile, which reads and fills the shared static connectPool, then
 * run a db4o query and return the first hit or null. A container stays open and cached under its
 * file name until closeDB4OFile removes and closes it, so the file must be closed before it is
 * overwritten or deleted. Only opening and closing are synchronized; queries run on the cached
 * container without holding the lock.
 */
package com.drametia.atom.service.impl;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.query.Query;
import com.db4o.reflect.jdk.JdkReflector;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.PeriodInfo;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 报告期（信息价）文件查询。报告期文件为报告期目录下的 db4o 文件，存放报告期信息（ReportPeriodDataModel）
 * 和各材料的信息价（PeriodInfo）；打开的文件按文件名缓存，替换文件前须先关闭。
 */
public class PeriodInfoServiceImpl {

	/** db4o 文件的文件头 */
	private static final String DB4O_HEADER = "db4o";

	/**
	 * Open containers keyed by the file name exactly as callers pass it, so the same file under
	 * two spellings is opened twice; only entries that opened successfully are stored here.
	 */
	private static Map<String, ObjectContainer> connectPool = new HashMap<String, ObjectContainer>();

	private PeriodInfoServiceImpl() {
	}

	/**
	 * Returns the cached container if there is one, otherwise opens the file from the month-file
	 * folder; null means the file is missing or could not be opened.
	 */
	private static synchronized ObjectContainer openDB4OFile(String fileName) {
		ObjectContainer db = connectPool.get(fileName);
		if (db != null) {
			return db;
		}
		// Only the bare file name is cached; the folder comes from SystemPathInfo on each first
		// open.
		File file = new File(SystemPathInfo.getMonthFilePath(), fileName);
		if (!file.exists()) {
			return null;
		}
		try {
			EmbeddedConfiguration config = Db4oEmbedded.newConfiguration();
			// Stored objects are mapped back to classes through the class loader that loaded
			// PeriodInfo, so PeriodInfo and ReportPeriodDataModel resolve to the application's own
			// classes.
			config.common().reflectWith(new JdkReflector(PeriodInfo.class.getClassLoader()));
			// The file is opened without a db4o file lock.
			config.file().lockDatabaseFile(false);
			db = Db4oEmbedded.openFile(config, file.getPath());
			// Cached only after openFile succeeds, so a failed open leaves nothing behind and the
			// next call tries again.
			connectPool.put(fileName, db);
		} catch (Exception e) {
			// 打不开的文件不缓存，下次重新打开
			return null;
		}
		return db;
	}

	/**
	 * 关闭报告期文件（下载覆盖或删除文件前调用）
	 * 
	 * @param fileName 报告期文件名（含扩展名）
	 */
	public static synchronized void closeDB4OFile(String fileName) {
		// Removing first means a later open reopens the file instead of handing out a closed
		// container.
		ObjectContainer db = connectPool.remove(fileName);
		if (db != null) {
			db.close();
		}
	}

	/**
	 * 查询材料在报告期文件中的信息价
	 * 
	 * @param materialCode 材料编号
	 * @param fileName 报告期文件名（含扩展名）
	 * @return 没有该材料或文件时为 null
	 */
	public static PeriodInfo queryMaterialMarketPrice(String materialCode, String fileName) {
		if (StringUtil.isStringEmptyOrNull(materialCode)) {
			return null;
		}
		ObjectContainer db = openDB4OFile(fileName);
		if (db == null) {
			return null;
		}
		Query query = db.query();
		query.constrain(PeriodInfo.class);
		// Matches on the stored materialCode field with equal(); a blank code has already returned
		// null above, so no query runs for it.
		query.descend("materialCode").constrain(materialCode).equal();
		ObjectSet<PeriodInfo> resultSet = query.execute();
		if (CollectionUtil.isEmpty(resultSet)) {
			return null;
		}
		// With several matching records, only the first one the query returns is used.
		return resultSet.get(0);
	}

	/**
	 * 报告期文件中的报告期信息
	 * 
	 * @param fileName 报告期文件名（含扩展名）
	 * @return 没有文件或信息时为 null
	 */
	public static ReportPeriodDataModel queryReportPeriodInfo(String fileName) {
		ObjectContainer db = openDB4OFile(fileName);
		if (db == null) {
			return null;
		}
		Query query = db.query();
		// Any ReportPeriodDataModel stored in the file is taken; the file is expected to hold one,
		// and only the first is returned.
		query.constrain(ReportPeriodDataModel.class);
		ObjectSet<ReportPeriodDataModel> resultSet = query.execute();
		if (CollectionUtil.isEmpty(resultSet)) {
			return null;
		}
		return resultSet.get(0);
	}

	/**
	 * 报告期文件的编码
	 * 
	 * @param fileName 报告期文件名（含扩展名）
	 * @return 没有文件或信息时为 null
	 */
	public static String queryMonCode(String fileName) {
		ReportPeriodDataModel info = queryReportPeriodInfo(fileName);
		return info == null ? null : info.getMonCode();
	}

	/**
	 * 检查报告期文件格式：文件存在且以 db4o 文件头开始
	 * 
	 * @param filePath 文件的完整路径
	 * @return 文件不存在、为空或格式不符时为 false
	 */
	public static boolean checkMonFileFormat(String filePath) {
		File file = new File(filePath);
		// The length check rejects files shorter than the header, e.g. a 3-byte file, before any
		// read.
		if (!file.isFile() || file.length() < DB4O_HEADER.length()) {
			return false;
		}
		byte[] head = new byte[DB4O_HEADER.length()];
		try (InputStream is = new FileInputStream(file)) {
			// A single read is done; if it returns fewer bytes than the header length, the file is
			// treated as not matching.
			int read = is.read(head);
			// The bytes are decoded as US-ASCII and must equal the header text exactly, so the
			// comparison is case-sensitive.
			return read == head.length && DB4O_HEADER.equals(new String(head, StandardCharsets.US_ASCII));
		} catch (IOException e) {
			return false;
		}
	}
}
