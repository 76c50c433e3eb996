/*
 * File helpers on java.io.File and java.nio.file.Files. Most report failure as a boolean, an
 * empty-string reason or null rather than throwing, and they treat a null path as absent. The
 * directory walks recurse on request and match extensions without regard to case. searchFiles
 * turns a * and ? wildcard into a regex and matches it against the name without its extension.
 */
package com.drametia.support.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 文件工具：路径拼接、存在判断、复制、删除、查找与文件名处理。
 */
public class FileUtil {

	/** 文件名中不允许的字符 */
	private static final String ILLEGAL_CHARS = "\\/:*?\"<>|";

	private FileUtil() {
	}

	/**
	 * 以 parent 为起点逐级拼接路径。
	 */
	public static File build(String parent, String... children) {
		File file = new File(parent);
		// Each child is resolved against the previous result, so build("base", "a", "b.txt") is
		// base/a/b.txt with the platform separator.
		for (String child : children) {
			file = new File(file, child);
		}
		return file;
	}

	/**
	 * 文件存在且不是目录。
	 */
	public static boolean fileExist(File file) {
		return file != null && file.isFile();
	}

	/**
	 * 文件存在且不是目录。
	 */
	public static boolean fileExist(String path) {
		return path != null && fileExist(new File(path));
	}

	/**
	 * 目录存在。
	 */
	public static boolean directoryExist(File dir) {
		return dir != null && dir.isDirectory();
	}

	/**
	 * 目录存在。
	 */
	public static boolean directoryExist(String path) {
		return path != null && directoryExist(new File(path));
	}

	/**
	 * 创建文件路径所在的各级目录。
	 * @param filePath 文件路径
	 * @return 成功时为空串，失败时为原因
	 */
	public static String createDir(String filePath) {
		// The path is made absolute first, so a bare name like "a.txt" has the working directory
		// as its parent instead of null.
		File parent = new File(filePath).getAbsoluteFile().getParentFile();
		if (parent == null || parent.isDirectory()) {
			return "";
		}
		// mkdirs can return false when another thread or process has just created the directory,
		// so isDirectory is checked again before failure is reported.
		if (parent.mkdirs() || parent.isDirectory()) {
			return "";
		}
		return "不能创建目录" + parent.getPath();
	}

	/**
	 * 复制文件，目标已存在时覆盖；目标所在目录不存在时创建。
	 * @return 是否成功
	 */
	public static boolean copyFile(File src, File dest) {
		return copyFile(src, dest, true);
	}

	/**
	 * 复制文件；目标所在目录不存在时创建。
	 * @param overwrite 目标已存在时是否覆盖，不覆盖时返回 false
	 * @return 是否成功
	 */
	public static boolean copyFile(File src, File dest, boolean overwrite) {
		if (src == null || dest == null || !src.isFile()) {
			return false;
		}
		// With overwrite false, an existing target is refused here; if one appears between this
		// check and the copy, Files.copy throws and the catch returns false.
		if (dest.exists() && !overwrite) {
			return false;
		}
		try {
			File parent = dest.getAbsoluteFile().getParentFile();
			// The result of mkdirs is ignored; a parent that still doesn't exist makes Files.copy
			// fail into the catch.
			if (parent != null && !parent.isDirectory()) {
				parent.mkdirs();
			}
			if (overwrite) {
				Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.copy(src.toPath(), dest.toPath());
			}
			return true;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 复制文件，目标已存在时覆盖。
	 * @return 是否成功
	 */
	public static boolean copyFile(String src, String dest) {
		return copyFile(new File(src), new File(dest), true);
	}

	/**
	 * 复制文件，目标已存在时覆盖。
	 * @return 是否成功
	 */
	public static boolean fileCopy(String src, String dest) {
		return copyFile(src, dest);
	}

	/**
	 * 删除文件（不删目录）。
	 * @return 文件已不存在
	 */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		// A directory is not deleted and gives false, as does a failed delete.
		return file.isFile() && file.delete();
	}

	/**
	 * 删除文件（不删目录）。
	 * @return 文件已不存在
	 */
	public static boolean deleteFile(String path) {
		return path == null || deleteFile(new File(path));
	}

	/**
	 * 删除目录及其中的全部内容；是文件时删除文件。
	 * @return 已不存在
	 */
	public static boolean deleteFolder(File dir) {
		if (dir == null || !dir.exists()) {
			return true;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children are removed first because File.delete only removes empty directories;
				// their results are ignored, and the final check decides.
				deleteFolder(child);
			}
		}
		// The !exists test also counts the directory as gone when something else removed it
		// between listing and delete.
		return dir.delete() || !dir.exists();
	}

	/**
	 * 删除目录及其中的全部内容；是文件时删除文件。
	 * @return 已不存在
	 */
	public static boolean deleteFolder(String path) {
		return path == null || deleteFolder(new File(path));
	}

