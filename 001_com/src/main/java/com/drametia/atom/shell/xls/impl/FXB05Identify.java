/*
 * Sorts rows of an analysis sheet into listing rows ("清单"), quota rows ("定额") or "无效行". It reuses
 * FXBIdentify's header caching and its project-name row check, but replaces that class's heading
 * set with a larger one that also holds "项目名称", "项目特征描述" and the spaced "金     额（元）". A row is
 * tested as a listing first and as a quota only if that fails. Its column layout comes from
 * FXB05IdentifyGrid.xml, or from the scheme file when one is given.
 */
package com.drametia.atom.shell.xls.impl;

import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 分部分项工程量清单综合单价分析计算表缴清单导入识别 分解行识别 清单行识别
 * 
 *
 */

public class FXB05Identify extends FXBIdentify {
	public static final String LISTING = "清单";
	public static final String QUOTA = "定额";
	public FXB05Identify() {
		// The base constructor fills unavailingValues, and both of its fields are replaced here
		// with this class's own values.
		super();
		headers = new ArrayList<XlsHeader>();
		unavailingValues = CollectionUtil.createSet("分部分项工程量清单综合单价分析计算表",
				"工程名称：", "序号", "清单编号", "项目名称", "计量单位", "工程内容", "综合单价组成", "综合单价",
				"定额编号", "定额名称", "定额单位", "工程量", "人工费", "材料费", "机械使用费", "企业管理费",
				"风险费", "利润", "项目编号", "计量单位", "项目名称及特征描述", "项目特征描述", "综合单价",
				"金     额（元）", "项目编号"
		);
	}
	public FXB05Identify(String scheme) {
		// The base constructor stores scheme, so readHeadersFromConfig loads that file in place of
		// FXB05IdentifyGrid.xml.
		super(scheme);
		headers = new ArrayList<XlsHeader>();
		unavailingValues = CollectionUtil.createSet("分部分项工程量清单综合单价分析计算表",
				"工程名称：", "序号", "清单编号", "项目名称", "计量单位", "工程内容", "综合单价组成", "综合单价",
				"定额编号", "定额名称", "定额单位", "工程量", "人工费", "材料费", "机械使用费", "企业管理费",
				"风险费", "利润", "项目编号", "计量单位", "项目名称及特征描述", "项目特征描述", "综合单价",
				"金     额（元）", "项目编号"
		);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void readHeadersFromConfig() {
		ConfigAssistant ca = new ConfigAssistant();
		ca.addLoaderByClass(XlsHeader.class);
		ca.autoMark(new Class[] { XlsHeader.class });
		// scheme is a file name relative to the import path, not a full path.
		if (StringUtil.isStringEmptyOrNull(this.scheme)) {
			headers = (List<XlsHeader>) ca.readConfig(SystemPathInfo
					.getImportXlsFilePath() + "FXB05IdentifyGrid.xml");
		}else {
			this.headers = (List<XlsHeader>) ca.readConfig(SystemPathInfo
					.getImportXlsFilePath() + scheme);
		}
	}

	@Override
	public List<String> getIdentifyOptions() {
		return CollectionUtil.createList(LISTING, QUOTA);
	}

	@Override
	public void identify(List<XlsRow> rows, List<XlsHeader> headers) {
		if (CollectionUtil.isEmpty(rows)) {
			return;
		}
		XlsProc proc = new XlsProc(headers);
		for (XlsRow row : rows) {
			// isListing and isQuota write "无效行" onto the row themselves when they fail. The
			// identity set afterwards in this loop replaces that, so a row that fails isListing
			// can still end up as "定额".
			if(isRowInfoUnavailing(proc, row)){
				row.setIdentityType("无效行");
				continue;
			}
			boolean isListing = isListing(proc, row);
			if (isListing) {
				row.setIdentityType(LISTING);
				continue;
			}
			boolean isQuota = isQuota(proc, row);
			if (isQuota) {
				row.setIdentityType(QUOTA);
				continue;
			}
			row.setIdentityType("无效行");
		}
	}

	private boolean isQuota(XlsProc proc, XlsRow row) {
		// A quota row needs a 序号 with a bracket in half- or full-width form, such as "(1)" or
		// "（2）". It also needs a 定额编号 that is not heading text and a numeric 定额工程量, such as "3.5".
		String index = proc.getTrimString(row, "序号");
		if(StringUtil.isStringEmptyOrNull(index) || unavailingValues.contains(index)){
			row.setIdentityType("无效行");
			return false;
		}
		if(index.contains("(") || index.contains(")") || index.contains("（") || index.contains("）")){
			String quotaCode = proc.getTrimString(row, "定额编号");
			if(StringUtil.isStringEmptyOrNull(quotaCode) || unavailingValues.contains(quotaCode)){
				row.setIdentityType("无效行");
				return false;
			}
			String QuotaQty = proc.getTrimString(row, "定额工程量");
			if(StringUtil.isStringEmptyOrNull(QuotaQty) || unavailingValues.contains(QuotaQty) || !NumberUtil.isDouble(QuotaQty)){
				row.setIdentityType("无效行");
				return false;
			}
			return true;
		}else{
			row.setIdentityType("无效行");
			return false;
		}
	}

	private boolean isListing(XlsProc proc, XlsRow row) {
		String index = proc.getTrimString(row, "序号");
		// A listing row needs a numeric 序号 such as "1", a 清单编号 that is not heading text and a
		// numeric 清单工程量 such as "12.5". A repeated heading row whose 序号 reads "序号" fails the first
		// test.
		if(StringUtil.isStringEmptyOrNull(index) || unavailingValues.contains(index) || !NumberUtil.isDouble(index)){
			row.setIdentityType("无效行");
			return false;
		}
		String listingCode = proc.getTrimString(row, "清单编号");
		if(StringUtil.isStringEmptyOrNull(listingCode) || unavailingValues.contains(listingCode)){
			row.setIdentityType("无效行");
			return false;
		}
		String listingQty = proc.getTrimString(row, "清单工程量");
		if(StringUtil.isStringEmptyOrNull(listingQty) || unavailingValues.contains(listingQty) || !NumberUtil.isDouble(listingQty)){
			row.setIdentityType("无效行");
			return false;
		}
		return true;
	}
}
