/*
 * Lists, filters, pages, reads, writes and deletes the report-period price files in the month-file
 * directory. Material and machine files are told apart only by extension. Every call rescans the
 * directory through listFiles, so results follow what is on disk at that moment and nothing is
 * cached. Each entry is the period info PeriodInfoServiceImpl reads from the file, overlaid with
 * the file's name and path. Before reading, overwriting or deleting a file, its name is passed to
 * PeriodInfoServiceImpl.closeDB4OFile.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IReportPeriodService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 报告期（信息价）文件服务（本地）。
 * <p>
 * 报告期文件就是报告期目录（SystemPathInfo.getMonthFilePath()）下的文件：材料信息价文件为 .zhj，机械台班文件为 .tbj。
 * 文件中的报告期信息由 PeriodInfoServiceImpl 读出，名称与路径取本地文件的；读不出报告期信息的文件只有名称与路径
 * （编号为 0），不能按编号取内容或删除。
 * <p>
 * 查询条件按 and 连接（QueryInfo 不提供连接方式）；运算符 like 的值中 % 为通配符，= 与 != 比较属性的字符串形式。
 */
public class ReportPeriodServiceImpl implements IReportPeriodService {

	/** 材料信息价文件扩展名 */
	private static final String MATERIAL_EXT = ".zhj";

	/** 机械台班文件扩展名 */
	private static final String MACHINE_EXT = ".tbj";

	@Override
	public List<ReportPeriodDataModel> queryMaterialFiles() {
		return queryFiles(MATERIAL_EXT, null);
	}

	@Override
	public List<ReportPeriodDataModel> queryMaterialFiles(QueryInfo[] querys) {
		return queryFiles(MATERIAL_EXT, querys);
	}

	@Override
	public List<ReportPeriodDataModel> queryMachineFiles() {
		return queryFiles(MACHINE_EXT, null);
	}

	@Override
	public List<ReportPeriodDataModel> queryMachineFiles(QueryInfo[] querys) {
		return queryFiles(MACHINE_EXT, querys);
	}

	@Override
	public IResponseDataNPage getMaterialFileList(IRequestPage requestPage) {
		// The page is cut from the full list, so every page request rescans the directory and
		// re-reads the info of every file.
		return LocalLibraryStore.page(queryMaterialFiles(), requestPage);
	}

	@Override
	public IResponseDataNPage getMachineFileList(IRequestPage requestPage) {
		return LocalLibraryStore.page(queryMachineFiles(), requestPage);
	}

