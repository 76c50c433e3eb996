/*
 * Defines menu labels as string constants in the menu text convention where '&' marks the mnemonic
 * letter and a tab separates the label from its accelerator text, as in "复制(&C)" followed by a tab
 * and "Ctrl+C". buildMenuLabel assembles a label in the same layout from separate parts, escaping
 * any literal '&' in the text.
 */
package com.drametia.atom.constants.application;

public class MenuIdsDef {
	/**
	 * 复制
	 */
	public static final String COPY_ID = "复制(&C)\tCtrl+C";
	/**
	 * Some labels, like this one, carry neither a mnemonic nor an accelerator.
	 */
	public static final String PASTE_INSERT_ID = "插入复制/剪切";
	/**
	 * 剪切
	 */
	public static final String CUT_ID =  "剪切(&X)\tCtrl+X";
	/**
	 * 粘贴
	 */
	public static final String PASTE_ID =  "粘贴(&V)\tCtrl+V";
	/** 清空剪贴板 */
	public static final String CLEAR_CLIPBOARD_ID = "清空剪贴板(&Q)";
	
	/** 导入excel */
	public static final String  IMPORT_FROM_EXCEL = "导入Excel";
	
	/**
	 * 综合单价分析
	 */
	public static final String COST_ANALYSIS = "综合单价分析(&B)\tCtrl+B";

	/**
	 * 保存为补充定额(&P)\tCtrl+P
	 */
	public static final String SAVE_AS_CUST_QUOTA = "保存为补充定额(&P)\tCtrl+P";
	
	/**
	 * 费用汇总
	 */
	public static final String FEE_TOTAL = "费用汇总(&T)\tCtrl+T";
	
	/**
	 * 重新设置清单顺序码
	 */
	public static final String RESET_LISTING_SUB_CODE = "重新设置清单顺序码(&C)";
	
	/**
	 * 批量调整工程量 
	 */
	public static final String MODIFY_QTY = "批量调整工程量(&G)";
	
	/**
	 * 计算式QDL转换为清单量 
	 */
	public static final String  CLEAR_QDL = "计算式QDL转换为清单量(&Q)";
	/**
	 * 批量调整工程量系数(&X)
	 */
	public static final String  MODIFY_QTYCOEF = "批量调整工程量系数(&X)";
	
	public static final String  MODIFY_QTYMULCOEF = "批量调整工程量乘系数(&S)";
	
	public static final String  MODIFY_QTYTOVAL = "保留计算结果去除计算式(&Z)";

	/**
	 * 批量撤销换算
	 */
	public static final String  BATCH_UNDO_ADJUST = "批量撤销换算(&Z)";
	/**
	 * 批量肯定型换算(&K)
	 */
	public static final String  BATCH_KD_ADJUST = "批量肯定型换算(&K)";
	
	public static final String  BATCH_RCJ_ADJUST = "批量调整人材机(&R)";
	
	public static final String  BATCH_COMPACT_ADJUST = "批量合并换算步骤(&H)";
	
	public final static String APPLY_ADJ_TO_SAME_QUOTA = "应用换算到相同定额(&D)";
	
	public final static String APPLY_YJPRICE_TO_SAME_QUOTA = "批量应用议价到相同定额";
	
	public final static String BATCH_SET_LISTING_FEATURE = "批量设置清单项目特征(&T)";
	
	public final static String BATCH_SET_LISTING_FEATURE_NUMBER = "设置清单项目特征序号(&X)";

	/**
	 * 重新排序清单
	 */
	public static final String RESORT_LISTING = "清单按编码重新排序(&B)";
	/**
	 * 按输入顺序排序
	 */
	public static final String RESORT_LISTING_BYADDORDER = "清单按输入顺序排序(&S)";
	/**
	 * 重新排序定额
	 */
	public static final String RESORT_QUOTA = "按编码重新排序(&B)";
	/**
	 * 按输入顺序排序
	 */
	public static final String RESORT_QUOTA_BYADDORDER = "按输入顺序排序(&S)";
	/**
	 * 添加/修改批注
	 */
	public static final String ADD_REMARK = "添加/修改批注(&A)";
	/**
	 * 删除选中批注
	 */
	public static final String DEL_REMARK = "删除选中批注(&D)";

	/**
	 * 搜索批注
	 */
	public static final String SEARCH_REMARK = "搜索批注(&S)";
	
	/**
	 * 一键清理
	 */
	public static final String CLEAR_REMARK = "一键清理(&Q)";
	
	/**
	 * 清空控制价
	 */
	public static final String CLEAR_CTRLPRICE = "清空控制价(&Q)";
	
	/**
	 * 清空审前量价
	 */
	public static final String CLEAR_AUDIT = "清空审前量价(&Q)";
	
	/**
	 * 控制价下拉菜单
	 */
	public static final String CTRL_OPERATION = "控制价操作(&K)";
	
	/**
	 * 审核下拉菜单
	 */
	public static final String AUDIT_OPERATION = "审核操作(&S)";
	
	/**
	 * 自动分分部
	 */
	public static final String AUTO_GEN_CAPTION = "自动分分部(&F)";
	
	
	/**
	 * 引用相同清单组价
	 */
	public static final String QUOTE_SAME_LISTING="引用相同清单组价(&G)";
	/** 应用组价到相同清单 */
	public static final String APPLY_SAME_LISTING="应用组价到相同清单(&T)";
	
	
	
	/**
	 * 合并保存为补充定额
	 */
	public static final String COMBIN_CUST_QUOTA="合并保存为补充定额";
	
	public static final String APPLY_SAMENAME_QUOTA = "应用定额到相同名称单位的定额(&D)";
	
	public static final String BATCH_APPLY_SAME_LISTING = "批量应用组价";
	
	
	/**
	 * Of these four feature-display labels, only the first two carry mnemonics, (&M) and (&N); the
	 * show-all and hide-all variants have none.
	 */
	public static final String BATCH_SET_LISTING_FEATURE_TABLEMODEL = "设置清单项目特征表格模式显示(&M)";
	
	public static final String BATCH_SET_LISTING_FEATURE_TEXTMODEL = "设置清单项目特征文本模式显示(&N)";
	
	public static final String BATCH_SET_LISTING_FEATURE_TABLEMODEL_SHOW = "设置清单项目特征表格模式全部显示";
	
	public static final String BATCH_SET_LISTING_FEATURE_TABLEMODEL_NOTSHOW = "设置清单项目特征表格模式全部不显示";
	
	/**
	 * 构建菜单项名称
	 * @param menuText 菜单项文本
	 * @param menuKey 菜单项键代码
	 * @param shortCut 菜单短键
	 */
	public static String buildMenuLabel(String menuText,Character menuKey,String shortCut){
		// menuText must be non-null, and each '&' in it is doubled so it shows literally instead
		// of acting as a mnemonic. Example: ("A&B", 'C', "Ctrl+C") gives "A&&B(&C)", then a tab,
		// then "Ctrl+C".
		StringBuilder sb=new StringBuilder();
		// '&' is not special in a regular expression or in a replacement string, so replaceAll
		// here does a plain literal doubling.
		sb.append(menuText.replaceAll("&", "&&"));
		// A null menuKey leaves out the mnemonic part, giving just the escaped text.
		if(menuKey!=null){
			sb.append("(&").append(menuKey).append(")");
		}
		// A null shortCut leaves out the tab, so the label has no accelerator text.
		if(shortCut!=null){
			sb.append("\t").append(shortCut);
		}
		return sb.toString();
	}
}
