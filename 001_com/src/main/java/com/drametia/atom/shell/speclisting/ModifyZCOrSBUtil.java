/*
 * Reads and edits the prices and names of a quota's child contents that have one resource type.
 * Prices are shown as a comma-joined string of market prices. modifyPrice parses such a string
 * back and then does one of three things: it writes each changed price through the editing
 * supports of the enclosing GrpListingComposite's content table, it creates a new material and
 * content when the quota has none, or it opens ModifyZCFSBFDialog. The name-sync methods copy a
 * name onto the first matching content's material. Depending on the material, they re-code it,
 * clone it and swap it in, or rename it in place. With UseOption.ADD they can first create a
 * zero-priced content.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ApplyRange;
import com.drametia.atom.cost.business.util.ISyncQuotaNameProc;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MaterialModifyInfo;
import com.drametia.atom.material.ModifyMaterialHandler;
import com.drametia.atom.shell.quotaconv.content.ContentTableComposite;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.widgets.Composite;

/**
 * 修改主材/辅材/设备单价以及同步定额名称到内容的工具
 */
public class ModifyZCOrSBUtil {

	/**
	 * 取指定类型内容的单价显示值，形如: 11.01,13.8,13.4,22.31
	 * @param quota 定额
	 * @param rcjType 人材机类型
	 * @return 以逗号分隔的单价
	 */
	public static String getMatePriceDisplay(Quota quota, String rcjType) {
		// Type "Z" is routed to getZCDisplay, which also accepts contents whose material type is
		// "CZ". Every other type must match the material type exactly.
		if ("Z".equals(rcjType)) {
			return getZCDisplay(quota);
		}
		List<BaseItem> contList = getContentList(quota, rcjType);
		StringBuilder sb = new StringBuilder();
		
		if (!contList.isEmpty()) {
			Content content;
			for (BaseItem baseItem : contList) {
				if (baseItem instanceof Content) {
					content = (Content)baseItem;
					// Each matching content appends its formatted market price and a comma, so two
					// contents give "a,b," at this point.
					sb.append(StringUtil.formatDecimalByDef(content.getMarketPrice())).append(',');
				}
			}
		}
		
		// Only the trailing comma is removed. A quota with no matching contents therefore displays
		// as an empty string.
		if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	/**
	 * 取多个主材对应的单价显示值
	 * @param quota
	 * @return 以逗号分隔的单价
	 */
	private static String getZCDisplay(Quota quota) {
		StringBuffer sb = new StringBuffer();
		List<BaseItem> zcList = getZCList(quota);
		
		if (zcList == null || zcList.size() <= 0) {
			return "";
		}
		
		for (BaseItem bi : zcList) {
			if (!(bi instanceof Content)) continue;
			Content c = (Content)bi;
			
			if (c.getMaterial() == null) continue;
			String curType = c.getMaterial().getRCJType();
			// The filter is the same as in getZCList: only contents with a material of type "Z" or
			// "CZ" are included, in child order.
			if (!"Z".equals(curType) && !"CZ".equals(curType)) continue;
			
			sb.append(StringUtil.formatDecimalByDef(c.getMarketPrice())).append(',');
		}
		
		if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	/**
	 * 判断一个定额主材/辅材/设备单价是否修改过
	 * @param quota
	 * @param newzcf
	 * @param rcjType
	 * @return
	 */
	public static boolean checkValueChange(Quota quota, String newzcf, String rcjType) {
		// The comparison is on display strings, not numbers, so any difference in spacing or
		// number format from getMatePriceDisplay counts as a change. A null on either side is
		// treated as the empty string, so null and "" compare equal.
		String oldVal = getMatePriceDisplay(quota, rcjType);
		if (oldVal == null) oldVal = "";
		if (newzcf == null) newzcf = "";
		
		return !oldVal.equals(newzcf);
	}
	
	/**
	 * 取一个定额的主材
	 * @param quota
	 * @return 主材内容
	 */
	private static List<BaseItem> getZCList(Quota quota) {
		List<BaseItem> result = new ArrayList<BaseItem>();
		
		List<BaseItem> items = quota.getChildren();
		// An empty list, never null, is returned when the quota has no children.
		if (items == null || items.size() <= 0) {
			return result;
		}
		
		for (BaseItem bi : items) {
			if (!(bi instanceof Content)) continue;
			Content c = (Content)bi;
			
			if (c.getMaterial() == null) continue;
			String curType = c.getMaterial().getRCJType();
			if (!"Z".equals(curType) && !"CZ".equals(curType)) continue;
			
			result.add(bi);
		}
		
		return result;
	}
	
	/**
	 * 获取指定类型的内容
	 * @param quota
	 * @param rcjType
	 */
	public static List<BaseItem> getContentList(Quota quota, String rcjType) {
		if ("Z".equals(rcjType)) {
			return getZCList(quota);
		}
		return getContentsByRcjType(quota, rcjType);
	}
	
	/**
	 * 取一个定额某类型下的内容
	 * @param quota
	 * @return
	 */
	public static List<BaseItem> getContentsByRcjType(Quota quota, String rcjType) {
		List<BaseItem> result = new ArrayList<BaseItem>();
		
		// Children without a material are skipped below. rcjType must be non-null, because equals
		// is called on it.
		if (!quota.hasChildren()) return result;
		List<BaseItem> items = quota.getChildren();
		
		for (BaseItem bi : items) {
			if (!(bi instanceof Content)) continue;
			
			Content c = (Content)bi;
			Material material = c.getMaterial();
			if (material == null) continue;
			
			String curType = material.getRCJType();
			if (rcjType.equals(curType)) {
				result.add(bi);
			}
		}
		return result;
	}
	
	/**
	 * 计算主材的单价
	 * @param content
	 * @param value
	 */
	public static double calcZCUnitPrice(Content content, double value) {
		double price = 0.00;
		
		// When the content's total calculated quantity is below 1e-6 in magnitude, the value
		// itself is used as the unit price instead of being divided. For example, value 100 with
		// quantity 4 gives 25, and with quantity 0 it gives 100. Both results pass through
		// FuncMath.roundFloatTo with -4.
		if (Math.abs(content.getCalcAllQty()) < 1e-6) {
			price = FuncMath.roundFloatTo(value, -4);
		}
		else {
			price = FuncMath.roundFloatTo(value / content.getCalcAllQty(), -4);
		}
		
		return price;
	}
	
	/**
	 * 修改主材/辅材/设备单价
	 * @param grid 所在grid
	 * @param quota 定额对象
	 * @param contents 对应原材料
	 * @param value 值
	 * @param rcjType 类型名称
	 */
	public static void modifyPrice(Grid grid, Quota quota, List<BaseItem> contents, String value, String rcjType) {
		// String.split drops trailing empty strings. An empty value gives [""], which fails to
		// parse below, while "," gives zero elements and returns here.
		String[] djPricesString = value.split(",");
		if (djPricesString.length == 0) return;
		
		double[] djPrices = new double[djPricesString.length];
		int i = 0;
		int count = contents.size();
		try {
			for (i = 0; i < djPricesString.length; i++) {
				// One unparsable entry aborts the whole edit. The dialog opens only if the quota
				// already has contents of this type; otherwise nothing changes.
				djPrices[i] = Double.valueOf(djPricesString[i]);
			}
		} catch (NumberFormatException e) {
			if (count > 0) {//填写的内容不是数字且已有内容时弹出修改框
				ModifyZCFSBFDialog modifyPriDialog = new ModifyZCFSBFDialog(grid, quota, contents, rcjType);
				modifyPriDialog.open();	
			}
			
			return;
		}
		
		Material[] mates = new Material[contents.size()];
		for (int index = 0; index < contents.size(); index++) {
			mates[index] = ((Content)contents.get(index)).getMaterial();
		}
		
		// With no existing contents, a single price creates a new material and content priced at
		// that value. Several prices with no contents fall through to the dialog branch.
		if (count == 0 && djPricesString.length == 1) {//没有对应内容时直接填写单价，自动生成一种材料
			addContent(quota, djPrices[0], rcjType);
			return;
		}
		
		// When the counts match, prices pair by position. The content list is re-read from the
		// quota on every pass, so each write sees the current children. Prices within 1e-5 of the
		// current one are skipped, so contents priced 10,20 with input "10,25" update only the
		// second.
		if (count == djPrices.length) {
			Map<String, DefaultEditingSupport> map = getOrigEditingSupports(grid);
			for (int index = 0; index < contents.size(); index++) {
				List<BaseItem> newContents = getContentList(quota, rcjType);
				Material mate = ((Content)newContents.get(index)).getMaterial();
				//单价相同则不修改
				if (Math.abs(mate.getMarketPrice() - djPrices[index]) < 1e-5) {
					continue;
				}
				else {
					// The raw text, not the parsed double, goes to the content grid's own
					// marketPrice editing support. The edit therefore follows the same path as
					// typing into that grid.
					map.get("marketPrice").setValue(newContents.get(index), djPricesString[index]);
				}
			}
		}
		else {
			// A count mismatch, such as two contents and three prices, opens the dialog instead.
			ModifyZCFSBFDialog modifyPriDialog = new ModifyZCFSBFDialog(grid, quota, contents, rcjType);
			modifyPriDialog.open();	
		}
	}

	/**
	 * 获取原生态EditingSupport集合
	 * @param grid
	 * @return 字段名到EditingSupport的映射
	 */
	public static Map<String, DefaultEditingSupport> getOrigEditingSupports(Grid grid) {
		// Walks up from the grid's parent to the first GrpListingComposite ancestor and maps each
		// of its content-table editing supports by field name. If no such ancestor exists, an
		// empty map is returned. A later support with the same field name replaces an earlier one.
		Composite composite = grid.getParent();
		Map<String, DefaultEditingSupport> supports = new HashMap<String, DefaultEditingSupport>();
		
		while (composite != null) {
			if (composite instanceof GrpListingComposite) {
				GrpListingComposite glComposite = (GrpListingComposite) composite;
				ListingGridComposite listingGridComposite = glComposite.getListingGridComposite();
				ContentTableComposite ctComposite = glComposite.getContentComposite();
				if (ctComposite == null) {//内容页尚未创建时先切换到该页再刷新数据
					// If the content composite is still null, the code selects the tab with this
					// label, reads the composite again and refreshes the listing grid's content
					// tab. This ensures the supports exist before they are read.
					glComposite.doTabFolderSelection("定额含量");
					ctComposite = glComposite.getContentComposite();
					listingGridComposite.refreshContentTabData();
				}
				List<DefaultEditingSupport> list = ctComposite.getEdtingSupports();
				for (DefaultEditingSupport support : list) {
					supports.put(support.getFieldName(), support);
				}
				
				return supports;
			}
			composite = composite.getParent();
		}
		
		return supports;
	}
	
	/**
	 * 新增一个内容
	 * @param quota
	 * @param total
	 * @param rcjType
	 */
	public static void addContent(Quota quota, double total, String rcjType) {
		IBaseItem root = quota.getRoot();
		// Nothing happens unless the quota's root is a Project. The project is recalculated once,
		// after the content is added.
		if (!(root instanceof Project)) return;
		Project project = (Project)root;
		addContentWithoutCalc(quota, total, rcjType, project);
		project.calc();
	}

	/**
	 * 只创建材料和Content，不重算，不重绘
	 * @param quota
	 * @param total
	 * @param rcjType
	 * @param project
	 */
	private static void addContentWithoutCalc(Quota quota, double total, String rcjType, Project project) {
		MaterialList list = project.getMaterialList();
		
		Material newMate = new Material();
		// A fresh extra code is obtained and registered on the project before use. The stored
		// material code is upper-cased, while the code and sub-code are derived from the code in
		// its original case.
		String mateCode = MateCodeUtil.getExtraMateCode(project, quota);
		MateCodeUtil.registerExtraNumber(project, mateCode);//登记该材料号
		String upperMateCode = mateCode.toUpperCase();
		newMate.setMateCode(upperMateCode);
		String code = MateCodeUtil.genCodeByMateCode(mateCode);
		newMate.setCode(code);
		newMate.setSubCode(list.genSubCode(code));
		// The new material takes the quota's name and calculation unit, the requested type, the
		// ProjectMate source and the PARTY_B provider.
		newMate.setName(quota.getName());
		newMate.setCalcUnit(quota.getCalcUnit());
		newMate.setRCJType(rcjType);
		newMate.setMateSrc(MateSource.ProjectMate);
		newMate.setMateProv(MateProvider.PARTY_B);
		
		newMate.setMarketPrice(total);
		list.addMate(newMate);
		
		Content newCont = new Content();
		int index = 0;//新增的内容放在第一个
		// Inserting at index 0 makes the new content the first child, so it comes first in
		// getContentsByRcjType results.
		quota.insert(index, newCont);
		newCont.setMaterial(newMate);
		// The quantity expression is "1". Only type "Z" turns calcPercent off; every other type
		// turns it on.
		newCont.setQtyExpr("1");
		//人材机类型为Z时不按百分比计算
		newCont.setCalcPercent(StringUtil.sameStr(rcjType, "Z") ? false : true);
		
		// When the quota holds an adjustment backup, the new content is also recorded there at the
		// same index, and the adjustments are re-applied. A BusinessException from doAdjust is
		// caught, and the content stays added.
		if (!ModifyZCOrSBUtil.needsAddToMemoto(quota)) {
			return;
		}
		quota.addZCSBContentToAdjustBackup(index, newCont);
		try {
			quota.doAdjust();
		} catch (BusinessException ex) {
		}
	}

	/**
	 * 定额有调整备份时，新增内容也需加入备份
	 * @param quota
	 * @return 是否需要加入备份
	 */
	private static boolean needsAddToMemoto(Quota quota) {
		if(quota.getQuotaMemoto() != null) {
			return true;
		}
		return false;
	}

	/**
	 * 将定额名称同步到内容的材料名称
	 * @param quota
	 * @param contents
	 * @param value
	 */
	public static void syncQuotaNameToMaterialName(Quota quota, List<Content> contents, String value) {
		// Returns without change if the quota is null, its root is not a Project, or the contents
		// list is null or empty.
		if(quota == null){
			return;
		}
		IBaseItem root = quota.getRoot();
		if(!(root instanceof Project)) {
			return;
		}
		Project project = (Project)root;
		
		if (contents == null || contents.isEmpty()) return;
		ModifyMaterialHandler handler = new ModifyMaterialHandler();
		for (Content content : contents) {
			Material oldmate = content.getMaterial();
			
			if(oldmate == null) continue;
			
			// When the handler reports that renaming needs a new code, a fresh extra code is
			// registered. The code is then applied over the quota range with "mc" set to the
			// value, "dw" set to the quota's unit and "gg" set to empty.
			if(handler.needsChangeCode(oldmate, "name")) {
				//需要换号时按新材料号修改
				MaterialModifyInfo info = new MaterialModifyInfo();
				String mateCode = MateCodeUtil.getExtraMateCode(project);
				MateCodeUtil.registerExtraNumber(project, mateCode);
				String calcUnit = quota.getCalcUnit();
				info.modifyCode(mateCode).range(ApplyRange.QUOTA).property("mc", value)
					.property("dw", calcUnit).property("gg", "");
				handler.modifyRangeMateProp(oldmate, quota, info, false);
			}
			else {
				// A material with more than one observer is cloned without children. The clone is
				// renamed, its spec is cleared, its unit is set, and it is swapped in for this
				// quota only, through adjustQuota.
				if (oldmate.getObserverList() != null && oldmate.getObserverList().size() > 1) {//被多处引用时复制一份新材料再替换
					Material newmate = ((MaterialList)oldmate.getOwner()).cloneMaterialNoChildren(oldmate);
					newmate.setName(value);
					newmate.setMspec("");
					newmate.setCalcUnit(quota.getCalcUnit());
					adjustQuota(quota, oldmate, newmate);
				}
				else {
					//单引用则直接修改
					content.setName(value);
					content.getMaterial().setCalcUnit(quota.getCalcUnit());
					content.getMaterial().setMspec("");
				}
			}
		}
	}

	/**
	 * 通过定额调整将旧材料替换为新材料
	 * @param curQuota
	 * @param oldMate
	 * @param newMate
	 */
	private static void adjustQuota(Quota curQuota, Material oldMate, Material newMate) {
		// Builds a "[old]|[new]" string from each material's adjust number and adds it to the
		// quota as a single adjustment. A BusinessException is caught, and the quota is then left
		// without that adjustment.
		String oldCode = QuotaAdjustDealer.getAdjustMateriaNo(oldMate.getCode(), oldMate.getSubCode());
		String newCode = QuotaAdjustDealer.getAdjustMateriaNo(newMate.getCode(), newMate.getSubCode());
		String adjustStr = String.format("[%s]|[%s]", oldCode, newCode);
		try {
			QuotaAdjust adjust = new QuotaAdjust(adjustStr, "同步主材名称");
			List<QuotaAdjust> adjustList = new ArrayList<QuotaAdjust>();
			adjustList.add(adjust);
			curQuota.addAdjusts(adjustList);
		} catch (BusinessException e) {
		}
	}
	
	/**
	 * 将定额名称同步到各定额指定类型的内容
	 * @param quotas
	 * @param rcjType
	 * @param option
	 */
	public static void useQuotaNameToContents(List<Quota> quotas, String rcjType, UseOption option) {
		if (CollectionUtil.isEmpty(quotas)) {
			return;
		}
		for (Quota quota : quotas) {
			useQuotaNameToContent(quota, rcjType, option);
		}
	}
	
	public static void useQuotaNameToContent(Quota quota, String rcjType, UseOption option) {
		// Passes the quota's current name on to the four-argument overload.
		useQuotaNameToContent(quota, quota.getName(), rcjType, option);
	}

	public static void useQuotaNameToContent(Quota quota, String name, String rcjType, UseOption option) {
		if(quota == null){
			return;
		}
		// Only the first content of the type is synced. When there is none, one may be added, and
		// its material is then named directly, without the code and sharing checks of
		// syncQuotaNameToMaterialName.
		List<BaseItem> contentList = getContentsByRcjType(quota, rcjType);
		if (CollectionUtil.isEmpty(contentList)) {
			addContentByOption(quota, rcjType, option);
			contentList = getContentsByRcjType(quota, rcjType);
			if (!contentList.isEmpty()) {
				((Content)contentList.get(0)).getMaterial().setName(name);
			}
		}
		else {
			Content content = (Content)contentList.get(0);
			syncQuotaNameToMaterialName(quota, Arrays.asList(content), name);
		}
	}

	/**
	 * 根据选项决定是否要增加Content和Material
	 * @param quota 
	 * @param rcjType 人材机类型
	 * @param option 增加选项
	 */
	private static void addContentByOption(Quota quota, String rcjType,
			UseOption option) {
		// Any option other than ADD, null included, adds nothing. An added content is priced 0,
		// and no project recalculation runs here.
		if (option != UseOption.ADD) {
			return;
		}
		IBaseItem root = quota.getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		Project project = (Project)root;
		addContentWithoutCalc(quota, 0, rcjType, project);
	}
	
	public static void useQuotaNameToContent(Quota quota, String rcjType) {
		// Without an option, a missing content is always added.
		useQuotaNameToContent(quota, rcjType, UseOption.ADD);
	}

	public static void useQuotaNameToContent(Quota quota, String name, String rcjType) {
		useQuotaNameToContent(quota, name, rcjType, UseOption.ADD);
	}
	
	/**
	 * 将定额名称同步到设备
	 * @param quotas
	 */
	public static void useQuotaNameToEquips(List<Quota> quotas) {
		// Applies the name sync to type "SB" with UseOption.ADD.
		useQuotaNameToContents(quotas, "SB");
	}

	/**
	 * 将定额名称同步到指定类型的内容，无内容时新增
	 * @param quotas
	 * @param rcjType
	 */
	public static void useQuotaNameToContents(List<Quota> quotas, String rcjType) {
		useQuotaNameToContents(quotas, rcjType, UseOption.ADD);
	}
	
	/**
	 * 取同步名称的过程
	 * @return
	 */
	public static ISyncQuotaNameProc getSyncProc() {
		// Both methods of the returned ISyncQuotaNameProc forward to the static overloads that
		// default to UseOption.ADD. A quota with no content of the type therefore gets one,
		// provided its root is a Project.
		return new ISyncQuotaNameProc() {
			/**
			 * 同步名称到内容
			 * @param quotas 联动定额集合
			 * @param rcjType 人材机类型
			 */
			public void useQuotaNameToContents(List<Quota> quotas, String rcjType) {
				ModifyZCOrSBUtil.useQuotaNameToContents(quotas, rcjType);
			}

			@Override
			/**
			 * 同步名称到内容
			 * @param quota 定额 
			 * @param name 名称
			 * @param rcjType 人材机类型
			 */
			public void useQuotaNameToContent(Quota quota, String name,
					String rcjType) {
				ModifyZCOrSBUtil.useQuotaNameToContent(quota, name, rcjType);
			}
		};
	}

	/**
	 * 没有对应内容时的处理选项
	 */
	public enum UseOption {
		/**
		 * 添加
		 */
		ADD,
		/**
		 * 忽略
		 */
		IGNORE,
	}

}
