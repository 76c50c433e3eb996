/*
 * Static helpers for reading spreadsheets with Apache POI, used by header detection and by import.
 * They open a workbook by its extension and read cells as trimmed or untrimmed text, integers or
 * doubles. They map every cell of a merged region to that region through a packed row/column key,
 * and match header columns to import fields. The readers treat a null row, a null cell or a
 * negative index as empty text or zero instead of failing.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.shell.xls.model.CellType;
import com.drametia.basic.ui.util.DialogAssistant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 读Excel的工具：打开工作簿、取单元格文字和数值、合并区域映射、表头字段猜测。
 */
public class HSSFUtil {

	/**
	 * Private constructor, because only the static members are meant to be used.
	 */
	private HSSFUtil() {
	}

	/**
	 * 打开xls或xlsx文件；扩展名都不是时返回null
	 */
	public static Workbook getWorkbook(String fileName) throws IOException {
		// The extension test ignores case, so DATA.XLSX opens; any other extension returns null
		// without touching the disk.
		String lower = fileName.toLowerCase();
		if (!lower.endsWith(".xls") && !lower.endsWith(".xlsx")) {
			return null;
		}
		File file = new File(fileName);
		if (!file.exists()) {
			throw new FileNotFoundException(fileName);
		}
		// WorkbookFactory detects the format from the content. The stream is closed in every case,
		// and a format error is rethrown as an IOException.
		InputStream in = new FileInputStream(file);
		try {
			return WorkbookFactory.create(in);
		} catch (InvalidFormatException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			in.close();
		}
	}

	public static String[] getSheetNamesInWorkbook(Workbook workbook) {
		if (workbook == null) {
			return new String[0];
		}
		// Names are in sheet index order, so position i in the array matches sheet index i.
		String[] names = new String[workbook.getNumberOfSheets()];
		for (int i = 0; i < names.length; i++) {
			names[i] = workbook.getSheetName(i);
		}
		return names;
	}

	/**
	 * 单元格的文字：数字去掉多余的零，公式取缓存结果；空单元格为""
	 */
	public static String getCellValueAsString(Cell cell) {
		if (cell == null) {
			return "";
		}
		return CellType.getCellValue(cell, CellType.getCellType(cell));
	}

	public static String getCellValueAsString(Row row, int index) {
		if (row == null || index < 0) {
			return "";
		}
		return getCellValueAsString(row.getCell(index));
	}

	/**
	 * 单元格文字，去掉首尾空白
	 */
	public static String getCellStringValue(Row row, int index) {
		return getCellValueAsString(row, index).trim();
	}

	/**
	 * 编码列的值：数字单元格按整数写出（1.0 写成 "1"），其他按文字
	 */
	public static String getNumberCellValue(Row row, int index) {
		if (row == null || index < 0) {
			return "";
		}
		Cell cell = row.getCell(index);
		if (cell != null && cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			double value = cell.getNumericCellValue();
			// Whole finite values are written without a decimal part; for example, 12.0 gives 12,
			// while 12.5 falls through to the text form. Values beyond the range of long are
			// clamped by the cast.
			if (value == Math.rint(value) && !Double.isInfinite(value)) {
				return String.valueOf((long) value);
			}
		}
		return getCellValueAsString(cell).trim();
	}

