/*
 * Collects the string codes, display labels, map keys, format patterns and numeric settings that
 * the cost code shares, as static fields of one class, so other classes compare against these
 * exact values instead of repeating literals. Most fields are short uppercase code strings, some
 * are Chinese labels, and a few are prefixes, patterns or ints. Nothing here computes anything, so
 * changing a value changes every comparison or lookup that reads it.
 */
package com.drametia.atom.cost.business.constant;

public class Constants {

    public static final String HMLIC_FILE_VERSION = "1.0.1";

    /**
     * The five single-letter codes all differ from one another, so equality tests on them never
     * collide.
     */
    public static final String RG = "R";
    public static final String CL = "C";
    public static final String JX = "J";
    public static final String ZC = "Z";
    public static final String GJ = "G";
    
    /**
     * CS holds "CS", which is also the value of CSXM further down, so the two names give equal
     * strings wherever codes are compared.
     */
    public static final String CZ = "CZ";
    public static final String SB = "SB";            //设备
    public static final String CB = "CB";
	public static final String CS = "CS";            //措施      
    public static final String JB = "JB";
    
    /**
     * The fee codes come in families that share a stem, such as RGF, YZCRGF and RGHJG; each value
     * is written out in full, so renaming one member does not touch its siblings.
     */
    public static final String RGF = "RGF";            //人工费
    public static final String YZCRGF = "YZCRGF";        //预制材人工费
    public static final String RGHJG = "RGHJG";
    
    public static final String CLF = "CLF";            //材料费
    public static final String YZCCLF = "YZCCLF";        //预制材材料费
    public static final String CLHJG = "CLHJG";
    
    public static final String ZCF = "ZCF";            //主材费
    public static final String ZCFHJG = "ZCFHJG";
    
    public static final String SBF = "SBF";            //设备费
    public static final String SBFHJ = "SBFHJ";
    
    public static final String JGSBF = "JGSBF";        //甲供设备费
    public static final String FJGSBF = "FJGSBF";        //非甲供设备费
    public static final String YGSBF = "YGSBF";
    
    public static final String JXF = "JXF";            //机械费
    public static final String YZCJXF = "YZCJXF";
    public static final String JXHJG = "JXHJG";
    
    /**
     * The JG codes form one family, all beginning with "JG" except ATJGCL, which carries an extra
     * "AT" in front.
     */
    public static final String JG = "JG";                            //甲供系列
    public static final String JGSUM = "JGSUM";
    public static final String JGRG = "JGRG";
    public static final String JGJX = "JGJX";
    public static final String JGCL = "JGCL";
    public static final String ATJGCL = "ATJGCL";
    public static final String JGCLHS = "JGCLHS";
    /**
     * The field is named ALLCOST but its value is "ALL", so a search for the stored key must use
     * the value, not the field name.
     */
    public static final String ALLCOST = "ALL";

    public static final String RGFHJ = "RGFHJ";        //人工费合计
    public static final String CLFHJ = "CLFHJ";        //材料费合计
    public static final String JXFHJ = "JXFHJ";        //机械费合计
    public static final String JJFHJ = "JJFHJ";
    public static final String QGF = "QGF";
    public static final String LR = "LR";              //利润
    public static final String FXF = "FXF";            //风险费
    public static final String GR = "GR";              //工日
    public static final String SNYL = "SNYL";
    
    /**
     * FBFX holds "FX", not "FBFX"; FBFX_NAME holds the matching label shown to users.
     */
    public static final String FBFX = "FX";            //分部分项
    public static final String FBFX_NAME = "分部分项清单";
    /**
     * CSXM holds "CS", the same string as CS above, so the two cannot be told apart once stored.
     */
    public static final String CSXM = "CS";              //措施项目清单
    public static final String CSHJ = "CSHJ";
    public static final String CSXM_NAME = "措施项目清单";
	public static final String CSQDHJ = "CSQDHJ";
    public static final String CSFYHJ = "CSFYHJ";
    /**
     * The value "StepCost" is mixed case, and String equality is case-sensitive, so "STEPCOST"
     * would not match it.
     */
    public static final String STEPCOST = "StepCost";

    /**
     * QTXM, GFXM and GFXMHJ hold values shorter than their names: "QT", "GF" and "GFHJ".
     */
    public static final String QTXM = "QT";   //其他项目
    public static final String GFXM = "GF";   //规费项目
    public static final String GFQY = "GFQY";
    public static final String GFXMHJ = "GFHJ";
    public static final String GFQYHJ = "GFQYHJ";

