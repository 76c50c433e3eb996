/*
 * Classifies rows of a cost summary sheet as "导入" or "无效行" by the trimmed text in the "汇总内容"
 * column. Column definitions are read from SpecListingIdentifyGrid.xml on first use and cached on
 * the instance. identify resolves cells through an XlsProc built from the headers it receives. A
 * row is imported only when its name is non-empty, is not a listed heading once spaces are
 * removed, and passes isRowInfoUnavailing, which also requires a "序号" that starts with "1.".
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
 * 专项清单
 * 
 */
public class SpecListingIdentify implements IXlsRowIdentify {

	private Set<String> unavailingValues = new HashSet<String>();

	private List<XlsHeader> headers = new ArrayList<>();

	public SpecListingIdentify() {
		unavailingValues = CollectionUtil.createSet("单位工程造价汇总表", "工程名称：", "序号", "汇 总 内 容", "金 额(元)");
	}

	public List<String> getIdentifyOptions() {
		return CollectionUtil.createList("导入");
	}

	public void identify(List<XlsRow> rows, List<XlsHeader> headers) {
		XlsProc xlsProc = new XlsProc(headers);
		for (XlsRow row : rows) {
			String name = xlsProc.getTrimString(row, "汇总内容");
			// Plain spaces are stripped before the set lookup, so a name written with spaced-out
			// characters is compared in its compact form.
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

		for (XlsCell xlsCell : row.getCells()) {
			String cellText = xlsCell.getText();

			if ((!StringUtil.isStringEmptyOrNull(cellText)) && cellText.contains("工程名称：")) {
				return true;
			}

		}

		String sno = xlsProc.getTrimString(row, "序号");

		// Only sub-items numbered under "1." are kept: "1.3" passes, while "1", "2.1" or an empty
		// number marks the row invalid.
		if (!StringUtil.isStringEmptyOrNull(sno) && sno.startsWith("1.")) {
			return false;
		} else {

			return true;
		}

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
		filePath += "SpecListingIdentifyGrid.xml";
		this.headers = (List) ca.readConfig(filePath);
	}

}
