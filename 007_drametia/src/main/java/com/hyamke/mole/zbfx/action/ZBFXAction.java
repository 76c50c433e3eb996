/*
 * Exports the indicator analysis of the active project to an xlsx file the user chooses. runAction
 * writes the listings to a temporary XML file with ZBSystemPersist and loads the rules from
 * SummaryManager. It totals the listings with ProjectXMLUtil, adds survey data with GCTZTransfer,
 * and lays out the rows with writeExcel. The temporary file is deleted in every case, and failures
 * are shown in a dialog and returned as false instead of thrown.
 */
package com.hyamke.mole.zbfx.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.project.persistent.ZBSystemPersist;
import com.drametia.mole.zbfx.basic.util.ProjectXMLUtil;
import com.drametia.mole.zbfx.util.GCTZTransfer;
import com.drametia.mole.zbfx.util.SummaryManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.DocumentException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

/**
 * 导出指标 Excel：按指标规则汇总当前工程的清单，连同工程概况写成表格（指标名称、合价、工程量、单位、单方造价）。
 */
public class ZBFXAction {

	/** 指标规则文件 */
	private static final String RULE_FILE = "rule/ZBRULE.xml";

	/**
	 * Passed unchanged to exportBidList.
	 */
	private final ConvertConfig config;

	public ZBFXAction(ConvertConfig config) {
		this.config = config;
	}

	/**
	 * 选择保存位置并导出
	 * 
	 * @return 是否导出成功；取消或失败时为 false
	 */
	public boolean runAction() {
		// With no open project the user is told and no dialog opens.
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		if (project == null) {
			DialogAssistant.openInfomation("请先打开工程");
			return false;
		}
		FileDialog dialog = new FileDialog(ShellUtils.getActiveShell(), SWT.SAVE);
		dialog.setFileName(project.getName() + "（指标）.xlsx");
		dialog.setFilterExtensions(new String[] { "*.xlsx" });
		dialog.setFilterNames(new String[] { "Excel 工作簿(*.xlsx)" });
		// SWT's save dialog asks the user to confirm before an existing file is chosen.
		dialog.setOverwrite(true);
		String path = dialog.open();
		// null means the user cancelled.
		if (path == null) {
			return false;
		}
		File temp = null;
		try {
			// The steps pass data through this file. It is created inside the try so the finally
			// block can delete it.
			temp = File.createTempFile("zbfx", ".xml");
			ZBSystemPersist.getZBSystemPersist().exportBidList(project, config, temp.getPath());
			// The same rule list is used both for totalling and for filling gaps.
			List<Summary> sumList = SummaryManager.getInstance().getSumList(RULE_FILE);
			JSONArray jsonArray = ProjectXMLUtil.readProjectXML(temp.getPath(), sumList);
			GCTZTransfer.loadGCTZ(project, jsonArray, sumList);
			writeExcel(path, jsonArray, getArea(project));
			DialogAssistant.openInfomation("指标导出成功。");
			return true;
		} catch (IOException | DocumentException e) {
			DialogAssistant.openInfomation("导出指标EXCEL失败，若是覆盖文件，请先关闭被覆盖文件：" + e.getLocalizedMessage());
			return false;
		} finally {
			// temp is still null only when createTempFile itself failed.
			if (temp != null) {
				temp.delete();
			}
		}
	}

	/** 建筑面积（工程概况“建筑面积”），没有时为 0 */
	private static double getArea(Project project) {
		// A missing survey or area gives 0, which leaves the per-area column empty.
		if (project.getSurvey() == null) {
			return 0;
		}
		Double area = project.getSurvey().getValueByName("建筑面积");
		return area == null ? 0 : area.doubleValue();
	}

	private static void writeExcel(String path, JSONArray jsonArray, double area) throws IOException {
		// Both resources close in reverse order even on failure. The target file is created or
		// emptied when the stream opens, before any content is written.
		try (Workbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(path)) {
			Sheet sheet = book.createSheet("指标分析");
			Row header = sheet.createRow(0);
			String[] titles = { "指标名称", "合价", "工程量", "单位", "单方造价" };
			for (int i = 0; i < titles.length; i++) {
				header.createCell(i).setCellValue(titles[i]);
			}
			int rowIndex = 1;
			// The first pass writes the indicator trees in array order and skips the survey entry.
			// The second pass appends the survey block, so it always comes last wherever it sits
			// in the array.
			for (Object object : jsonArray) {
				if (object instanceof JSONObject
						&& !GCTZTransfer.SURVEY_NAME.equals(((JSONObject) object).getString("name"))) {
					rowIndex = writeItem(sheet, rowIndex, (JSONObject) object, 0, area);
				}
			}
			for (Object object : jsonArray) {
				if (object instanceof JSONObject
						&& GCTZTransfer.SURVEY_NAME.equals(((JSONObject) object).getString("name"))) {
					// Leaves one empty row. Example: indicators in rows 1–5 leave rowIndex at 6,
					// row 6 stays blank, the title goes in row 7 and items start at row 8.
					rowIndex++;
					sheet.createRow(rowIndex++).createCell(0).setCellValue(GCTZTransfer.SURVEY_NAME);
					JSONArray items = ((JSONObject) object).getJSONArray("items");
					if (items != null) {
						for (Object item : items) {
							// The cast relies on items being JSONObjects, as GCTZTransfer builds
							// them.
							JSONObject json = (JSONObject) item;
							Row row = sheet.createRow(rowIndex++);
							row.createCell(0).setCellValue(json.getString("name"));
							// Survey values are written as text, not numbers.
							row.createCell(1).setCellValue(json.getString("value"));
						}
					}
				}
			}
			// Columns are sized after all rows exist so the widths fit the longest content.
			for (int i = 0; i < titles.length; i++) {
				sheet.autoSizeColumn(i);
			}
			book.write(out);
		}
	}

	/**
	 * Writes one row, then its children depth-first, indenting two spaces per level. It returns
	 * the next free row index so the caller can continue from there.
	 */
	private static int writeItem(Sheet sheet, int rowIndex, JSONObject json, int level, double area) {
		Row row = sheet.createRow(rowIndex++);
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < level; i++) {
			name.append("  ");
		}
		name.append(json.getString("name"));
		row.createCell(0).setCellValue(name.toString());
		// A missing total reads as 0.
		double total = json.getDoubleValue("total");
		row.createCell(1).setCellValue(total);
		row.createCell(2).setCellValue(json.getDoubleValue("qty"));
		row.createCell(3).setCellValue(json.getString("slunit") == null ? "" : json.getString("slunit"));
		// Without a positive area the per-area cell is not created, which also avoids dividing by
		// zero.
		if (area > 0) {
			// Rounded to 2 decimals; for example total 1000 and area 3 give 333.33.
			row.createCell(4).setCellValue(Math.round(total / area * 100) / 100.0);
		}
		JSONArray items = json.getJSONArray("items");
		if (items != null) {
			for (Object item : items) {
				if (item instanceof JSONObject) {
					rowIndex = writeItem(sheet, rowIndex, (JSONObject) item, level + 1, area);
				}
			}
		}
		return rowIndex;
	}
}