	/**
	 * 单元格的数值；文字能解析成数时取其值，否则为0
	 */
	public static double getCellValueAsDouble(Cell cell) {
		if (cell == null) {
			return 0;
		}
		CellType type = CellType.getCellType(cell);
		// Numbers, and formulas whose cached result is numeric, are read directly; everything else
		// is read through its text.
		if (type == CellType.CELL_TYPE_NUMERIC
				|| (type == CellType.CELL_TYPE_FORMULA && cell.getCachedFormulaResultType() == Cell.CELL_TYPE_NUMERIC)) {
			return cell.getNumericCellValue();
		}
		// Thousands separators are removed first, so 1,234.5 reads as 1234.5; empty or unparsable
		// text gives 0.
		String text = getCellValueAsString(cell).replace(",", "").trim();
		try {
			return text.isEmpty() ? 0 : Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 取行中某列的文字，去掉首尾空白
	 */
	public static String getValue(Row row, int index) {
		return getCellValueAsString(row, index).trim();
	}

	/**
	 * 取行中某列的文字，保留首尾空白
	 */
	public static String getUnTrimValue(Row row, int index) {
		return getCellValueAsString(row, index);
	}

	/**
	 * 行的末列号（最后一格的下一个）；空行为0
	 */
	public static int getLastCellNum(Row row) {
		if (row == null) {
			return 0;
		}
		// POI returns -1 for a row without cells; clamping that to 0 means a loop from 0 to this
		// bound runs zero times.
		return Math.max(row.getLastCellNum(), 0);
	}

	/**
	 * 行号与列号合成的键
	 */
	public static long getHashKeyByIndex(int rowIndex, int columnIndex) {
		// The row goes in the high 32 bits and the column in the low 32 bits. Masking stops a
		// negative column from spilling sign bits into the row half. For example, row 2 and column
		// 3 give 2*2^32 + 3.
		return ((long) rowIndex << 32) | (columnIndex & 0xffffffffL);
	}

	/**
	 * 合并区域内每一格（行列键）对应其合并区域
	 */
	public static Map<Long, CellRangeAddress> generateRangeMapping(Sheet sheet) {
		Map<Long, CellRangeAddress> mapping = new HashMap<Long, CellRangeAddress>();
		if (sheet == null) {
			return mapping;
		}
		// Every cell of each merged region gets an entry, so a region of 3 rows by 4 columns adds
		// 12 keys; where regions overlap, the one listed later wins.
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			CellRangeAddress range = sheet.getMergedRegion(i);
			for (int r = range.getFirstRow(); r <= range.getLastRow(); r++) {
				for (int c = range.getFirstColumn(); c <= range.getLastColumn(); c++) {
					mapping.put(getHashKeyByIndex(r, c), range);
				}
			}
		}
		return mapping;
	}

	/**
	 * 按表头名为各列猜测字段：每个字段只给第一个匹配的列，已有字段的列不变
	 */
	public static void guessProperty(List<CellDescriptor> descriptors) {
		if (descriptors == null) {
			return;
		}
		// Fields are tried in enum order, and each field claims the first free column whose header
		// matches it, so an earlier field can take a column that a later field would also match.
		for (ImportField field : ImportField.values()) {
			boolean assigned = false;
			for (CellDescriptor descriptor : descriptors) {
				// A field that is already assigned keeps its column and is not guessed again.
				if (descriptor.getField() == field) {
					assigned = true;
					break;
				}
			}
			if (assigned) {
				continue;
			}
			for (CellDescriptor descriptor : descriptors) {
				// Columns that already carry a field are skipped, so no column ever gets two
				// fields.
				if (descriptor.getField() == null && field.matches(descriptor.getHeaderName())) {
					descriptor.setField(field);
					break;
				}
			}
		}
	}

	/**
	 * 字段所在列号；没有对应列时为-1
	 */
	public static int getPropertyIndex(ImportField field, List<CellDescriptor> descriptors) {
		if (descriptors != null) {
			for (CellDescriptor descriptor : descriptors) {
				if (descriptor.getField() == field) {
					// The first descriptor carrying this field wins.
					return descriptor.getColumnIndex();
				}
			}
		}
		return -1;
	}

	/**
	 * 导入定额编号时要去掉的前缀串（配置中以逗号分隔，中文逗号亦可）
	 */
	public static String[] initFilterStrs(SpecialExcelImportConfig config) {
		String escapeStrs = config.getEscapeStr();
		// Full-width commas are turned into commas before splitting, so "A，B, C" gives A, B and C
		// after trimming; a null setting gives an empty array.
		String[] strs = escapeStrs == null ? new String[0] : escapeStrs.replaceAll("，", ",").split(",");
		String[] result = new String[strs.length];
		for (int i = 0; i < strs.length; i++) {
			result[i] = strs[i].trim();
		}
		return result;
	}

	/**
	 * 数组转成可修改的列表，顺序不变
	 */
	public static <T> List<T> genList(T[] items) {
		// The copy lets callers add or remove items, which the fixed-size list from Arrays.asList
		// does not allow.
		return new ArrayList<T>(Arrays.asList(items));
	}

	/**
	 * 异常的说明文字
	 */
	public static String getExceptionInfo(Exception e) {
		String message = e.getMessage();
		if (message == null || message.isEmpty()) {
			// Falls back to the exception's class name when there is no message.
			return e.getClass().getSimpleName();
		}
		return message;
	}

	/**
	 * 读Excel失败时提示：异常信息含有给定的特征串时说明文件不是有效的Excel格式
	 */
	public static void openErrorDialog(Exception e, String fileName, String signature) {
		String message = e.getMessage();
		// The signature is matched as a plain substring of the message; a null message always gets
		// the generic read error.
		if (message != null && message.contains(signature)) {
			DialogAssistant.openError("文件“" + fileName + "”不是有效的Excel文件，请另存为Excel格式后再导入。");
		} else {
			DialogAssistant.openError("读取文件“" + fileName + "”出错：" + getExceptionInfo(e));
		}
	}
}
