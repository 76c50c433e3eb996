/*
 * Classifies rows of a project cost summary sheet as "导入" or "无效行" by the trimmed "单项工程名称" cell.
 * Header definitions are read on first use from SubProjectIdentifyGrid.xml and kept on the
 * instance. identify looks up cells through an XlsProc built from the header list passed to it. A
 * row is imported only when that name is non-empty, is not one of the heading or total texts after
 * spaces are removed, and no cell contains "工程名称：".
 */
package com.drametia.atom.shell.xls.impl;

import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsCell;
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

/**
 * 工程项目造价汇总表
 * 
 */
public class SubProjectIdentify implements IXlsRowIdentify {

	private Set<String> unavailingValues = new HashSet<String>();

	private List<XlsHeader> headers = new ArrayList<>();

	public SubProjectIdentify() {
		unavailingValues = CollectionUtil.createSet("工程项目造价汇总表", "工程名称：", "序号", "单项工程名称", "金额(元)",
				"安全文明施工费（元）", "规费(元)", "其中", "合计");
	}

	public List<String> getIdentifyOptions() {
		return CollectionUtil.createList("导入");
	}

	public void identify(List<XlsRow> rows, List<XlsHeader> headers) {
		XlsProc xlsProc = new XlsProc(headers);
		for (XlsRow row : rows) {
			String name = xlsProc.getTrimString(row, "单项工程名称");
			// Removing spaces first lets a spaced label such as "合 计" match "合计" in the set, so
			// the row is rejected.
			if (!StringUtil.isStringEmptyOrNull(name) && !unavailingValues.contains(name.replace(" ", ""))
					&& !isRowInfoUnavailing(xlsProc, row))
				row.setIdentityType("导入");
			else
				row.setIdentityType("无效行");
		}

	}

	/**
	 * 是否为无效行数据
	 */
	public boolean isRowInfoUnavailing(XlsProc xlsProc, XlsRow row) {
		boolean isUnavailing = false;
		// Stops at the first cell whose non-empty text contains "工程名称：", which marks a title row.
		for (XlsCell xlsCell : row.getCells()) {
			String cellText = xlsCell.getText();

			if (!StringUtil.isStringEmptyOrNull(cellText) && cellText.contains("工程名称：")) {
				isUnavailing = true;
				break;
			}

		}
		return isUnavailing;
	}

	public List<XlsHeader> getHeaders() {
		if (!CollectionUtil.isEmpty(this.headers)) {
			return this.headers;
		}

		this.readHeadersFromConfig();
		return this.headers;
	}

	private void readHeadersFromConfig() {
		ConfigAssistant ca = new ConfigAssistant();
		ca.addLoaderByClass(new Class<?>[] { XlsHeader.class });
		ca.autoMark(new Class<?>[] { XlsHeader.class });
		String filePath = SystemPathInfo.getImportXlsFilePath();
		filePath += "SubProjectIdentifyGrid.xml";
		this.headers = (List) ca.readConfig(filePath);
	}

}