    public static final String SJ = "SJ";              //税金
    public static final String SL = "SL";              //税率
    public static final String SJQY = "SJQY";

    public static final String ZJHZ = "ZJHZ";          //造价汇总
    public static final String ZLJE = "ZLJE";
    public static final String ZYGCZGJ = "ZYGCZGJ";
    public static final String ZYGCZGJHJ = "ZYGCZGJHJ";
    public static final String JRG = "JRG";
    public static final String ZCBFWF = "ZCBFWF";
    public static final String ZLJEHJ = "ZLJEHJ";
    public static final String JRGHJ = "JRGHJ";
    public static final String ZCBFWFHJ = "ZCBFWFHJ";

    /**
     * SQ_FBJHJ is FBJHJ with an "SQ_" prefix, and each of the two has its own label further down.
     */
    public static final String FBJHJ = "FBJHJ";        //发包价合计
    public static final String SQ_FBJHJ = "SQ_FBJHJ";
    public static final String FBJHZHJ = "FBJHZHJ";
    public static final String FBJGF = "FBJGF";
    public static final String FBJAQWMSGF = "FBJAQWMSGF";
    public static final String FBJYSJHJ = "FBJYSJHJ";
    public static final String FBJHJ_NAME = "发包价合计";
    public static final String SQ_FBJHJ_NAME = "审前发包价合计";
    public static final String FBJ_HZHJ_NAME = "发包价核增核减";

    public static final String SURVEY  ="GK";  //概况

    public static final String FBSURVEY  ="FBGK";  //发包概况

    //环保费
    public static final String HJBHF  ="HJBHF";
    public static final String HJBH_LISTING_NAME = "环境保护";
    //大型机械设备检测费
    public static final String DXJXSBJCF = "DXJXJCF";
    public static final String DXJXSBJC_LISTING_NAME = "大型机械设备检测";

    /**
     * A one-character label, so the string has length 1.
     */
    public static final String ADJUST_TAG = "换";     //标记市场价格换算
	
	
	/**
	 * Built from CB, so it equals "CB."; changing CB changes this flag too.
	 */
	public static final String BCP_QTY_FLAG = CB + "."; //辅材数量标记	
	/**
	 * Built from CS, so it equals "CS."; because CSXM also holds "CS", this value also equals CSXM
	 * + ".".
	 */
	public static final String SPT_QTY_FLAG  = CS + "."; //辅助项目数量标记
	
    /**
     * TOTAL_PRECISION, PRICE_PRECISION and QTY_PRECISION are mixed-case plain keys; matching them
     * is case-sensitive.
     */
    public static final String TOTAL_PRECISION = "Total";
    /**
     * Holds a single %s placeholder, so String.format with the code "RGF" yields "FY.RGF".
     */
    public static final String CALCCOSTITEM_TOTAL_PRECISION = "FY.%s";
    /**
     * Same shape with an "HJ." prefix, so "RGF" yields "HJ.RGF", which never equals the "FY."
     * form.
     */
    public static final String TOTAL_CALCCOSTITEM_TOTAL_PRECISION = "HJ.%s";
    public static final String PRICE_PRECISION = "Price";
    public static final String QTY_PRECISION = "Qty";
    /**
     * The three four-character cement codes each begin with "01", the value of CEMENT_01, so they
     * share it as a prefix.
     */
    public static final String CEMENT_01 = "01";
    public static final String CEMENT_0101 = "0101";
    public static final String CEMENT_0102 = "0102";
    public static final String CEMENT_0103 = "0103";
    /**
     * The precision settings are negative ints: FALL_EFFECT_PRECISION at -7 is the lowest,
     * DEFAULT_PRECISION at -2 the highest, and the bcp, percent-material and audit-quantity
     * settings all share -5.
     */
    public static final int BCP_MARKETPRICE_PRECISION = -5;
    public static final int PERCENT_MATE_MARKETPRICE_PRECISION =-5;
    public static final int FALL_EFFECT_PRECISION = -7;
    public static final int AUDIT_QTY_PRECISION = -5;
    public static final int DEFAULT_PRECISION = -2;

    /**
     * Chinese condition-set labels, matched as exact strings.
     */
    public static final String CONDSET_QFLB            = "取费类别";
    public static final String CONDSET_DXXS        = "地形系数";

