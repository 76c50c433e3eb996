/*
 * Sorts the rows of a spreadsheet import into unit, fee, invalid or import rows. For each row,
 * identify reads the trimmed "项目编码", "项目名称" and "本期数量" cells through an XlsProc built from the
 * headers passed in. The first matching rule sets the row's identity type: unit row, then fee row,
 * then invalid, and otherwise import. getHeaders loads its column layout from an XML config file
 * on the first call and keeps it in a field, but identify uses only the headers it is given.
 */
package com.drametia.atom.shell.xls.impl;

import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZCJLBIdentify implements IXlsRowIdentify {

	public static final String IMPORT = "导入";

	/**
	 * Header and title texts. A code or name found here marks the row invalid.
	 */
	private Set<String> unavailingValues = new HashSet<String>();
	/**
	 * Names of fee and subtotal rows. These are matched against the whole trimmed name.
	 */
	private Set<String> feeValues = new HashSet<String>();
	private List<XlsHeader> headers = new ArrayList<XlsHeader>();


	public static final String FEE_ROW = "费用行";
	public static final String UNIT_ROW = "单位行";

	/**
	 * Used with String.matches, so the whole code must be digits, a dot, then digits, for example
	 * "3.10".
	 */
	private static final String UNIT_CODE_STYLE = "\\d+\\.\\d+";

	public ZCJLBIdentify() {
		unavailingValues = CollectionUtil.createSet("单位工程核算清单计量表", "期中工程计量申请（核准）表", "工程名称:", "合同编号:", "工程项目：", "工程名称", "合同编号",
				"单位工程名称", "项目编码", "项目名称", "计量单位", "工程量");
		feeValues = CollectionUtil.createSet("措施项目合计", "通用措施项目费小计", "专用措施项目费小计", "安全文明施工费", "其他总价措施费", "文明施工费", "安全施工费", "临时设施费",
				"夜间施工费", "已完工程及设备保护费", "缩短工期措施费", "风雨季施工增加费", "生产工具用具使用费", "工程点交、场地清理费", "其他项目费", "总承包服务费", "工程担保费",
				"人工单价厦门地区价差", "规费", "价格调节基金", "税金", "桩基检测费", "设备购置费", "设备费", "设备价格调节基金", "设备税金");
	}

	@Override
	public List<XlsHeader> getHeaders() {
		// The config is read only while the cached list is empty. If the file yields no headers,
		// every call reads it again.
		if (CollectionUtil.isEmpty(headers)) {
			readHeadersFromConfig();
			return headers;
		} else {
			return headers;
		}
	}

	@SuppressWarnings("unchecked")
	private void readHeadersFromConfig() {
		ConfigAssistant ca = new ConfigAssistant();
		ca.addLoaderByClass(XlsHeader.class);
		ca.autoMark(XlsHeader.class);
		headers = (List<XlsHeader>) ca.readConfig(SystemPathInfo.getImportXlsFilePath() + "ZCJLBIdentifyGrid.xml");
	}

	@Override
	public List<String> getIdentifyOptions() {
		return CollectionUtil.createList(IMPORT);
	}

	@Override
	public void identify(List<XlsRow> rows, List<XlsHeader> headers) {
		if (CollectionUtil.isEmpty(rows) || CollectionUtil.isEmpty(headers)) {
			return;
		}
		XlsProc xlsProc = new XlsProc(headers);
		for (XlsRow row : rows) {
			String code = xlsProc.getTrimString(row, "项目编码");
			String name = xlsProc.getTrimString(row, "项目名称");
			String quantity = xlsProc.getTrimString(row, "本期数量");
			// This check must come before codeUnavailing, which rejects any code containing ".".
			// Put it after, and "3.10" would become invalid instead of a unit row. "3.1a" fails
			// the pattern and then falls to the invalid check.
			if (code.matches(UNIT_CODE_STYLE)) {
				row.setIdentityType(UNIT_ROW);
			} else if (this.isFeeRow(name)) {
				row.setIdentityType(FEE_ROW);
			} else if ((this.codeUnavailing(code, quantity)) || this.isRowInfoUnavailing(name)) {
				row.setIdentityType(XlsRow.UNAVAILABLE);
			} else {
				row.setIdentityType(IMPORT);
			}
		}
	}

	/**
	 * A code is rejected if it is empty, if it contains a dot, or if it is three characters or
	 * fewer with an empty quantity. For example, "01" with a blank quantity is rejected, but
	 * "0101" with a blank quantity goes on to the set lookup.
	 */
	private boolean codeUnavailing(String code, String quantity) {
		if (StringUtil.isStringEmptyOrNull(code)) {
			return true;
		}
		if (code.contains(".")) { // 单位工程行编码
			return true;
		}
		if (StringUtil.isStringEmptyOrNull(quantity) && code.length() <= 3) {
			return true;
		}
		return unavailingValues.contains(code);
	}

	private boolean isRowInfoUnavailing(String... rowInfo) {
		// An empty argument array counts as invalid. The only caller passes one name.
		if (CollectionUtil.isEmpty(rowInfo)) {
			return true;
		}
		for (String value : rowInfo) {
			if (unavailingValues.contains(value)) {
				return true;
			}
		}
		return false;
	}

	private boolean isFeeRow(String... feeInfo) {
		if (CollectionUtil.isEmpty(feeInfo)) {
			return true; // 费用识别出现异常不导入
		}
		for (String value : feeInfo) {
			if (feeValues.contains(value)) {
				return true;
			}
		}
		return false;
	}

}
