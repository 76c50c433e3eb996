/*
 * String keys naming project tree actions: whole-tree and per-level expand and collapse, name and
 * order editing, clipboard, batch adjustments, imports, display modes and clearing. Each value is
 * identical to its field name, so keys stay unique as long as that holds. Some keys share the same
 * description yet hold distinct values, such as the three quantity-modification keys, PASTE and
 * PASTEINSERT, and the two 05-table import keys. Callers must therefore match on the value, not on
 * the description.
 */
package com.drametia.atom.shell.frame.project;

/**
 * All fields are compile-time constants, so callers in other classes inline the values. Changing a
 * value requires recompiling those callers, not only this class.
 */
public class ProjectActionConstant {
	
	/**
	 * 选中费用项
	 */
	public static final String SELECTCOSTITEM = "SELECTCOSTITEM";
	
	/**
	 * Expand or collapse the entire tree, as opposed to the per-level keys below.
	 */
	public static final String EXPANDTREE = "EXPANDTREE";
	public static final String COLLAPSETREE = "COLLAPSETREE";
	
	/**
	 * Per-level expand keys run from sub project down to quota; there is no project-level expand
	 * key here.
	 */
	public static final String EXPANDSUB = "EXPANDSUB";
	public static final String EXPANDUNIT = "EXPANDUNIT";
	public static final String EXPANDSPEC = "EXPANDSPEC";
	public static final String EXPANDCAPTION = "EXPANDCAPTION";
	public static final String EXPANDLISTING = "EXPANDLISTING";
	public static final String EXPANDQUOTA = "EXPANDQUOTA";
	
	/**
	 * Per-level collapse keys run from project down to listing, with no quota-level key, so the
	 * two sets are not mirror images.
	 */
	public static final String COLLAPSEPRJ = "COLLAPSEPRJ";
	public static final String COLLAPSESUB = "COLLAPSESUB";
	public static final String COLLAPSEUNIT = "COLLAPSEUNIT";
	public static final String COLLAPSESPEC = "COLLAPSESPEC";
	public static final String COLLAPSECAPTION = "COLLAPSECAPTION";
	public static final String COLLAPSELISTING = "COLLAPSELISTING";
	
	
	
	/**
	 * 新增项目
	 */
	public static final String ADDSUB = "ADDSUB";
	
	/**
	 * 修改费用名称
	 */
	public static final String MODIFYNAME = "MODIFYNAME";
	
	/**
	 * 上移费用项
	 */
	public static final String MOVEUP = "MOVEUP";
	
	/**
	 * 下移费用项
	 */
	public static final String MOVEDOWN = "MOVEDOWN";
	
	
	//--------------------------------------
	
	/**
	 * 复制
	 */
	public static final String COPY = "COPY";
	
	/**
	 * 剪切
	 */
	public static final String CUT = "CUT";
	
	/**
	 * 粘贴
	 */
	public static final String PASTE = "PASTE";

	/**
	 * 粘贴
	 */
	public static final String PASTEINSERT = "PASTEINSERT";
	
	/**
	 * 清空剪切板
	 */
	public static final String CLEARCLIPBOARD = "CLEARCLIPBOARD";
	
	/**
	 * 费用下落
	 */
	public static final String DOFALLEFFECT = "DOFALLEFFECT";
	
	/**
	 * 批量设置取费基础
	 */
	public static final String BATCHSETQFLB = "BATCHSETQFLB";
	

	/**
	 * 批量混凝土配比核减
	 */
	public static final String BATCHCONCRETEADJUST = "BATCHCONCRETEADJUST";
	

	/**
	 * 批量刷新核减定额名
	 */
	public static final String BATCHREFRESHCONCADJUSTQUOTANAME = "BATCHREFRESHCONCADJUSTQUOTANAME";
	

	/**
	 * 批量调人材机
	 */
	public static final String BATCHADJUSTRCJ = "BATCHADJUSTRCJ";
	
	/**
	 * 恢复实体取费基础
	 */
	public static final String RESOTREQFLB = "RESOTREQFLB";
	
	
	
	/**
	 * 恢复实体费率
	 */
	public static final String RESTOREQUOTADEFRATE = "RESTOREQUOTADEFRATE";
	
	/**
	 * 批量设置费率
	 */
	public static final String BATCHSETQUOTAFEERATE = "BATCHSETQUOTAFEERATE";
	
	/**
	 * 重排清单子目号
	 */
	public static final String RESETLISTINGSUBCODE = "RESETLISTINGSUBCODE";
	
	/**
	 * 修改工程量
	 */
	public static final String MODIFYQTY = "MODIFYQTY";
	
	/**
	 * 修改工程量
	 */
	public static final String MODIFYQTYCOEF = "MODIFYQTYCOEF";

	/**
	 * 修改工程量
	 */
	public static final String MODIFYQTYTOVAL = "MODIFYQTYTOVAL";
	

	/**
	 * 定额替换（单个）
	 */
	public static final String REPLACETO13LISTING = "REPLACETO13LISTING";
	
