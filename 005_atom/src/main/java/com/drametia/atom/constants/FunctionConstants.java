/*
 * Collects feature names as Chinese string constants, then region codes, member and action names,
 * and one numeric listing id. All fields are public static final with constant values, so Java
 * inlines them into the classes that read them, and changing a value means recompiling those
 * classes too.
 */
package com.drametia.atom.constants;

/**
 * 系统功能名称定义类
 */
public class FunctionConstants {

	public static final String EXPORT_RECORD_FEATURE = "导出业绩备案";
	public static final String SETTING_ACCESS_CONTROL="设置工程权限";
    
	/**
	 * The value begins with a space, so any exact comparison against it must include that space;
	 * IMPORT_ZB_CTRL_XML below starts the same way.
	 */
	public static final String EXPORT_ZB_XML=" 导出XML招标清单";
	public static final String EXPORT_ZB_CTRL_XML="导出XML招标控制价";
	
	public static final String EXPORT_ZB="导出ZB招标文件";
	public static final String EXPORT_TB_XML = "导出XML投标报价";
	public static final String EXPORT_TB="导出TB投标文件";
	public static final String IMPORT_ZB_CTRL_XML=" 导入XML招标清单";
	public static final String IMPORT_ZB="导入ZB招标文件";
	
	public static final String INSPECT_ZB_LISTING="核对招标清单";
	public static final String AUDIT_DATA_INSPECT="检查审核数据";
	public static final String AUDIT_CLEAR="清空审前量价";
	public static final String AUDIT_ICON="审核图标";
	public static final String AUDIT_CHANGE="转为审前";
	public static final  String IMPORT_EXCEL="导入excel";
	public static final String EXPORT_JJZB_EXCEL = "导出经济指标excel";
    public static final String REPORT_PRINT="打印";
    public static final String REPORT_EXPORT_EXCEL="导出报表excel";
    public static final String REPORT_EXPORT_PDF="导出pdf";
    public static final String REPORT_EXPORT_DZZB="导出电子招标";
    public static final String PRINT_TB="打印TB文件";
    public static final String CONTRAST_PROJECT="比对工程";
	public static final String LISTING_FLAT="清单平台";
	public static final String XM_AUDIT_FUNC="厦门审核版";
	public static final String AUDIT_FUNC="审核版";
	public static final String AUTO_SET_QUOTA="自动套定额";
	public static  final String QUOTA_17="17定额";
	public static final String QUOTA_05 = "05定额";
	public static final String AUTO_SET_QUOTA_OLD="旧定额";
	public static final String IMPORT_EXCEL_FXB = "导入单价分析表";
	public static final  String LISTING_ZJ="清单组价";
	public static final String YJTB = "一键调标";
	public static final String LYJSHY = "龙岩结算会员";

	/**
	 * CODE_PP_FUJIAN is an int, while the nine city codes below are six-digit strings that begin
	 * with its digits and add a two-digit suffix, e.g. "993502" is "9935" then "02". Comparing the
	 * two kinds needs String.valueOf(CODE_PP_FUJIAN) or a prefix check.
	 */
	public final static int CODE_PP_FUJIAN = 9935; 
	public final static String CODE_PP_FUZHOU = "993501"; 
	public final static String CODE_PP_XIAMEN = "993502"; 
	public final static String CODE_PP_QUANZHOU = "993503"; 
	public final static String CODE_PP_ZHANGZHOU = "993504"; 
	public final static String CODE_PP_PUTIAN = "993505"; 
	public final static String CODE_PP_LONGYAN = "993506"; 
	public final static String CODE_PP_SANMING = "993507"; 
	public final static String CODE_PP_NANPING = "993508";  
	public final static String CODE_PP_NINGDE = "993509";
	/**
	 * 修缮会员
	 */
	public static final  String XS_MEMBER = "修缮会员"; 
	
	/**
	 * 造价通会员
	 */
	public static final  String ZJT_MEMBER = "造价通会员"; 
	/**
	 * 评分
	 */
	public static final  String TB_PINGFEN = "评分"; 
	
	/**
	 * 调价
	 */
	public static final  String TB_TIAOJIA = "调价"; 
	/**
	 * 导出报表
	 */
	public static final  String REPORT_EXPORT = "导出报表"; 
	/**
	 * 导出招标
	 */
	public static final  String ZB_EXPORT = "导出招标"; 
	/**
	 * 导出投标
	 */
	public static final  String TB_EXPORT = "导出投标"; 
	/**
	 * 导入招标
	 */
	public static final  String ZB_IMPORT = "导入招标"; 
	/**
	 * 社会会员可否使用该功能
	 */
	public static final String CAN_USE_FUNC="CAN_USE_FUNC"; 
	/**
	 * 模拟清单会员
	 */
	public static final  String SL_MEMBER = "模拟清单会员";
	/**
	 * 在线企业清单
	 */
	public static final  String ONLINE_ENTERPRISELISTING = "在线企业清单";
    /**
     * 在线企业清单的id
     */
	public static final  int ONLINE_ENTERPRISELISTING_ID = 3596;
}
