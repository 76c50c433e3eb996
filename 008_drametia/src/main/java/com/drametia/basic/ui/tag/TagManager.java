/*
 * Keeps one process-wide, lazily loaded map of tags keyed by ID. The map is read from a
 * tab-separated UTF-8 file and written back to the user directory. getTags() is the single way in:
 * on first use it loads the user file if it exists, otherwise the system file, and keeps the map
 * until clearUserDefine resets it. addTag and removeTag change memory only; setModified(true) must
 * follow for the change to reach disk. systemPath stays null until clearUserDefine sets it.
 */
package com.drametia.basic.ui.tag;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.RGB;

/**
 * 标记的管理：系统标记与用户自定义的标记。
 * <p>
 * 标记保存在数据目录下的 {@value #TAG_FILE} 中，每行一个：编号、红、绿、蓝、快捷键，以制表符分隔。
 * 用户目录中的文件优先；{@link #clearUserDefine(String, String)} 删除用户文件，恢复系统目录中的标记。
 * 修改后调用 {@link #setModified(boolean)}（true）写回用户文件。
 */
public class TagManager {

	/** 标记文件名 */
	private static final String TAG_FILE = "tag.txt";

	/** 新标记的默认背景色 */
	private static final RGB DEFAULT_RGB = new RGB(255, 255, 0);

	/** 标记，按编号 */
	private static Map<String, TagItem> tags;

	/** 用户目录 */
	private static String userPath = new File(System.getProperty("user.home"), ".drametia").getPath();

	/** 系统目录 */
	private static String systemPath;

	private TagManager() {
	}

	/**
	 * The map is built once. LinkedHashMap keeps the file's line order, and save writes tags back
	 * in that order.
	 */
	private static synchronized Map<String, TagItem> getTags() {
		if (tags == null) {
			tags = new LinkedHashMap<String, TagItem>();
			File userFile = new File(userPath, TAG_FILE);
			// When the user file exists it is loaded alone; tags from the system file are not
			// merged in.
			if (userFile.isFile()) {
				load(userFile);
			} else if (systemPath != null) {
				load(new File(systemPath, TAG_FILE));
			}
		}
		return tags;
	}

	private static void load(File file) {
		if (!file.isFile()) {
			return;
		}
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The -1 limit keeps trailing empty fields, so "A\t255\t0\t0\t" yields five parts
				// with an empty shortcut rather than four.
				String[] parts = line.split("\t", -1);
				// Lines with fewer than four fields or an empty ID are skipped.
				if (parts.length < 4 || parts[0].isEmpty()) {
					continue;
				}
				// NumberFormatException and the IllegalArgumentException that SWT's RGB throws for
				// a component outside 0 to 255 are both caught here. A bad line is therefore
				// dropped and loading goes on.
				try {
					RGB rgb = new RGB(Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()),
							Integer.parseInt(parts[3].trim()));
					// Only the first character of the fifth field is used. A later line with the
					// same ID replaces the earlier one.
					char key = parts.length > 4 && !parts[4].isEmpty() ? parts[4].charAt(0) : '\0';
					tags.put(parts[0], new TagItem(parts[0], rgb, key));
				} catch (IllegalArgumentException e) {
					// 跳过格式错误的行
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static synchronized void save() {
		File dir = new File(userPath);
		// If the user directory does not exist and cannot be created, the save is skipped without
		// notice.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return;
		}
		try (Writer writer = Files.newBufferedWriter(new File(dir, TAG_FILE).toPath(), StandardCharsets.UTF_8)) {
			for (TagItem tag : getTags().values()) {
				// A tag without a color is written with DEFAULT_RGB, so every line always carries
				// three numbers that load can parse.
				RGB rgb = tag.getRgb() == null ? DEFAULT_RGB : tag.getRgb();
				writer.write(tag.getTagID() + "\t" + rgb.red + "\t" + rgb.green + "\t" + rgb.blue + "\t"
						+ (tag.getShortKey() == '\0' ? "" : String.valueOf(tag.getShortKey())) + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 增加或替换标记
	 * 
	 * @param tagID    编号
	 * @param red      红
	 * @param green    绿
	 * @param blue     蓝
	 * @param shortKey 快捷键，'\0' 表示没有
	 */
	public static void addTag(String tagID, int red, int green, int blue, char shortKey) {
		// An existing ID is replaced but keeps its position in the map's order. Nothing is written
		// until setModified(true).
		getTags().put(tagID, new TagItem(tagID, new RGB(red, green, blue), shortKey));
	}

	/**
	 * 删除标记
	 * 
	 * @param tagID 编号
	 */
	public static void removeTag(String tagID) {
		getTags().remove(tagID);
	}

	/**
	 * 删除用户自定义的标记，恢复系统标记
	 * 
	 * @param sysPath  系统数据目录
	 * @param userPath 用户数据目录
	 */
	public static synchronized void clearUserDefine(String sysPath, String userPath) {
		// systemPath is taken even when it is null, while a null userPath keeps the current user
		// directory.
		systemPath = sysPath;
		if (userPath != null) {
			TagManager.userPath = userPath;
		}
		File userFile = new File(TagManager.userPath, TAG_FILE);
		// If the file cannot be deleted now, deletion is requested for JVM exit instead.
		if (userFile.isFile() && !userFile.delete()) {
			userFile.deleteOnExit();
		}
		// Dropping the map and calling getTags reloads at once, from the system file when the user
		// file is gone.
		tags = null;
		getTags();
	}

	/**
	 * 标记已修改时（true）写回用户文件
	 * 
	 * @param modified 是否已修改
	 */
	public static void setModified(boolean modified) {
		if (modified) {
			save();
		}
	}

	/**
	 * @return 新标记的默认背景色
	 */
	public static RGB getDefaultRGB() {
		return DEFAULT_RGB;
	}

	/**
	 * @param shortKey 快捷键
	 * @return 使用该快捷键的标记，没有时为 null
	 */
	public static TagItem getTagItemByShortKey(char shortKey) {
		// '\0' means no shortcut and never matches. Otherwise the first tag in map order with that
		// key is returned.
		if (shortKey == '\0') {
			return null;
		}
		for (TagItem tag : getTags().values()) {
			if (tag.getShortKey() == shortKey) {
				return tag;
			}
		}
		return null;
	}

	/**
	 * @return 所有标记：有快捷键的按快捷键排在前，其余按编号
	 */
	public static List<TagItem> getTagListOrderByShortKey() {
		List<TagItem> list = new ArrayList<TagItem>(getTags().values());
		// false sorts before true, so tags with a shortcut come first, ordered by key and then by
		// ID. For example, keys '2', '1' and none give '1', '2', then the unkeyed tags by ID. The
		// sort runs on a copy, so the map's order is unchanged.
		list.sort(Comparator.comparing((TagItem t) -> t.getShortKey() == '\0')
				.thenComparing(TagItem::getShortKey).thenComparing(TagItem::getTagID));
		return list;
	}

	/**
	 * @param tagID 编号
	 * @return 标记的背景色，没有该标记时为 null
	 */
	public static RGB getTagRGBByTagID(String tagID) {
		TagItem tag = tagID == null ? null : getTags().get(tagID);
		return tag == null ? null : tag.getRgb();
	}

	/**
	 * @param tagID 编号
	 * @return 是否已有该编号的标记
	 */
	public static boolean isHasSameTagID(String tagID) {
		return tagID != null && getTags().containsKey(tagID);
	}
}
