/*
 * Holds label texts as String constants, almost all in Chinese. Nothing is computed, so each value
 * is used by exact character match.
 */
package com.drametia.atom.sharedata;

/**
 * 字段名称
 */
public class FieldName
{
  public static final String PROJECT_NAME = "工程名称";

  public static final String PROJECT_BD = "标段";

  public static final String PROJECT_CODE = "工程编号";

  public static final String PROJECT_CITY = "地市";

  public static final String PROJECT_COUNTRY = "区县";

  public static final String PROJECT_BZR = "编制人";

  public static final String PROJECT_FHR = "复核人";

  public static final String PROJECT_TBR = "投标人";

  public static final String PROJECT_HDR = "核对人";

  public static final String PROJECT_BZR_NO = "编制人证书号";

  public static final String PROJECT_FHR_NO = "复核人证书号";

  public static final String PROJECT_JZMJ = "建筑面积";

  public static final String PROJECT_TOTAL = "总造价";

  public static final String PROJECT_TOTAL_ZBGD = "总造价(劳保费按招标)";

  /**
   * PROJECT_TYPE and PROJECT_EDITTYPE_NAME hold the same text, so equals cannot tell them apart,
   * and a String switch cannot list both as case labels.
   */
  public static final String PROJECT_TYPE = "编制类型";

  public static final String PROJECT_SCREE = "碎砾石";

  public static final String PROJECT_GRAVEL = "砾石";

  public static final String PROJECT_DETRIDUS = "碎石";

  public static final String DEFAULT_SCREE = "定额默认";
  
  public static final String PROJECT_TONG = "砼强度";
  
  public static final String PROJECT_RULE_FILE_NAME = "费用定额";
  
  public static final String PROJECT_EDITTYPE_NAME = "编制类型";
  
  public static final String PROJECT_STRUCTURE_NAME = "结构质式";
  
  /**
   * PROJECT_CREAETDATE and PROJECT_EDIT_DATE share one value in the same way.
   */
  public static final String PROJECT_CREAETDATE = "编制日期";
  
  public static final String PROJECT_COST_TYPE = "取费层次";
  
  public static final String PROJECT_CAL_TYPE = "计价方式";
  
  public static final String CAL_TYPE_LISTING = "清单计价";
  
  public static final String CAL_TYPE_QUOTA = "定额计价";
  
  public static final String PROJECT_EDIT_DATE = "编制日期";
  
  public static final String PROJECT_PASSWORD = "密码";
  
  public static final String MATE_DB = "材料库";
  
  public static final String ZCHJ = "主材费";
  
  public static final String CLFHJ = "材料费";
  
  public static final String ZJJG = "中介机构";
  
  public static final String ZJJGFR = "中介机构法人";
  
  public static final String GCZJZXR = "工程造价咨询人";
  
  public static final String GCZJZXRFR = "工程造价咨询人法人";
  
  public static final String ZBJGCLF = "招标甲供材料费";
  
  public static final String OPTNAME_PROJECT = "工程信息";
  
  /**
   * This is the only value here written wholly in ASCII.
   */
  public static final String OPTNAME_PROJECT_CITYTYPE = "city";
  
  public static final String HTXS = "合同形式";
  
  /**
   * This value ends with the text of CAL_TYPE_LISTING, so a contains or endsWith test for
   * CAL_TYPE_LISTING also matches it. Only equals separates the two.
   */
  public static final String CAL_TYPE_SLISTING = "模拟清单计价";
  
  public static final String CREATE_DATE = "创建时间";
}
