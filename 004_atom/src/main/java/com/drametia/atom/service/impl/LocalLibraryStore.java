/*
 * Stores each library as one XStream-serialized list of objects in a file under the user data
 * directory, with one file for each kind and key. A missing or unreadable file reads as an empty
 * list, and every save rewrites the whole file. load and save are static synchronized, so within
 * this JVM a load never runs while a save is writing. The class also builds paged responses and
 * does the case-insensitive keyword matching that the local services use.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.mole.query.ResponseDataNPageBuilder;
import com.thoughtworks.xstream.XStream;


import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地库：服务端的定额库、清单库、材料库等数据在本机的存放处。
 * <p>
 * 没有服务器时，本地服务实现（本包的 *ServiceImpl）在这里读写库数据：每个库是用户数据目录下
 * library/类别/键.xml 中的一个对象列表（XStream）。库文件不存在时为空库，保存后才有数据。
 */
public class LocalLibraryStore {

	private static final String LIBRARY_PATH = "library";

	/** 匹配方式：任意位置匹配 */
	public static final int MATCH_ANY = 0;

	/** 匹配方式：开头匹配 */
	public static final int MATCH_START = 1;

	/** 匹配方式：完全匹配 */
	public static final int MATCH_ALL = 2;

	/**
	 * One XStream instance shared by all loads and saves; it is created lazily under the class
	 * lock.
	 */
	private static XStream xstream;

	private LocalLibraryStore() {
	}

	private static synchronized XStream getXStream() {
		if (xstream == null) {
			xstream = new XStream();
			// After the default security setup, only types under the application's own package
			// tree are added to the types that may be created, so stored model objects can be read
			// back.
			XStream.setupDefaultSecurity(xstream);
			xstream.allowTypesByWildcard(new String[] { "com.drametia.**" });
			xstream.setClassLoader(LocalLibraryStore.class.getClassLoader());
		}
		return xstream;
	}

	/**
	 * 库文件：用户数据目录/library/类别/键.xml；键为空时用 default
	 */
	public static File fileOf(String kind, String key) {
		// Only the key is sanitized: each of \ / : * ? " < > | becomes "_". So key "a/b:c" gives
		// "a_b_c.xml", and a null or blank key gives "default.xml".
		String name = key == null || key.trim().isEmpty() ? "default" : key.replaceAll("[\\\\/:*?\"<>|]", "_");
		// The user data path is prefixed directly with no separator inserted; the kind becomes the
		// sub-directory.
		return new File(SystemPathInfo.getUserDataFilePath() + LIBRARY_PATH + File.separator + kind, name + ".xml");
	}

	/**
	 * 读出库中的全部对象（新列表，可修改后再 save）；库不存在或读不出时为空列表
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T> List<T> load(String kind, String key) {
		File file = fileOf(kind, key);
		List<T> result = new ArrayList<T>();
		// A missing file is not an error; callers get an empty, modifiable list.
		if (!file.isFile()) {
			return result;
		}
		try (InputStream in = Files.newInputStream(file.toPath())) {
			Object read = getXStream().fromXML(in);
			// A file whose root is not a List yields an empty result rather than a cast failure.
			if (read instanceof List) {
				result.addAll((List<T>) read);
			}
		} catch (IOException | RuntimeException e) {
			// 读不出的库按空库处理
		}
		return result;
	}

	/**
	 * 把对象列表写为整个库
	 */
	public static synchronized void save(String kind, String key, List<?> items) {
		File file = fileOf(kind, key);
		// The parent directories must exist before the stream is opened, or the first save of a
		// kind would fail.
		file.getParentFile().mkdirs();
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			// The items are copied into an ArrayList, so the root written is always a List, which
			// is what load checks for.
			getXStream().toXML(new ArrayList<Object>(items), out);
		} catch (IOException e) {
			throw new IllegalStateException("无法保存本地库：" + file, e);
		}
	}

	/**
	 * 全部查询结果中请求的一页，带总条数
	 */
	public static IResponseDataNPage page(List<?> rows, IRequestPage requestPage) {
		// The total is the size of the whole unpaged list, so the page builder can report how many
		// rows exist beyond the requested page.
		return ResponseDataNPageBuilder.buildResponseDataNPage(requestPage,
				ResponseDataNPageBuilder.buildResponseData(rows, requestPage), rows.size());
	}

	/**
	 * 检索词匹配，不区分大小写；检索词为空时都匹配，值为 null 时不匹配
	 * 
	 * @param matchType 匹配方式：0 任意位置，1 开头，2 完全相同
	 */
	public static boolean matches(String value, String codeWord, int matchType) {
		// A blank keyword matches everything, and this is checked before the null check, so even a
		// null value matches it.
		if (codeWord == null || codeWord.trim().isEmpty()) {
			return true;
		}
		if (value == null) {
			return false;
		}
		// Both sides are trimmed and upper-cased. For example, value " ab12 " and word "b1" match
		// under MATCH_ANY but not under MATCH_START.
		String text = value.trim().toUpperCase();
		String word = codeWord.trim().toUpperCase();
		if (matchType == MATCH_ALL) {
			return text.equals(word);
		} else if (matchType == MATCH_START) {
			return text.startsWith(word);
		}
		// Any matchType other than MATCH_ALL or MATCH_START behaves as MATCH_ANY.
		return text.contains(word);
	}
}
