/*
 * Sorts the rows of an imported brand-selection sheet into "导入" and "无效行". identify reads the "名称"
 * and "规格" columns through an XlsProc built from the given headers. It rejects a row when its name
 * is blank, when its name or 规格 value is title or column-heading text held in unavailingValues, or
 * when one of its cells is exactly "工程名称：". getHeaders loads the column layout lazily from
 * BrandIdentifyGrid.xml under the import path and caches it in headers.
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
 * 品牌选用
 * 
 *
 */
public class BrandIdentify implements IXlsRowIdentify {

	public static final String IMPORT = "导入";

	private Set<String> unavailingValues = new HashSet<String>();
	
	private List<XlsHeader> headers = new ArrayList<XlsHeader>();

	public BrandIdentify() {
		unavailingValues = CollectionUtil.createSet("主要材料设备品牌选用表", "工程名称：",
				"材料设备名称", "名称", "设备名称", "材料名称", "材料编码",
				"规格、型号、技术参数等", "名称及型号规格", "规格、型号等特殊要求", "选用品牌名称", "主选品牌名称",
				"备选品牌名称", "生产厂家及产地", "合计", "小计", "备注");
	}

	public List<XlsHeader> getHeaders() {
		// The file is read only while the cached list is empty, so a config that yields no headers
		// is read again on every call.
		if (CollectionUtil.isEmpty(headers)) {
			readHeadersFromConfig();
		}else {
			return headers;
		}
		return headers;
	}

	@SuppressWarnings("unchecked")
	private void readHeadersFromConfig() {
		ConfigAssistant ca = new ConfigAssistant();
		ca.addLoaderByClass(XlsHeader.class);
		ca.autoMark(new Class[] { XlsHeader.class });
		headers = (List<XlsHeader>) ca.readConfig(SystemPathInfo
				.getImportXlsFilePath() + "BrandIdentifyGrid.xml");
	}

	@Override
	public List<String> getIdentifyOptions() {
		return CollectionUtil.createList(IMPORT);
	}

	@Override
	public void identify(List<XlsRow> rows, List<XlsHeader> headers){
		if (CollectionUtil.isEmpty(rows)) {
			return ;
		}
		XlsProc proc = new XlsProc(headers);
		for (XlsRow row : rows) {
			String name = proc.getTrimString(row, "名称");
			// The name checks come first, so isRowInfoUnavailing runs only for rows that have a
			// non-blank name that is not heading text.
			if(StringUtil.isStringEmptyOrNull(name) || unavailingValues.contains(name)
					|| isRowInfoUnavailing(proc, row)){
				row.setIdentityType("无效行");
				continue;
			}
			row.setIdentityType(IMPORT);
		}
	}

	public boolean isRowInfoUnavailing(XlsProc proc, XlsRow row) {
		for (XlsCell xlsCell : row.getCells()) {
			// Only an exact match counts here: a cell with an ASCII colon or extra text around the
			// label does not, unlike in FXBIdentify.
			if ("工程名称：".equals(xlsCell.getText())) {
				return true;
			}
		}
		String unit = proc.getTrimString(row, "规格");
		return unavailingValues.contains(unit);
	}
}