	/**
	 * 批量定额替换
	 */
	public static final String BATCHQUOTAREPLACE = "BATCHQUOTAREPLACE";
	
	/**
	 * 批量替换工料机-17规范
	 */
	public static final String BATCHQUOTAREPLACETO17 = "BATCHQUOTAREPLACETO17";
	
	/**
	 * 恢复系统定额
	 */
	public static final String RESTORESYSQUOTA = "RESTORESYSQUOTA";
	
	/**
	 * 恢复厂定材料类型
	 */
	public static final String RESTOREMATETYPE = "RESTOREMATETYPE";
	
	/**
	 * 自动套定额
	 */
	public static final String AUTOSETQUOTA = "AUTOSETQUOTA";
	
	/**
	 * 批量撤销核减
	 */
	public static final String BATCHUNDOADJUST = "BATCHUNDOADJUST";
	
	/**
	 * 取消逆向工程
	 */
	public static final String CANCELREVERSE = "CANCELREVERSE";

	/**
	 * 批量紧凑核减
	 */
	public static final String BATCHCOMPACTADJUST = "BATCHCOMPACTADJUST";
	
	/**
	 * Carries no description; its value, like the others, equals its name.
	 */
	public static final String CONSULTED2REVERSE = "CONSULTED2REVERSE";
	
	/**
	 * 设置特征
	 */
	public static final String SETFEATURE = "SETFEATURE";
	
	/**
	 * 清空特征及工作内容
	 */
	public static final String CLEARFEATURESPACE = "CLEARFEATURESPACE";

	/**
	 * 设置特征及编码
	 */
	public static final String SETFEATURENAUMBER = "SETFEATURENAUMBER";
	
	/**
	 * 清单重新排序
	 */
	public static final String RESORTLISTING = "RESORTLISTING";
	
	/**
	 * 导入excel
	 */
	public static final String IMPORTEXCEL = "IMPORTEXCEL";

	/**
	 * 导入计价表格式05表
	 */
	public static final String IMPORT05TABLE = "IMPORT05TABLE";

	/**
	 * 导入计价表格式05表
	 */
	public static final String IMPORTTABLE05 = "IMPORTTABLE05";
	
	/**
	 * 11清单导入
	 */
	public static final String IMPORT11TABLE = "IMPORT11TABLE";
	
	/**
	 * 定额为空的进行联想
	 */
	public static final String ZEROSEARCHE = "ZEROSEARCHE";


	/**
	 * 数据同步
	 */
	public static final String SYNERPCODE = "SYNERPCODE";

	
	/**
	 * 设为总价
	 */
	public static final String BATCHSETAUTOSUM = "BATCHSETAUTOSUM";
	
	/**
	 * 设为自定义合计
	 */
	public static final String BATCHCUSTSUM = "BATCHCUSTSUM";
	
	/**
	 * 设为系统合计
	 */
	public static final String REBINDFALLEFFECT = "REBINDFALLEFFECT";
	
	/**
	 * 增加费用项
	 */
	public static final String ADD = "ADD";
	
	/**
	 * 删除费用项
	 */
	public static final String DEL = "DEL";

	/**
	 * 批量设置审核标记
	 */
	public static final String BATCHSETAUDITTAG = "BATCHSETAUDITTAG";
	
	/**
	 * 导出局建筑报表
	 */
	public static final String EXPORTJJZB = "EXPORTJJZB";
	
	/**
	 * 清空技措清单控价
	 */
	public static final String CLEARCTRLPRICE = "CLEARCTRLPRICE";
	
	/**
	 * 清空招标清单控价
	 */
	public static final String CLEARPROJECTAUDIT = "CLEARPROJECTAUDIT";

	/**
	 * 搜索备注
	 */
	public static final String SEARCHEREMARK = "SEARCHEREMARK";
	
	/**
	 * 清空备注
	 */
	public static final String CLEARREMARK = "CLEARREMARK";
	
	/**
	 * 清空请单量
	 */
	public static final String CLEARQDL = "CLEARQDL";
	
	/**
	 * 费用下落工具
	 */
	public static final String SUMFEE = "SUMFEE";
	
	
	/**
	 * 列表显示
	 */
	public static final String SETFEATURETABLEMODEL = "SETFEATURETABLEMODEL";
	
	/**
	 * 文本显示
	 */
	public static final String SETFEATURETEXTMODEL = "SETFEATURETEXTMODEL";
	
	/**
	 * 特征显示
	 */
	public static final String SETFEATURETABLEMODELSHOW = "SETFEATURETABLEMODELSHOW";
	
	/**
	 * 特征不显示
	 */
	public static final String SETFEATURETABLEMODELNOTSHOW = "SETFEATURETABLEMODELNOTSHOW";
	
	/**
	 * 导入招标清单
	 */
	public static final String IMPORTZCHSQDJLB = "IMPORTZCHSQDJLB";
	
	/**
	 * 清空零星请单量
	 */
	public static final String CLEARLNQQTY = "CLEARLNQQTY";
}