    public static final String GR_CALC_UNIT = "工日";           //工日的计算工程量单位
    public static final String JXFHJG_CALC_KILO_UNIT = "千元";  //机械费计算的显示工程量单位
    public static final String JXFHJG_CALC_UNIT = "元";  //机械费计算的显示工程量单位


    /**
     * YJDE_SUM has the same shape as YJQD_SUM near the end of the class.
     */
    public static final String YJDE_SUM = "YJDE";
    /**
     * Short lowercase attribute keys; matching is case-sensitive, so "MC" would not equal
     * MODIFY_MATE_NAME.
     */
    public static final String MODIFY_MATE_NAME = "mc";    //材料名称
    public static final String MODIFY_MATE_MSPEC = "gg";    //材料规格
    public static final String MODIFY_MATE_UNIT = "dw";    //材料单位
    public static final String MODIFY_MATE_PROV = "gf";    //材料供方
    public static final String MODIFY_MATE_PRICE = "jg";    //材料价格
    public static final String MODIFY_MATE_RCJTYPE = "rcj";  //人材机的类型
    public static final String BCP_MATERIAL = "BCPMaterial";
    /**
     * STEPCOST_LISTING_TOTAL_PRECISION on the next line is written as a literal equal to
     * STEPCOST_LISTING_TOTAL + "." + TOTAL_PRECISION, so changing either part does not update it.
     */
    public static final String STEPCOST_LISTING_TOTAL = "StepCostListing";
    public static final String STEPCOST_LISTING_TOTAL_PRECISION = "StepCostListing.Total";
    public static final String FEE_TEMPLATE_TYPE = "取费模板";
    public static final String CURRENT_FEE_TEMPLATE = "";
    public static final String POLICY_KEY = "POLICY_EXECUTOR";
    /**
     * Prefixes meant to be joined to a code, for example "JCT_" + "RGF" gives "JCT_RGF".
     */
    public static final String MATE_PRICE_DIFF_TOTAL_PREFIX = "JCT_";
    public static final String MATE_PRICE_DIFF_QTY_PRIFIX = "JCQ_";

    public static final String RGFJC = "RGFJC";
	public static final String XMRGFJC = "XMRGFJC";

    /**
     * RGDJXMDQCJ holds "RGDJXMDQJC", the same value as RGDJXMDQJC further down, so either name
     * yields equal strings.
     */
    public static final String RGDJXMDQCJ = "RGDJXMDQJC";
    public static final String RGDJXMJC  = "RGDJXMJC";

    /**
     * Conversion labels compared as exact strings, so a full-width or trailing character would
     * stop a match.
     */
    public static final String AZ02TO12 = "安装02转12";
	public static final String TJZS05TO17  = "土建装饰05转17";
	public static final String YL05TO17 = "园林05转17";
	public static final String SZ05TO17 = "市政05转17";
    public static final String AZ12TO17 = "安装12转17";
	public static final String ZJHZQY = "ZJHZQY";

	/**
	 * 计算类型
	 */
	public static final String FALL_FISRT = "先降效后换算";
	/** 降效标记后面的换算*/
	public static final String ADJUST_FISRT = "先换算后降效";   /** 换算标记后面的降效*/


    /**
     * UNIT_COST and SPEC_COST are two distinct Chinese labels, and UNIT_COST_STRUCT_TYPE is a key
     * whose value equals its own name.
     */
    public static final String UNIT_COST_STRUCT_TYPE  = "UNIT_COST_STRUCT_TYPE";
    public static final String UNIT_COST = "单位工程取费";
    public static final String SPEC_COST = "分部工程取费";


    public static final String UNIT_TYPE = "单位工程类别";

    /**
     * RGJC_FJ and RGJC_XM are lowercase two-letter keys.
     */
    public static final String RGJC_FJ = "fj";
    public static final String RGJC_XM = "xm";
    public static final String RGDJXMDQJC = "RGDJXMDQJC";

    //主控属性是否变化
    public static final String MAIN_PROPERTY_MODIFIED = "MPMODIFIED";

    /**
     * Declared as a double, so the literal 15 is held as 15.0.
     */
    public static final double DEFAULT_MAIN_LISTING_CTRL_RATIO = 15;
    public static final String DEFAULT_MON_FILE_NAME = "六个专业福建省统一基价";

    public static final String DEFAULT_16_MON_FILE_NAME = "福建省2016材机综合单价";