	/**
	 * 报告期文件的内容。读取前先关闭打开的文件，调用方随后可以覆盖它。
	 * 
	 * @param periodId 报告期编号
	 * @return 没有该编号的文件时为 null
	 */
	@Override
	public byte[] getReportContent(long periodId) {
		// Material files are searched before machine files, so if a number exists in both, the
		// material file's bytes are returned.
		File file = findFile(periodId);
		if (file == null) {
			return null;
		}
		PeriodInfoServiceImpl.closeDB4OFile(file.getName());
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			// Read failures become an unchecked exception rather than null, so null only ever
			// means that no file has this number.
			throw new IllegalStateException("无法读取报告期文件：" + file.getName(), e);
		}
	}

	@Override
	public IResponseDataNPage selectMaterialFileList(QueryInfo[] queryInfos, IRequestPage requestPage) {
		return LocalLibraryStore.page(queryMaterialFiles(queryInfos), requestPage);
	}

	@Override
	public IResponseDataNPage selectMachineFileList(QueryInfo[] queryInfos, IRequestPage requestPage) {
		return LocalLibraryStore.page(queryMachineFiles(queryInfos), requestPage);
	}

	@Override
	public boolean createMachineReportPeriodFile(ReportPeriodDataModel reportPeriodDataModel, byte[] periodfileData) {
		return createFile(reportPeriodDataModel, periodfileData, MACHINE_EXT);
	}

	@Override
	public boolean createMaterialReportPeriodFile(ReportPeriodDataModel reportPeriodDataModel, byte[] periodfileData) {
		return createFile(reportPeriodDataModel, periodfileData, MATERIAL_EXT);
	}

	/**
	 * 删除机械台班文件
	 * 
	 * @param fileIds 报告期编号
	 * @return 没有删除的编号（没有该文件或删除失败），全部删除时为空列表
	 */
	@Override
	public List<String> removeMathingReportPeriodFiles(List<String> fileIds) {
		return removeFiles(MACHINE_EXT, fileIds);
	}

	/**
	 * 删除材料信息价文件
	 * 
	 * @param fileIds 报告期编号
	 * @return 没有删除的编号（没有该文件或删除失败），全部删除时为空列表
	 */
	@Override
	public List<String> removeMaterialReportPeriodFiles(List<String> fileIds) {
		return removeFiles(MATERIAL_EXT, fileIds);
	}

	/**
	 * 是否已有该报告期的机械台班文件
	 * 
	 * @param orderCode 本地文件中没有，不参与判断
	 * @param fileCode 报告期文件编码
	 */
	@Override
	public boolean isMathingReportPeriodFileExit(String orderCode, String fileCode) {
		return hasMonCode(MACHINE_EXT, fileCode);
	}

	/**
	 * 是否已有该报告期的材料信息价文件
	 * 
	 * @param orderCode 本地文件中没有，不参与判断
	 * @param fileCode 报告期文件编码
	 */
	@Override
	public boolean isMaterialReportPeriodFileExit(String orderCode, String fileCode) {
		return hasMonCode(MATERIAL_EXT, fileCode);
	}

	/**
	 * 报告期目录下扩展名为 ext、满足全部条件的文件，按文件名排序
	 */
	private static List<ReportPeriodDataModel> queryFiles(String ext, QueryInfo[] querys) {
		List<ReportPeriodDataModel> result = new ArrayList<ReportPeriodDataModel>();
		for (File file : listFiles(ext)) {
			// Files whose period info cannot be read are still listed, using a blank model that
			// carries only the name and path set below.
			ReportPeriodDataModel model = PeriodInfoServiceImpl.queryReportPeriodInfo(file.getName());
			if (model == null) {
				model = new ReportPeriodDataModel();
			}
			// The name is the file name without its extension, e.g. "abc.zhj" gives "abc". This is
			// safe because listFiles only returns names ending in ext.
			model.setName(file.getName().substring(0, file.getName().length() - ext.length()));
			model.setPath(file.getPath());
			// Filtering happens after the model is filled in, so name and path can be used as
			// query properties too.
			if (matches(model, querys)) {
				result.add(model);
			}
		}
		return result;
	}

	private static List<File> listFiles(final String ext) {
		// Only regular files directly inside the directory are listed, and the extension match is
		// case-sensitive, so "X.ZHJ" is skipped.
		File[] files = new File(SystemPathInfo.getMonthFilePath()).listFiles(f -> f.isFile() && f.getName().endsWith(ext));
		// File.listFiles returns null when the directory is missing or cannot be read; that is
		// treated as no files.
		if (files == null) {
			return new ArrayList<File>();
		}
		// Files are sorted by their natural path order, so results come back ordered by file name.
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	private static boolean matches(Object model, QueryInfo[] querys) {
		// A null array means no conditions. Null entries inside the array are skipped, and every
		// other condition must match (AND).
		if (querys == null) {
			return true;
		}
		for (QueryInfo query : querys) {
			if (query != null && !matches(model, query)) {
				return false;
			}
		}
		return true;
	}

	private static boolean matches(Object model, QueryInfo query) {
		// The property is read from the model by field name, and a null value compares as the
		// empty string.
		Object value = ClassUtil.getFieldValue(query.getPropertyName(), model);
		String text = value == null ? "" : value.toString();
		String expected = StringUtil.getStringWhetherNull(query.getPropertyValue());
		String operation = StringUtil.getStringWhetherNull(query.getOperation()).trim();
		// For like, the expected text is split at %, each piece is quoted, and the pieces are
		// joined with .*. For example, "ab%c" becomes ab.*c and must match the whole text. Limit
		// -1 keeps trailing empty pieces, so "ab%" becomes ab.* (a prefix match). DOTALL lets %
		// span line breaks, and matching is case-sensitive.
		if ("like".equalsIgnoreCase(operation)) {
			List<String> parts = new ArrayList<String>();
			for (String part : expected.split("%", -1)) {
				parts.add(Pattern.quote(part));
			}
			return Pattern.compile(String.join(".*", parts), Pattern.DOTALL).matcher(text).matches();
		}
		// Any other operation, including an empty or unknown one, falls back to exact string
		// equality.
		if ("!=".equals(operation)) {
			return !text.equals(expected);
		}
		return text.equals(expected);
	}

	/**
	 * 报告期信息的编号为 periodId 的文件（先找材料信息价文件，再找机械台班文件）
	 */
	private static File findFile(long periodId) {
		for (String ext : new String[] { MATERIAL_EXT, MACHINE_EXT }) {
			// The number is compared as decimal text against each file's info id.
			File file = findFile(ext, String.valueOf(periodId));
			if (file != null) {
				return file;
			}
		}
		return null;
	}

	private static File findFile(String ext, String periodId) {
		for (File file : listFiles(ext)) {
			ReportPeriodDataModel info = PeriodInfoServiceImpl.queryReportPeriodInfo(file.getName());
			// Files without readable info never match, so they cannot be fetched or deleted by
			// number.
			if (info != null && String.valueOf(info.getId()).equals(periodId)) {
				return file;
			}
		}
		return null;
	}

	/**
	 * 把文件内容写为报告期目录下的“名称+扩展名”，已有同名文件时覆盖
	 * 
	 * @return 没有名称或内容、写入失败时为 false
	 */
	private static boolean createFile(ReportPeriodDataModel model, byte[] data, String ext) {
		if (model == null || StringUtil.isStringEmptyOrNull(model.getName()) || data == null) {
			return false;
		}
		String fileName = model.getName() + ext;
		// The file is closed before it is overwritten, because an existing file with the same name
		// is replaced.
		PeriodInfoServiceImpl.closeDB4OFile(fileName);
		File file = new File(SystemPathInfo.getMonthFilePath(), fileName);
		try {
			// Creates the month directory if needed. The result of mkdirs is ignored; if creation
			// failed, the write below fails with an IOException and false is returned.
			file.getParentFile().mkdirs();
			// Files.write with no options creates the file or truncates an existing one before
			// writing.
			Files.write(file.toPath(), data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static List<String> removeFiles(String ext, List<String> fileIds) {
		List<String> notRemoved = new ArrayList<String>();
		if (fileIds == null) {
			return notRemoved;
		}
		for (String fileId : fileIds) {
			// Ids are trimmed before the lookup. A null id becomes empty, matches no file, and is
			// reported back as given.
			File file = findFile(ext, StringUtil.getStringWhetherNull(fileId).trim());
			if (file == null) {
				notRemoved.add(fileId);
				continue;
			}
			PeriodInfoServiceImpl.closeDB4OFile(file.getName());
			// File.delete reports failure by returning false rather than throwing, and that id is
			// then added to the not-removed list.
			if (!file.delete()) {
				notRemoved.add(fileId);
			}
		}
		return notRemoved;
	}

	private static boolean hasMonCode(String ext, String monCode) {
		if (StringUtil.isStringEmptyOrNull(monCode)) {
			return false;
		}
		for (File file : listFiles(ext)) {
			// Exact, case-sensitive comparison with the code read from each file; files that yield
			// no code never match.
			if (monCode.equals(PeriodInfoServiceImpl.queryMonCode(file.getName()))) {
				return true;
			}
		}
		return false;
	}
}
