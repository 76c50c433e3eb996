/*
 * Holds the shared text for building audit reports: the ${table.field} variable syntax and its
 * regex, String.format templates whose %s slots are filled by position, and the labels that name
 * report fields and tags. All wording of the generated output lives in these constants. The arrays
 * at the end repeat many of the single label constants as literals, so a renamed label must also
 * be changed in each array that lists it.
 */
package com.drametia.atom.cost.business.project.audit;

import java.util.regex.Pattern;

public class AuditAnalizerConstant {
	/**
	 * Matches a whole variable such as ${a.b}; both groups are greedy, so the first group takes
	 * everything up to the last dot, e.g. ${x.y.z} gives group 1 x.y and group 2 z.
	 */
	public final static String PARAMFORMAT = "^\\$\\{(.*)\\.(.*)\\}$";
	/**
	 * Compiled once when the class loads, so callers reuse it instead of compiling PARAMFORMAT for
	 * every match.
	 */
	public static final Pattern paramNamePattern = Pattern.compile(PARAMFORMAT);
	/**
	 * Opening and closing delimiters of a variable inside description text, the same ${ and } that
	 * PARAMFORMAT anchors on.
	 */
	public final static String DESCRIPTION_VAR_START = "${";
	public final static String DESCRIPTION_AUDIT_TAG = "#";
	public final static String DESCRIPTION_VAR_END = "}";

	// 核减%s万元,净核减%s万元,净核减率%s
	public final static String HJ_STRING = "核减%s万元,净核减%s万元,净核减率%s";
	// 核增%s万元,净核增%s万元,净核增率%s
	public final static String HZ_STRING = "核增%s万元,净核增%s万元,净核增率%s";

	// %s->%s措施项目费%s，规费%s，税金%s，原因是分部分项工程费审核增减或费率审核增减同时影响。
	public final static String UNITPROJECTFEE_SUMMARY_B17 = "%s->%s措施项目费%s，规费%s，税金%s，原因是分部分项工程费审核增减或费率审核增减同时影响。\r\n";
	// %s->%s措施项目费%s，原因是分部分项工程费审核增减或费率审核增减同时影响。
	public final static String UNITPROJECTFEE_SUMMARY_A17 = "%s->%s措施项目费%s，原因是分部分项工程费审核增减或费率审核增减同时影响。\r\n";
	// %s->%s->%s总价措施项目费%s，原因是分部分项工程费审核增减或费率审核增减同时影响。
	public final static String UNITPROJECTFEE_SUMMARY_C17 = "%s->%s->%s总价措施项目费%s，原因是分部分项工程费审核增减或费率审核增减同时影响。\r\n";
	// %s->%s总价措施项目费%s，原因是分部分项工程费审核增减或费率审核增减同时影响。
	public final static String UNITPROJECTFEE_SUMMARY_D17 = "%s->%s总价措施项目费%s，原因是分部分项工程费审核增减或费率审核增减同时影响。\r\n";

	// 无核增核减
	public final static String NO_HZHJ_SUMMARY = "无核增核减";

	// %s：送审价为工程量%s%s*单价%s元/%s=%s元，审后价为工程量%s%s*单价%s元/%s=%s元，%s%s元，原因是%s
	public final static String CAPTION_DETAIL_TMP = "%s：送审价为工程量%s%s*单价%s元/%s=%s元，审后价为工程量%s%s*单价%s元/%s=%s元，%s%s元，原因是%s";

	// %s %s 送审价为工程量%s%s*单价%s元/%s=%s元，审后价为工程量%s%s*单价%s元/%s=%s元，%s%s元，原因是%s
	public final static String LISTING_DETAIL_TMP = "%s %s 送审价为工程量%s%s*单价%s元/%s=%s元，审后价为工程量%s%s*单价%s元/%s=%s元，%s%s元，原因是%s";

	// %s%s:送审价为工程量%s%s*单价%s元/%s=%s元，审后价为工程量%s%s*单价%s元/%s=%s元，%s%s元，原因是%s
	public final static String LISTING_QUOTA_DETAIL_TMP = "%s%s:送审价为工程量%s%s*单价%s元/%s=%s元，审后价为工程量%s%s*单价%s元/%s=%s元，%s%s元，原因是%s";