    public static final String DEFAULT_17_MON_FILE_NAME = "福建省2021定额材料综合价";

    /**
     * The item codes are stored as 13-character strings, so they compare as text rather than as
     * numbers.
     */
    public static final String COMPLEMENTARY_CONTENT_MATERIAL_RGFCODE = "3701010030010"; //补充人工费子目编号
    public static final String COMPLEMENTARY_CONTENT_MATERIAL_CLFCODE = "3401160040050"; //补充材料费子目编号
    public static final String COMPLEMENTARY_CONTENT_MATERIAL_JXFCODE = "3401160060050"; //补充机械费子目编号
    public static final String ZB_MATE = "zbMate";
	
	
	/**
	 * The filter keys share the "filter." prefix; SHOW_EMPTY_ROW does not.
	 */
	public static final String QTY_FILTER = "filter.qty";
	public static final String PRICE_FILTER = "filter.price";
	public static final String TOTALDIFF_FILTER = "filter.totalDiff";
	public static final String QTYDIFF_FILTER = "filter.qtyDiff";	
	public static final String PRICEDIFF_FILTER = "filter.priceDiff";
	public static final String AUDIT_QTY_FILTER = "filter.auditQty";
	public static final String AUDIT_PRICE_FILTER = "filter.auditPrice";	
	public static final String SHOW_EMPTY_ROW = "showEmptyRow";
	//分组清单过滤存储key
	public static final String GRPLISTING_FILTER = "GRPLISTING_FILTER";
    // 存储人材机过滤key
    public static final String RCJ_FILTER = "RCJ_FILTER";
	// 设备过滤
	public static final String EQUIP_FILTER = "EQUIP_FILTER";
   
	public static final String DRAMETIA_ZHJ  = "示例综合价";
	//换算属性
	public static final String MODIFY_MATE_JGWASTERATE  = "jgWasteRate";   //甲供材料损耗率
	/**
	 * The brand and factory keys are dotted paths under "material.brand.", unlike the short
	 * lowercase keys elsewhere.
	 */
	public static final String MODIFY_MATE_BRAND  = "material.brand.tradeMark";   //材料品牌
	public static final String MODIFY_MATE_FACTORY  = "material.brand.factory";   //材料商家
	public static final String MODIFY_MATE_NOTCALCJGWASTE  = "notCalcJGWaste";   //取消子目甲供损耗
	
	
	   /**
	    * "|" is a regex metacharacter, so if this value is passed to String.split it must be
	    * quoted, for example with Pattern.quote.
	    */
	   public static final String SEPERATOR_02SPEC  = "|";   //材料规格连接符
	   
	   /**
	    * QDL is the code; USER_QDL holds the matching Chinese label.
	    */
	   public static final String QDL = "QDL";
	   
	   public static final String USER_QDL = "引用清单工程量";

	/**
	 * 运算符
	 */

	public static final String OPERATE_PLUS = "＋";
	/**
	 * OPERATE_PLUS above and this value are full-width characters rather than ASCII + and -, while
	 * OPERATE_EQUAL is the ASCII "=", so text typed with ASCII plus or minus will not match.
	 */
	public static final String OPERATE_MINUS = "－";
	public static final String OPERATE_MULTI = "×";
	public static final String OPERATE_DIVIDE = "÷";
	public static final String OPERATE_EQUAL = "=";

	/**
	 * 手工计算
	 */
	public static String CUSTOMIZE_CALC = "手工计算";

	public static String HZHJ = "HZHJ";
	
	public static String HZHJQY = "HZHJQY";
	
	/**
	 * A one-character unit string.
	 */
	public static final String PERCENT_UNIT = "%";


	/**
	 * All five key values equal their own field names.
	 */
	public static final String CONTROL_KEY = "CONTROL_KEY";
	public static final String RECEIVER_KEY = "RECEIVER_KEY";
	public static final String SELECTIONDIALOG_KEY = "SELECTIONDIALOG_KEY";
	public static final String OPERATION_KEY = "OPERATION_KEY";
	public static final String OPTION_KEY = "OPTION_KEY";

	/**
	 * 云管理 名称
	 */
	public static final String CLOUD_MATE_TAB = "云材料";	/** 云材料名称*/

	public static final String CLOUD_QUOTA_DB = "云定额库";	/** 云定额库名称*/

