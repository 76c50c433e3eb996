/*
 * Marks rows of an analysis sheet as "导入" or "无效行". identify drops a row when qtyUnavailing finds
 * blank or heading content in its 定额工程量 and 序号 columns, or when any cell mentions the project-name
 * label. Everything else is imported. unavailingValues holds heading texts, and NUMBERS holds
 * numeral characters that mark non-item 序号 values. The scheme given to the second constructor
 * names the grid file that readHeadersFromConfig loads into the cached headers.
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
 * 分部分项工程量清单综合单价分析计算表缴清单导入识别 分解行识别 清单行识别
 * 
 *
 */

public class FXBIdentify implements IXlsRowIdentify {

	public static final String IMPORT = "导入";

	protected Set<String> unavailingValues = new HashSet<String>();
	
	/**
	 * The Chinese numerals 零 to 十. isLQXHUnavailing drops a row whose 序号 contains any of them.
	 */
	final static String[] NUMBERS = { "零", "一", "二", "三", "四", "五", "六", "七","八", "九", "十" };
	
	protected List<XlsHeader> headers = new ArrayList<XlsHeader>();
	
	/**
	 * Grid file name relative to the import path. The no-argument constructor leaves it null,
	 * which selects FXBIdentifyGrid.xml.
	 */
	protected String scheme;

	public FXBIdentify() {
		unavailingValues = CollectionUtil.createSet("分部分项工程量清单综合单价分析计算表",
				"工程名称：", "序号", "清单编号", "项目名称及特征描述", "计量单位", "工程内容", "综合单价组成", "综合单价",
				"定额编号", "定额名称", "定额单位", "工程量", "人工费", "材料费", "机械使用费", "企业管理费",
				"风险费", "利润", "项目编号", "计量单位"
		);
	}
	public FXBIdentify(String scheme) {
		unavailingValues = CollectionUtil.createSet("分部分项工程量清单综合单价分析计算表",
				"工程名称：", "序号", "项目编号", "项目名称及特征描述", "计量单位", "工程内容", "综合单价组成", "综合单价",
				"定额编号", "定额名称", "定额单位", "工程量", "人工费", "材料费", "机械使用费", "企业管理费",
				"风险费", "利润", "清单编号"
		);
		this.scheme = scheme;
	}

	public List<XlsHeader> getHeaders() {
		if (CollectionUtil.isEmpty(headers)) {
			readHeadersFromConfig();
		}else {
			return headers;
		}
		return headers;
	}

	@SuppressWarnings("unchecked")
	protected void readHeadersFromConfig() {
		ConfigAssistant ca = new ConfigAssistant();
		ca.addLoaderByClass(XlsHeader.class);
		ca.autoMark(new Class[] { XlsHeader.class });
		if (StringUtil.isStringEmptyOrNull(this.scheme)) {
			headers = (List<XlsHeader>) ca.readConfig(SystemPathInfo
					.getImportXlsFilePath() + "FXBIdentifyGrid.xml");
		}else {
			this.headers = (List<XlsHeader>) ca.readConfig(SystemPathInfo
					.getImportXlsFilePath() + scheme);
		}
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
			// qtyUnavailing runs first, and isRowInfoUnavailing runs only when it keeps the row.
			if(qtyUnavailing(proc, row) || isRowInfoUnavailing(proc, row)){
				row.setIdentityType("无效行");
				continue;
			}
			row.setIdentityType(IMPORT);
		}
	}

	private boolean qtyUnavailing(XlsProc proc, XlsRow row) {
		// There are three cases. If 定额工程量 and 序号 are both blank, the row is dropped only when 定额名称
		// and 项目名称及特征描述 are blank too. A blank quantity with a real 序号 such as "1" keeps the row.
		// Otherwise the row is dropped when the space-stripped quantity is heading text such as
		// "工程量", or when isLQXHUnavailing rejects the 序号, for example "二" or "序 号".
		String quotaQty = proc.getTrimString(row, "定额工程量");
		String xh = proc.getTrimString(row, "序号");
		if(StringUtil.isStringEmptyOrNull(quotaQty) && StringUtil.isStringEmptyOrNull(xh)){
			String quotaName = proc.getString(row, "定额名称");
			String listingName = proc.getString(row, "项目名称及特征描述");
			//定额名称和项目名称都为空，则去掉
			if(StringUtil.isStringEmptyOrNull(quotaName) && StringUtil.isStringEmptyOrNull(listingName)){
				return true;
			}
		}else if((StringUtil.isStringEmptyOrNull(quotaQty) && !isNumberUnavailing(xh))){
			return false;
		}else{
			String qty = quotaQty.replace(" ", "").trim();
			if(!unavailingValues.contains(qty) && !isLQXHUnavailing(xh)){
				return false;
			}else{
				return true;
			}
		}
		return false;
	}
	private boolean isLQXHUnavailing(String xh) {
		for(String number : NUMBERS){
			// This is a substring test, so both "十二" and "三、安装" are rejected.
			if(xh.contains(number)){
				return true;
			}
		}
		//如果xh是去掉所有空格的总和为汇总关键字，则需要把整个行都去掉
		String newHh = xh.replace(" ", "").trim();
        // Line breaks inside a heading cell are removed as well, so "序\n号" matches "序号".
        newHh = newHh.replaceAll("\r|\n","").trim();
		if(unavailingValues.contains(newHh)){
			return true;
		}
		return false;
	}

	private boolean isNumberUnavailing(String xh) {
		if(StringUtil.isStringEmptyOrNull(xh)){
			return true;
		}
		//如果xh是去掉所有空格的总和为汇总关键字，则需要把整个行都去掉
		String newHh = xh.replace(" ", "").trim();
        // Spaces and line breaks are removed before the lookup, so a 序号 of "序 号" counts as heading
        // text and the blank-quantity row is not kept by the branch that calls this.
        newHh = newHh.replaceAll("\r|\n","").trim();
        if(unavailingValues.contains(newHh)){
        	return true;
        }
        return false;
	}

	public boolean isRowInfoUnavailing(XlsProc proc, XlsRow row) {
		for (XlsCell xlsCell : row.getCells()) {
			// A cell containing the label with either a full-width or an ASCII colon, even among
			// other text, drops the row.
			if (xlsCell.getText().contains("工程名称：") || xlsCell.getText().contains("工程名称:")) {
				return true;
			}
		}
		return false;
	}
}