	// %s “%s”定额子目的%s，%s%s元
	public final static String QUOTA_DETAIL_TMP = "%s “%s”定额子目的%s，%s%s元";
	// 工程量由送审的%s%s调整为%s%s
	public final static String QUOTA_GCL = "工程量由送审的%s%s调整为%s%s";
	// 单价由送审的%s/%s调整为%s/%s
	public final static String QUOTA_DJ = "单价由送审的%s/%s调整为%s/%s";

	// %s：送审价为%s元，审后价为%s，%s%s元，原因是%s
	public final static String QTFY = "%s：送审价为%s元，审后价为%s，%s%s元，原因是%s";
	/**
	 * Seven %s slots: two name slots, then the same five values that QTFY takes after its single
	 * name.
	 */
	public final static String QTFY_CHILD = "%s中的%s：送审价为%s元，审后价为%s，%s%s元，原因是%s";

	// 本项目送审工程造价 %s %s，审定工程造价 %s %s，%s%s%s，净%s%s%s，净%s%s。审核事项说明如下（具体详见附件）：
	public final static String TITLE = "本项目送审工程造价 %s %s，审定工程造价 %s %s，%s%s%s，净%s%s%s，净%s%s。审核事项说明如下（具体详见附件）：";

	/**
	 * Each row is a base variable name and a derived name. Every base appears twice, once with the
	 * WANYUAN suffix and once with the BIGAMT suffix, giving 12 rows for 6 bases. A new base needs
	 * one row per suffix.
	 */
	public final static String[][] ADDVARARRAY = { { "总造价", "总造价(万元)" }, { "总造价", "总造价(大写)" }, { "审前总造价", "审前总造价(万元)" }, { "审前总造价", "审前总造价(大写)" }, { "核增核减", "核增核减(万元)" }, { "核增核减", "核增核减(大写)" },
		{ "总造价(劳保费按招标)", "总造价(劳保费按招标)(万元)" }, { "总造价(劳保费按招标)", "总造价(劳保费按招标)(大写)" }, { "审前总造价(劳保费按招标)", "审前总造价(劳保费按招标)(万元)" }, { "审前总造价(劳保费按招标)", "审前总造价(劳保费按招标)(大写)" },
		{ "核增核减(劳保费按招标)", "核增核减(劳保费按招标)(万元)" }, { "核增核减(劳保费按招标)", "核增核减(劳保费按招标)(大写)" } };

	// 清单[%s %s]审前工程量为%s，审前造价为%s，审后工程量为%s，审后造价为%s，核增(减)为%s元
	public final static String LISTINGANAFORMAT = "清单[%s %s]审前工程量为%s，审前造价为%s，审后工程量为%s，审后造价为%s，核增(减)为%s元";
	// 定额[%s %s]审前工程量为%s，审前造价为%s，审后工程量为%s，审后造价为%s，核增(减)为%s元
	public final static String QUOTAGANAFORMAT = "定额[%s %s]审前工程量为%s，审前造价为%s，审后工程量为%s，审后造价为%s，核增(减)为%s元";

	/**
	 * Pre-audit quantity and amount labels; together with the post-audit pair below, these four
	 * are repeated as literals in LISTINGAUDITFIELDS.
	 */
	public final static String AUDIT_QTY = "审前工程量";
	public final static String AUDIT_TOTAL = "审前造价";

	public final static String QTY = "审后工程量";
	public final static String TOTAL = "审后造价";

	/**
	 * Listing change-kind labels; with the QUOTA_ labels below and OTHER, they form the tail of
	 * LISTINGAUDITFIELDS, though in a different order.
	 */
	public final static String LISTING_QTY = "调整清单工程量";
	public final static String LISTING_ADD = "新增清单";
	public final static String LISTING_DEL = "删除清单";
	public final static String LISTING_REPLACE = "替换清单";

	public final static String QUOTA_QTY = "调整子目工程量";
	public final static String QUOTA_PRICE = "调整子目单价";
	public final static String QUOTA_ADD = "新增子目";
	public final static String QUOTA_DEL = "删除子目";
	public final static String QUOTA_REPLACE = "替换子目";

	public final static String OTHER = "其它";

	// 核增核减字段
	public final static String HZHJ = "核增核减";
	// 清单分析字段
	public final static String LISTING_ANALIZE = "清单分析";
	// 原因字段
	public final static String REMARK = "原因";

