/*
 * Marks each row of an imported equipment list as "导入" or "无效行". A row is rejected when its "名称"
 * cell is blank or is heading/total text, when any cell is exactly "工程名称：", or when its "单位" cell
 * holds heading text. The column layout comes from a grid file under the import path, which is
 * read on the first getHeaders call and then cached. Subclasses can choose a different grid file
 * by overriding getIdentifyFileName.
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

public class EquipMateIdentify implements IXlsRowIdentify {

	/**
	 * Holds heading and total texts. The "名称" value is checked against this set with its spaces
	 * stripped, and the "单位" value is checked as getTrimString returns it.
	 */
	protected Set<String> unavailingValues = new HashSet<String>();

	private List<XlsHeader> headers = new ArrayList<XlsHeader>();

	public EquipMateIdentify() {
		unavailingValues = CollectionUtil.createSet("设备项目清单", "工程名称：",
				"合计", "小计", "编号", "编码", "设备编码", "名称", "设备名称", "名称及型号规格",
				"运杂费", "运杂费(%)", "规格、型号等特殊要求", "单位", "计量单位", "市场价", "单价", "单价（元）",
				"设备购置费", "设备费");
	}

	public List<String> getIdentifyOptions() {
		return CollectionUtil.createList("导入");
	}

	public void identify(List<XlsRow> rows, List<XlsHeader> headers) {
		XlsProc proc = new XlsProc(headers);
		for (XlsRow row : rows) {
			String name = proc.getTrimString(row, "名称");
			if (StringUtil.isStringEmptyOrNull(name)
					|| unavailingValues.contains(name.replace(" ", ""))
					|| isRowInfoUnavailing(proc, row)) {
				row.setIdentityType("无效行");
				continue;
			}
			row.setIdentityType("导入");
		}
	}

	public boolean isRowInfoUnavailing(XlsProc proc, XlsRow row) {
		for (XlsCell xlsCell : row.getCells()) {
			if ("工程名称：".equals(xlsCell.getText())) {
				return true;
			}
		}
		String unit = proc.getTrimString(row, "单位");
		return unavailingValues.contains(unit);
	}

	public List<XlsHeader> getHeaders() {
		// The loaded list is cached, but an empty result causes the file to be read again on the
		// next call.
		if (CollectionUtil.isEmpty(headers) == false) {
			return headers;
		}
		readHeadersFromConfig();
		return headers;
	}

	@SuppressWarnings("unchecked")
	private void readHeadersFromConfig() {
		ConfigAssistant ca = new ConfigAssistant();
		ca.addLoaderByClass(XlsHeader.class);
		ca.autoMark(new Class[] { XlsHeader.class });
		headers = (List<XlsHeader>) ca.readConfig(SystemPathInfo
				.getImportXlsFilePath() + getIdentifyFileName());
	}

	/**
	 * Subclasses override this hook to make readHeadersFromConfig load another grid file from the
	 * same import path.
	 */
	protected String getIdentifyFileName() {
		return "equipMateIdentifyGrid.xml";
	}
}