	/**
	 * 汇总核增核减
	 */
	public static final String RGHZ  = "RGHZ";
	/**
	 * Each summary code ends in "HZ"; the JG-prefixed set below follows the same pattern.
	 */
	public static final String CLHZ  = "CLHZ";
	public static final String JXHZ  = "JXHZ";
	public static final String SBHZ  = "SBHZ";
	public static final String YQHZ  = "YQHZ";
	public static final String JGHZ  = "JGHZ";

	/** 甲供费汇总 */
	public static final String JGFHZ = "JGFHZ";
	/** 甲供费人工费 */
	public static final String JGRGHZ = "JGRGHZ";
	/** 甲供费材料费 */
	public static final String JGCLHZ = "JGCLHZ";
	/** 甲供费机械费 */
	public static final String JGJXHZ = "JGJXHZ";
	/** 甲供设备费 */
	public static final String JGSBHZ = "JGSBHZ";
	/** 甲供费仪器仪表费 */
	public static final String JGYQHZ = "JGYQHZ";


	public static final String SDGCF = "SDGCF";

	/**
	 * 计税类型
	 */
	public static final String TAX_TYPE = "TaxType";


	public static final String FBMJ_CODE = "FBMJ";

	public static final String FBMJ_NAME = "发包面积";

	public static final String AQWMSGF_CODE = "AQWMSGF";

	/**
	 * BJFJS and BJFBJS differ by a single letter, so a prefix test on "BJF" matches both.
	 */
	public static final String BJFJS = "BJFJS";
	public static final String BJFBJS = "BJFBJS";


	/**
	 * JGCLFET and JGCLFIT differ only in their bracketed suffix.
	 */
	public static final String ZHJXXJ = "综合价信息价";
	public static final String JXTBXXJ = "机械台班信息价";
	public static final String JGCLFET = "甲供材料费(不含税)";
	/** 甲供材料费(含税) */
	public static final String JGCLFIT = "甲供材料费(含税)";
	/** 招标甲供材料费 */
	public static final String ZBJGCLF = "招标甲供材料费";

	/**
	 * The three codes share the "JXS" ending.
	 */
	public static final String CLJXS = "CLJXS";
	public static final String SBJXS = "SBJXS";
	public static final String JJJXS = "JJJXS";

	public static final String YCPWF = "YCPWF";


	/* 预制材人工费(不含税) */
	public static final String YZCRGFBHS = "YZCRGFBHS";

	/* 预制材材料费(不含税) */
	public static final String YZCCLFBHS = "YZCCLFBHS";

	/* 预制材机械费(不含税) */
	public static final String YZCJXFBHS  = "YZCJXFBHS";

	/**
	 * RGFBHS, CLFBHS and JXFBHS add a "BHS" suffix to the base fee codes, just as the YZC codes
	 * above do.
	 */
	public static final String RGFBHS  = "RGFBHS";

	public static final String CLFBHS  = "CLFBHS";

	public static final String JXFBHS  = "JXFBHS";

	/**
	 * Follows the short lowercase style of the other material attribute keys.
	 */
	public static final String MODIFY_MATE_BPRICE = "sqjg";

	/** 主材最低限价*/
	public static final double MainMate_Lowest = 0.85;

	public static final String COMPANY_NAME = "示例软件集团";

	/**
	 * 每个listing要监控的定额工程量
	 * */
	public static final String MAIN_QUOTA_QTY = "MAIN_QUOTA_QTY";

	/**
	 * Three distinct int modes, 0, 1 and 2, so they can be compared with ==.
	 */
	public static final int AUDIT_NORMAL = 0;
	public static final int AUDIT_OPEN = 1;
	public static final int AUDIT_08 = 2;

	/**
	 * SMZJSF_NAME is a label and JZGRSMZCSF_CODE a code; they are separate fields.
	 */
	public static final String SMZJSF_NAME = "人工实名制基数费";
	public static final String JZGRSMZCSF_CODE = "JZGRSMZCSF";

	/**
	 * 每个listing要监控的定额对应主材工程量
	 * */
	public static final String MAIN_QUOTA_CMATE_QTY = "MAIN_QUOTA_CMATE_QTY";

	/**
	 * YJQD_SUM has the same shape as YJDE_SUM above.
	 */
	public static final String YJQD_SUM = "YJQD";

	// 甲供不计入子目单价
	public static final String EXCLUDE_JG_NAME = "甲供不计入子目单价";

}
