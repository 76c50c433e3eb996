/*
 * Holds only String constants, declared in an interface so that each field is public, static and
 * final whatever its modifiers say, and each is a compile-time constant that callers copy in when
 * they compile. The values follow no single style. Some are lower camel case such as
 * "isListingLock", many repeat their own field name in upper case, two are dotted such as
 * "RCP.FOOTER.LOCATION", and three are Chinese text. Code that stores or compares these keys must
 * use the value, not the field name, because several values differ from their names.
 */
package com.drametia.atom.projectParam;

public interface ProjectParamDefine
{
  /**
   * Lock keys come in two forms: "is"-prefixed camel case, as here and in the order and
   * project-name locks, and upper-case text equal to the field name, as in LISTING_CODE_LOCK and
   * most later lock fields. The field name alone does not tell which form a lock key has.
   */
  static final String LISTING_LOCK = "isListingLock";
  static final String LISTING_NAME_LOCK = "isListingNameLock";
  static final String LISTING_FEATURE_LOCK = "isListingFeatureLock";
  static final String QUOTA_NAME_LOCK = "isQuotaNameLock";
  /**
   * CONTAIN_FEATURE_SEQNO and SEQ_FEATURE_SEQNO are separate keys with different values, even
   * though both field names end in FEATURE_SEQNO.
   */
  static final String CONTAIN_FEATURE_SEQNO = "featureSeqno";
  static final String SEQ_FEATURE_SEQNO = "SEQ_FEATURE_SEQNO";
  static final String CONTAIN_FEATURE_NAME = "featureName";

  static final String CONTAIN_BLANK_DESRIPTION = "blankDescription";

  /**
   * The value reorders the words of the field name, so text built from the name, such as
   * "materialExtraCodeCount", would not match it.
   */
  static final String MATERIAL_EXTRA_CODE_COUNT = "extraMaterialCount";
  static final String MATERIAL_TYPE_NEME = "MATERIAL_TYPE_NEME";
  static final String BZLB = "BZLB";

  static final String EXPORTFBJ = "EXPORTFBJ";
  static final String MATERIAL_EXTRA_CODE_CREATOR = "extraMaterialCreator";
  static final String MATERIAL_SOURCE_KEY = "materialSourceKey";
  /**
   * Readers and writers of this parameter should go through the constant, since its value does not
   * follow the field name word for word.
   */
  static final String TOTAL_INCLUDE_JG_MATERIAL = "totalInclludeJG";
  static final String USED_BRAND_FILE = "usedBrandFile";
  static final String GCTZ = "GCTZ";
  static final String BCP_PRICE_INCLUDE_JG = "bcpPriceIncludeJG";
  static final String BCP_CONTENT_SUM_IF_JG = "bcpContentSumIfJG";
  static final String BCP_SUM_BY_CONTENT = "bcpSumByContent";
  static final String STATITICS_YJDE_FEE = "statiticsYjde";
  static final String STATITICS_YJDE_GRSN = "statiticsYjdeGRSN";
  static final String HANDLE_RULE = "adjustHandleRule";
  static final String PROJECT_STRUCT_TYPE = "PROJECT_STRUCT_TYPE";
  /**
   * These three keys are Chinese text, so they keep their value only if the compiler reads this
   * file with the encoding it was saved in. A mismatched encoding setting changes the strings and
   * breaks equality with key text produced elsewhere.
   */
  static final String MAIN_LISTING_CTRL_RATIO = "主要清单项目控制比";
  static final String MAIN_LISTING_CTRL_RATIO_CS = "主要措施清单项目控制比";
  static final String IS_DISPLAY_STDADJUST_NAME = "定额名称显示肯换";
  static final String GLOB_FOOT_LOC = "RCP.FOOTER.LOCATION";
  static final String GLOB_HEAD_LOC = "RCP.HEADER.LOCATION";

  static final String POLICY_SCHEME = "POLICY_SCHEME";
  static final String LISTING_CODE_LOCK = "LISTING_CODE_LOCK";
  static final String QUOTA_CODE_LOCK = "QUOTA_CODE_LOCK";
  static final String LISTING_UNIT_LOCK = "LISTING_UNIT_LOCK";
  static final String QUOTA_UNIT_LOCK = "QUOTA_UNIT_LOCK";
  static final String LISTING_QTY_LOCK = "LISTING_QTY_LOCK";
  static final String QUOTA_QTY_LOCK = "QUOTA_QTY_LOCK";
  static final String LISTING_INPUT_QTY_LOCK = "LISTING_INPUT_QTY_LOCK";
  static final String QUOTA_INPUT_QTY_LOCK = "QUOTA_INPUT_QTY_LOCK";

