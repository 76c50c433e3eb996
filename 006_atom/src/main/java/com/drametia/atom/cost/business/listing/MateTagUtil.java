/*
 * Loads material tag definitions from an XML file in the system data directory and caches them in
 * static fields. Callers get fresh clones of the group keyed by the project's materialSourceKey,
 * so per-call totals never touch the cached definitions. setMateDefTags rebuilds each material's
 * tags from the rules that accept it. reCalcLCTypeQty sums a quantity and two price totals per tag
 * for one cost item.
 */
package com.drametia.atom.cost.business.listing;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.UnitSyncUtil;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MateTagUtil {
	private static boolean inited = false;
	private static List<MateTagGroup> tagGroups;
	private static final String CFG_FILE = "MateTagConfig.xml";
	
	/**
	 * inited is set only after a read, so while the file is missing, every call checks for it
	 * again and tagGroups stays null.
	 */
	private static void checkCFG() {
		if (inited) {
			return;
		}
		File cfgFile = new File(SystemPathInfo.getSystemDataFilePath(), CFG_FILE);
		if (!cfgFile.exists()) {
			return;
		}
		
		ConfigAssistant ca = new ConfigAssistant();
		ca.autoMark(MateTagItem.class);
		ca.autoMark(MateTagGroup.class);
		
		tagGroups = (List<MateTagGroup>)ca.readConfig(cfgFile);
		inited = true;
	}

	/**
	 * Returns clones of the items in the first group whose mateDB equals the key. The list is
	 * empty when there is no config, no key, no matching group, or no items in that group. A clone
	 * failure is printed, and the items collected so far are returned.
	 */
	private static List<MateTagItem> getDefMateTagItems(String mateDB) {
		checkCFG();
		List<MateTagItem> result = new ArrayList<>();
		if (CollectionUtil.isEmpty(tagGroups) || StringUtil.isStringEmptyOrNull(mateDB)) {
			return result;
		}
		//找到同库
		try {
			for (MateTagGroup group : tagGroups) {
				if (!mateDB.equals(group.getMateDB())) {
					continue;
				}
				List<MateTagItem> flagItems = group.getItems();
				if (CollectionUtil.isEmpty(flagItems)) {
					return result;
				}
				for (MateTagItem mateFlagItem : flagItems) {
					result.add(mateFlagItem.clone());
				}
				return result;
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null project or project parameter object throws NullPointerException.
	 */
	public static List<MateTagItem> getProjectMateTags(Project project) {
		IProjectParam projectParam = project.getProjectParam();
		String mateDB = projectParam.getStringParam("materialSourceKey");
		return getDefMateTagItems(mateDB);
	}
	
	/**
	 * Returns null when the cost item is null or its root isn't a Project, and an empty list when
	 * no tags are configured.
	 */
	public static List<MateTagItem> reCalcLCTypeQty(CostItem costItem){
		if (costItem == null) {
			return null;
		}
		IBaseItem root = costItem.getRoot();
		if(!(root instanceof Project)) {
			return null;
		}
		Project project = (Project) root;
		MaterialList materialList = project.getMaterialList();
		List<Material> materials =materialList.getChildrenByClass(Material.class);
		//获取配置的材料标签
		List<MateTagItem> mateTags = getProjectMateTags(project);
		if (CollectionUtil.isEmpty(mateTags)) {
			return mateTags;
		}
		// Totals are zeroed before summing, so results never start from values carried by the
		// configured items.
		for (MateTagItem mateFlag : mateTags) {
			mateFlag.setQty(0);
			mateFlag.setShTotal(0);
			mateFlag.setSqTotal(0);
		}
		if (CollectionUtil.isEmpty(materials)) {
			return mateTags;
		}
		long id = costItem.getId();
		//计算工程量/指导价合计/市场价合计
		for (Material material : materials) {
			// The quantity for this cost item is getAllQty plus getSptQty for its id; materials
			// whose sum is zero are skipped.
			double qty = material.getAllQty(id) + material.getSptQty(id);
			if (NumberUtil.doubleIsZero(qty)) {
				continue;
			}
			for (MateTagItem mateFlag : mateTags) {
				if (StringUtil.isStringEmptyOrNull(mateFlag.getName())) {
					continue;
				}
				// A material adds to every tag it carries. The quantity is converted to the tag's
				// unit, so qty 2 with ratio 1000 adds 2000. Tags with unit 元 skip the quantity and
				// keep only the money totals: shTotal from the aT market price, sqTotal from the
				// bT market price.
				if (material.containMateTag(mateFlag.getName())) {
					//单位参与计算
					if (!"元".equals(mateFlag.getUnit())) {
						double lcRatio = UnitSyncUtil.getSameTypeUnitRatio(mateFlag.getUnit(), material.getCalcUnit());
						mateFlag.setQty(mateFlag.getQty() + (qty * lcRatio));
					}
					//算市场价
					mateFlag.setShTotal(mateFlag.getShTotal() + (qty * material.getaTMarketPrice()));
					mateFlag.setSqTotal(mateFlag.getSqTotal() + (qty * material.getbTMarketPrice()));
				}
			}
		}
		
		// Rounding happens once, after all materials are summed, so per-material rounding errors
		// don't build up. Quantity uses Material.DISPLAY_DEC and the money totals use precision
		// -2.
		for (MateTagItem tag : mateTags) {
			tag.setQty(FuncMath.roundFloatTo(tag.getQty(), Material.DISPLAY_DEC));
			tag.setShTotal(FuncMath.roundFloatTo(tag.getShTotal(), -2));
			tag.setSqTotal(FuncMath.roundFloatTo(tag.getSqTotal(), -2));
		}
		return mateTags;
	}
	
	/**
	 * Tags come from the first material's project and are applied to every material in the list,
	 * in configured order. When no tags are configured, the existing tags are left unchanged.
	 */
	public static void setMateDefTags(List<Material> mateList) {
		
		if (CollectionUtil.isEmpty(mateList)) {
			return;
		}
		IBaseItem root = mateList.get(0).getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		List<MateTagItem> mateTags = getProjectMateTags((Project) root);
		if (CollectionUtil.isEmpty(mateTags)) {
			return;
		}
		for (Material mate : mateList) {
			mate.setMateTag(null);
			for (MateTagItem tag : mateTags) {
				if (tag.match(mate.getName(), mate.getType(), mate.getRCJType())) {
					mate.addMateTag(tag.getName());
				}
			}
		}
	}
	
	/**
	 * Single-material form; with no configured tags the material keeps its current tags.
	 */
	public static void setMateDefTags(Material mate) {
		
		if (mate == null) {
			return;
		}
		IBaseItem root = mate.getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		List<MateTagItem> mateTags = getProjectMateTags((Project) root);
		if (CollectionUtil.isEmpty(mateTags)) {
			return;
		}
		mate.setMateTag(null);
		for (MateTagItem tag : mateTags) {
			if (tag.match(mate.getName(), mate.getType(), mate.getRCJType())) {
				mate.addMateTag(tag.getName());
			}
		}
	}
}