	/**
	 * 读取文件的全部字节。
	 */
	public static byte[] readFile(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	/**
	 * 以 charset 读文件的字符流，跳过开头的字节顺序标记（BOM）。
	 * @throws java.io.UncheckedIOException 文件不能打开
	 */
	public static java.io.Reader getExcludeBomInputStream(String path, String charset) {
		try {
			// The pushback buffer of 4 lets the bytes read past a BOM be returned to the stream
			// before decoding.
			java.io.PushbackInputStream in = new java.io.PushbackInputStream(
					new java.io.BufferedInputStream(new java.io.FileInputStream(path)), 4);
			byte[] head = new byte[4];
			// One read call may return fewer than 4 bytes; it returns -1 for an empty file, and
			// then nothing is pushed back.
			int read = in.read(head, 0, head.length);
			int bom = 0;
			// A UTF-8 BOM is always dropped, so the bytes EF BB BF 41 leave only 41 ("A") to
			// decode.
			if (read >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
				bom = 3;
			} else if (read >= 2 && ((head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF
					|| (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE)) {
				// UTF-16 的标记留给解码器判断字节序
				bom = "UTF-16".equalsIgnoreCase(charset) ? 0 : 2;
			}
			// head[bom..read) is pushed back, so the reader starts right after the BOM, or at the
			// first byte when there is none.
			if (read > bom) {
				in.unread(head, bom, read - bom);
			}
			// The returned reader owns the file stream, and closing it closes the file.
			return new java.io.InputStreamReader(in, charset);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/**
	 * 文件的字节数，不存在时为 0。
	 */
	public static long getFileSize(File file) {
		// File.length is 0 for a missing file, so only null needs handling here.
		return file == null ? 0L : file.length();
	}

	/**
	 * 扩展名（含点，如 ".xls"），没有时为空串。
	 */
	public static String getFileExtension(File file) {
		return file == null ? "" : getFileExtension(file.getName());
	}

	/**
	 * 扩展名（含点，如 ".xls"），没有时为空串。
	 */
	public static String getFileExtension(String fileName) {
		if (fileName == null) {
			return "";
		}
		// Only the last path element is examined, so dots in directory names don't count;
		// "a.tar.gz" gives ".gz" and ".bashrc" gives ".bashrc".
		String name = new File(fileName).getName();
		int index = name.lastIndexOf('.');
		return index < 0 ? "" : name.substring(index);
	}

	/**
	 * 不含目录与扩展名的文件名，如 "d:\\a\\b.xj" 为 "b"。
	 */
	public static String getTrueFileName(String path) {
		if (path == null) {
			return null;
		}
		String name = new File(path).getName();
		int index = name.lastIndexOf('.');
		// index <= 0 keeps a name that starts with its only dot whole, so ".bashrc" stays
		// ".bashrc" here, while getFileExtension returns all of it.
		return index <= 0 ? name : name.substring(0, index);
	}

	/**
	 * 文件名去掉给出的扩展名（不计大小写）；不是该扩展名时为完整的文件名。
	 */
	public static String getFileName(File file, String ext) {
		String name = file.getName();
		if (ext != null && !ext.isEmpty() && name.toLowerCase().endsWith(ext.toLowerCase())) {
			// ext.length() is cut from the name with its original case, so "Book.XLS" with ".xls"
			// gives "Book".
			return name.substring(0, name.length() - ext.length());
		}
		return name;
	}

	/**
	 * 保证路径以扩展名结尾（不计大小写），没有时补上；路径为空时为 null。
	 */
	public static String getFileNameIncludeExt(String path, String ext) {
		if (StringUtil.isStringEmptyOrNull(path)) {
			return null;
		}
		// "a.XLS" with ".xls" is returned unchanged and "a" becomes "a.xls"; a null ext leaves the
		// path as given.
		if (ext == null || path.toLowerCase().endsWith(ext.toLowerCase())) {
			return path;
		}
		return path + ext;
	}

	/**
	 * 文件所在目录的路径，没有时为空串。
	 */
	public static String getDir(String filePath) {
		if (filePath == null) {
			return "";
		}
		String parent = new File(filePath).getParent();
		return parent == null ? "" : parent;
	}

	/**
	 * 路径末尾补上分隔符（已有时原样）。
	 */
	public static String includeTrailingBackslash(String path) {
		if (path == null) {
			// A null path yields the separator alone.
			return File.separator;
		}
		// Either kind of slash counts as already terminated, whatever the platform.
		if (path.endsWith("/") || path.endsWith("\\")) {
			return path;
		}
		return path + File.separator;
	}

	/**
	 * 生成一个临时文件的路径（在系统临时目录中，名称不重复，不创建文件）。
	 */
	public static File genTmpFile() {
		// A random UUID makes a name clash practically impossible; the file is not created, so the
		// caller must create and delete it.
		return new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString() + ".tmp");
	}

	/**
	 * 可以作为文件名：非空白，不含 \ / : * ? " < > |，不以点或空格结尾。
	 */
	public static boolean checkFileNameLegality(String name) {
		if (StringUtil.isStringEmptyOrNull(name) || !legalityInput(name)) {
			return false;
		}
		// After the character check, names such as "report." or "a " are still rejected.
		return !name.endsWith(".") && !name.endsWith(" ");
	}

	/**
	 * 输入的文字不含文件名中不允许的字符 \ / : * ? " < > |。
	 */
	public static boolean legalityInput(String text) {
		if (text == null) {
			return true;
		}
		for (char c : text.toCharArray()) {
			if (ILLEGAL_CHARS.indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 去掉文件名中不允许的字符 \ / : * ? " < > | 和控制字符。
	 */
	public static String removeIllegalChar(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			// Characters below 32, the control characters, are dropped along with the listed ones.
			if (c >= 32 && ILLEGAL_CHARS.indexOf(c) < 0) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 文件被其他程序占用（不能取得写锁）。文件不存在时为 false。
	 */
	public static boolean isFileLock(File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		// A file this process can't write is reported as occupied without trying a lock.
		if (!file.canWrite()) {
			return true;
		}
		// OverlappingFileLockException means this JVM already holds a lock on the file; it, and
		// any IO failure while opening or locking, count as occupied.
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileChannel channel = raf.getChannel()) {
			// tryLock returns null when another program holds a lock; a lock that is granted is
			// released at once, so the check leaves no lock behind.
			FileLock lock = channel.tryLock();
			if (lock == null) {
				return true;
			}
			lock.release();
			return false;
		} catch (OverlappingFileLockException e) {
			return true;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * 文件被其他程序占用（不能取得写锁）。文件不存在时为 false。
	 */
	public static boolean isFileLock(String path) {
		return path != null && isFileLock(new File(path));
	}

	/**
	 * 目录中扩展名为 ext（不计大小写）的文件。
	 * @param recursive 是否包括子目录
	 */
	public static List<File> getFiles(String dir, String ext, boolean recursive) {
		List<File> result = new ArrayList<File>();
		getFiles(dir, result, ext, recursive);
		return result;
	}

	/**
	 * 把目录中扩展名为 ext（不计大小写）的文件加入 result。
	 * @param recursive 是否包括子目录
	 */
	public static void getFiles(String dir, List<File> result, String ext, boolean recursive) {
		if (dir == null) {
			return;
		}
		// listFiles returns null for a missing path or for a path that isn't a directory, which
		// ends the walk quietly.
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					getFiles(file.getPath(), result, ext, true);
				}
			} else if (ext == null || file.getName().toLowerCase().endsWith(ext.toLowerCase())) {
				result.add(file);
			}
		}
	}

	/**
	 * 查找目录中名称符合通配符（* 与 ?）且扩展名是 exts 之一（不计大小写）的文件。
	 * @param namePattern 不含扩展名部分的名称通配符，"*" 为全部
	 * @param exts 扩展名（含点），null 或空为不限
	 * @param recursive 是否包括子目录
	 */
	public static List<File> searchFiles(File dir, String namePattern, String[] exts, boolean recursive) {
		List<File> result = new ArrayList<File>();
		// A null pattern is treated as "*", which matches every name.
		String regex = wildcardToRegex(namePattern == null ? "*" : namePattern);
		search(dir, regex, exts, recursive, result);
		return result;
	}

	private static void search(File dir, String regex, String[] exts, boolean recursive, List<File> result) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					search(file, regex, exts, true, result);
				}
				continue;
			}
			String ext = getFileExtension(file);
			// Null or empty exts accept any extension, including none.
			boolean extMatch = exts == null || exts.length == 0;
			if (!extMatch) {
				for (String e : exts) {
					if (e != null && e.equalsIgnoreCase(ext)) {
						extMatch = true;
						break;
					}
				}
			}
			// The name without its extension is matched, so with pattern "rep*" and exts {".xls"},
			// "Report1.xls" gives "report1" against "rep.*" and is kept.
			String name = file.getName().substring(0, file.getName().length() - ext.length());
			// Both sides are lower-cased, which makes the wildcard match case-insensitive.
			if (extMatch && name.toLowerCase().matches(regex.toLowerCase())) {
				result.add(file);
			}
		}
	}

	private static String wildcardToRegex(String pattern) {
		StringBuilder sb = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*') {
				sb.append(".*");
			} else if (c == '?') {
				sb.append('.');
			} else if ("\\.[]{}()+-^$|".indexOf(c) >= 0) {
				sb.append('\\').append(c);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