	// 标签分析参数
	// 工程概况
	public final static String PROJECTSURVRY = "工程概况";
	// 审核结论
	public final static String AUDITSUMMARY = "审核结论";
	// 增减结论
	public final static String AUDITSUMMARY_PROJECT_HZHJ = "增减结论";

	// 清单结论
	public final static String AUDITSUMMARY_UNIT_LISTING = "清单结论";
	// 清单定额结论
	public final static String AUDITSUMMARY_UNIT_LISTING_QUOTA = "清单定额结论";
	// 定额结论
	public final static String AUDITSUMMARY_UNIT_QUOTA = "定额结论";

	// 清单核增结论 带标记
	public final static String AUDITSUMMARY_HZ_LISTING_WITHTAG = "清单核增结论带标记";
	// 清单核减结论 带标记
	public final static String AUDITSUMMARY_HJ_LISTING_WITHTAG = "清单核减结论带标记";
	// 清单核增结论 带标记说明
	public final static String AUDITSUMMARY_HZ_LISTING_WITHTAG_REMARK = "清单核增结论带标记说明";
	// 清单核减结论 带标记说明
	public final static String AUDITSUMMARY_HJ_LISTING_WITHTAG_REMARK = "清单核减结论带标记说明";

	// 清单核增
	public final static String AUDIT_LISTING_HZ_TOTAL = "清单核增";
	// 清单核减
	public final static String AUDIT_LISTING_HJ_TOTAL = "清单核减";

	// 工程核增
	public final static String AUDIT_PROJECT_HZ_TOTAL = "工程核增";
	// 工程核减
	public final static String AUDIT_PROJECT_HJ_TOTAL = "工程核减";

	// 单位工程核增分析(含其他)
	public final static String AUDITSUMMARY_HZ_FULL_FEE_UNIT = "单位工程核增分析含其他清单含费用表";
	// 单位工程核减分析(含其他)
	public final static String AUDITSUMMARY_HJ_FULL_FEE_UNIT = "单位工程核减分析含其他清单含费用表";

	// 核增核减率
	public final static String AUDIT_HZHJRATE_SUMMARY = "核增核减率结论";

	// 单位工程费用结论
	public final static String AUDITSUMMARY_FEE = "单位工程费用结论";
	// 单位工程费用结论(定额清单分开)
	public final static String AUDITSUMMARY_FEE_LISTING_QUOTA = "单位工程费用结论清单定额类";
	// 清单项
	public final static String AUDITSUMMARY_LISTINGITEM = "清单项";

	/**
	 * Joins a cost table code and an item code into a path such as T1.I1, the same dot PARAMFORMAT
	 * splits on; CostTabItemAuditParam builds its paths with it.
	 */
	public final static String PARAMSPLIT = ".";
	/**
	 * Suffixes that ADDVARARRAY appends to base names to form derived variable names, e.g. 总造价
	 * becomes 总造价(万元).
	 */
	public final static String BIGAMT = "(大写)";
	public final static String WANYUAN = "(万元)";
	public final static String AUDIT_TAG_REMARK = "说明";
	public final static String AUDIT_TAG_NAME = "名称";
	public final static String AUDIT_QT_SUMMARY = "其他费用结论";

	/**
	 * Same values as AUDIT_TAG_NAME, AUDIT_TAG_REMARK, HZHJ and AUDITSUMMARY_UNIT_LISTING, written
	 * as literals.
	 */
	public final static String[] AUDITTAGFIELDS = { "名称", "说明", "核增核减", "清单结论" };
	/**
	 * Sixteen labels: LISTING_ANALIZE, HZHJ, the four quantity and amount labels, then the
	 * change-kind labels and OTHER.
	 */
	public final static String[] LISTINGAUDITFIELDS = { "清单分析", "核增核减", "审前工程量", "审前造价", "审后工程量", "审后造价", "新增清单", "替换清单", "删除清单", "调整清单工程量", "新增子目", "替换子目", "删除子目", "调整子目工程量", "调整子目单价", "其它" };
	/**
	 * Both cost table arrays hold exactly HZHJ and REMARK, but they are separate arrays, so one
	 * can change without the other.
	 */
	public final static String[] COSTTABAUDITFIELDS = { "核增核减", "原因" };
	public final static String[] COSTTABITEMAUDITFIELDS = { "核增核减", "原因" };
}