  static final String LISTING_N_QUOTA_LOCK_INACTIVE = "LISTING_N_QUOTA_LOCK_INACTIVE";

  static final String LISTING_ORDER_LOCK = "isListingOrderLock";
  static final String QUOTA_ORDER_LOCK = "isQuotaOrderLock";
  static final public String BATCH_SET_RATE_PARAM = "BATCH_SET_RATE_PARAM";
  static final public String BATCH_SET_RATE_PARAM_PERCENT = "BATCH_SET_RATE_PARAM_PERCENT";
  static final String GD_MATE_PROVIDER = "GD_MATE_PROVIDER";
  static final String ADJUST_CONTROL_RANGE = "ADJUST_CONTROL_RANGE";
  static final String SHOW_FOUR_LBF = "SHOW_FOUR_LBF";
  static final String REFQUOTA_DELETE_REMOVEMAINQUOTAFALLOPTION = "REFQUOTA_DELETE_REMOVEMAINQUOTAFALLOPTION";
  static final String LISTING_QTY_WITH_ZERO = "LISTING_QTY_WITH_ZERO";
  static final String QUOTA_QTY_WITH_ZERO = "QUOTA_QTY_WITH_ZERO";
  static final String BH_YZGCF = "BH_YZGCF";

  static final public String IS_CALC_JG = "IS_CALC_JG";
  static final public String AUDIT_NEED_CALC_SBF = "AUDIT_NEED_CALC_SBF";
  static final public String SDGCF_FEE = "SDGCF_FEE";
  static final public String LISTING_FEATURE_CODE_TYLE = "LISTING_FEATURE_CODE_TYLE";

  static final public String INSERT_BGJ = "INSERT_BGJ";
  static final public String BA_MD5 = "BA_MD5";
  static final public String BA_TOTALMD5 = "BA_TOTALMD5";
  static final public String MATERIAL_MAIN_LOCK = "MATERIAL_MAIN_LOCK";
  /**动态指标参数*/
  static final public String RGF_DYNAMIC_INDEX = "RGF_DYNAMIC_INDEX";
  /**动态指标政策参数*/
  static final public String RGF_DYNAMIC_POLICY = "RGF_DYNAMIC_POLICY";
  static final public String AQWMSGF_LOCK = "AQWMSGF_LOCK";

  static final public String ZLJNZGJ_LOCK = "ZLJNZGJ_LOCK";

  static final public String MODEL_LISTING_LOCK = "MODEL_LISTING_LOCK";
  static final public String MODEL_QUOTA_LOCK = "MODEL_QUOTA_LOCK";
  static final public String MODEL_JGMATE_LOCK = "MODEL_JGMATE_LOCK";
  static final public String FIRST_IN_BID = "FIRST_IN_BID";

  static final public String LISTING_AUDIT_QTY_LOCK = "LISTING_AUDIT_QTY_LOCK";
  static final public String QUOTA_AUDIT_QTY_LOCK = "QUOTA_AUDIT_QTY_LOCK";
  static final public String LISTING_AUDIT_PRICE_LOCK = "LISTING_AUDIT_PRICE_LOCK";
  static final public String QUOTA_AUDIT_PRICE_LOCK = "QUOTA_AUDIT_PRICE_LOCK";

  static final public String ACCOUNT_LOCK = "ACCOUNT_LOCK";

  static final public String POLICY_AREA_SCHEME = "POLICY_AREA_SCHEME";

  static final public String PROJECT_NAME_LOCK = "isProjectNameLock";
  /**动态指标参数*/
  static final public String JC_RGF_DYNAMIC_INDEX = "JC_RGF_DYNAMIC_INDEX";
  /**月份参数*/
  static final public String JC_MON_FILE = "JC_MON_FILE";
  static final public String JC_JXTB_FILE = "JC_JXTB_FILE";
  /**动态指标政策参数*/
  static final public String JC_RGF_DYNAMIC_POLICY = "JC_RGF_DYNAMIC_POLICY";
  static final public String CL_JC_JS = "CL_JC_JS";
  static final public String RG_JC_ZJS = "RG_JC_ZJS";

  /**
   * Writing "COLORTAG_" plus "PROP" gives "COLORTAG_PROP", which is not equal to this value.
   */
  static final public String COLORTAGP_ROP = "COLORTAGP_ROP";
  static final public String COLORTAG_CLASS = "COLORTAG_CLASS";
  static final public String COLORTAG_RGB = "COLORTAG_RGB";
  static final public String LOCK_CTABITEM = "LOCK_CTABITEM";
  static final public String EXCLUDE_JG = "EXCLUDE_JG";
}
