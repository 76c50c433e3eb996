/*
 * Reads the listing file and totals it for each rule tree. readRows turns each Listing element
 * into a Row. summarize then walks each top-level rule recursively and produces name, total, qty,
 * slunit and nested items. A row counts toward a node when it matches that node or any node below
 * it, so a parent's total counts each row once even if several children match it.
 */
package com.drametia.mole.zbfx.basic.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.mole.zbfx.basic.model.SLSummary;
import com.drametia.mole.zbfx.basic.model.Summary;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 读取指标分析的工程清单文件，按指标规则汇总：每个顶层指标得到一项
 * {name, total, qty, slunit, items:[下级指标…]}。
 */
public class ProjectXMLUtil {

	private ProjectXMLUtil() {
	}

	/** 清单文件中的一条清单 */
	private static class Row {
		/**
		 * Mirrors the attributes written by ZBSystemPersist.
		 */
		String code;
		String unit;
		String zbjslb;
		boolean cs;
		double qty;
		double total;
	}

	/**
	 * @param xmlPath 工程清单文件（{@code ZBSystemPersist.exportBidList} 导出）
	 * @param sumList 指标规则
	 * @return 各顶层指标的汇总
	 */
	public static JSONArray readProjectXML(String xmlPath, List<Summary> sumList) throws DocumentException {
		// Rows are read before the rules are checked, so a malformed file throws even when there
		// are no rules.
		List<Row> rows = readRows(xmlPath);
		JSONArray result = new JSONArray();
		if (sumList == null) {
			return result;
		}
		for (Summary summary : sumList) {
			result.add(summarize(summary, rows));
		}
		return result;
	}

	private static List<Row> readRows(String xmlPath) throws DocumentException {
		List<Row> rows = new ArrayList<Row>();
		File file = new File(xmlPath);
		// A missing file gives no rows, so every indicator sums to zero instead of failing.
		if (!file.isFile()) {
			return rows;
		}
		Document doc = new SAXReader().read(file);
		for (Element element : doc.getRootElement().elements("Listing")) {
			Row row = new Row();
			row.code = element.attributeValue("code");
			row.unit = element.attributeValue("unit");
			row.zbjslb = element.attributeValue("zbjslb");
			row.cs = Boolean.parseBoolean(element.attributeValue("cs"));
			row.qty = toDouble(element.attributeValue("qty"));
			row.total = toDouble(element.attributeValue("total"));
			rows.add(row);
		}
		return rows;
	}

	private static double toDouble(String value) {
		try {
			return value == null ? 0 : Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean match(Summary summary, Row row) {
		// cs-only rules ignore non-cs rows, while other rules accept rows of both kinds.
		if (summary.isCs() && !row.cs) {
			return false;
		}
		// A listing whose category equals the rule name counts before and regardless of code
		// prefixes.
		if (summary.getName() != null && summary.getName().equals(row.zbjslb)) {
			return true;
		}
		return summary.matchCode(row.code);
	}

	/**
	 * 汇总一个指标：下级指标各自汇总；本指标的合价为计入本指标或任一下级指标的清单合价之和，
	 * 数量指标的工程量为计量单位相同的清单工程量之和
	 */
	private static JSONObject summarize(Summary summary, List<Row> rows) {
		JSONObject json = new JSONObject();
		json.put("name", summary.getName());
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal qty = BigDecimal.ZERO;
		// Only SLSummary nodes have a unit. With no unit or an empty one, the quantity of every
		// matched row is added.
		String unit = summary instanceof SLSummary ? ((SLSummary) summary).getJldw() : null;
		for (Row row : rows) {
			if (!matchTree(summary, row)) {
				continue;
			}
			// BigDecimal.valueOf works from the double's shortest decimal text, so sums do not
			// drift; for example 0.1 plus 0.2 gives 0.3.
			total = total.add(BigDecimal.valueOf(row.total));
			if (unit == null || unit.isEmpty() || unit.equals(row.unit)) {
				qty = qty.add(BigDecimal.valueOf(row.qty));
			}
		}
		// Total is rounded half-up to 2 decimals and quantity to 3; for example 1234.565 becomes
		// 1234.57 and 2.0005 becomes 2.001.
		json.put("total", total.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
		json.put("qty", qty.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue());
		json.put("slunit", unit == null ? "" : unit);
		// items is present only for nodes with children; ZBFXAction and XMLManager both check for
		// it.
		if (!summary.getItems().isEmpty()) {
			JSONArray items = new JSONArray();
			for (Summary item : summary.getItems()) {
				items.add(summarize(item, rows));
			}
			json.put("items", items);
		}
		return json;
	}

	private static boolean matchTree(Summary summary, Row row) {
		// The search stops at the first match, so a row counts once for this node however many
		// descendants also match.
		if (match(summary, row)) {
			return true;
		}
		for (Summary item : summary.getItems()) {
			if (matchTree(item, row)) {
				return true;
			}
		}
		return false;
	}
}
