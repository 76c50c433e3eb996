/*
 * Reads and changes the feature tables (GCTZ) and template names of a record project's cost items:
 * the project, sub-projects, unit projects, parts and captions. Level lookups map an item to a
 * level name, filter GCTZtemplate_17's system templates by that level, and match template names.
 * Tree walks gather the items in preorder, so bulk operations such as building, collecting and
 * filling features from surveys reach every level. A sub-project has no table of its own: its
 * features are read from the project's table through YJBABuilder, and setGCTZ ignores it.
 */
package com.drametia.mole.bid.helper;

import java.util.ArrayList;
import java.util.List;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.GCTZSecondProjectType;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.mole.persistent.yjba.GCTZtemplate_17;
import com.drametia.mole.persistent.yjba.YJBABuilder;

/**
 * 业绩备案（17版 v2.0）的工程特征：各级台账（工程、单项、单位、分部）的指标模板名称与工程特征。
 * 系统模板来自 {@link GCTZtemplate_17}，工程特征的生成见 {@link YJBABuilder}。
 */
public class YJBAHelper {

	public static final String LEV_PROJECT = "工程";

	public static final String LEV_SUBPROJECT = "单项工程";

	public static final String LEV_UNITPROJECT = "单位工程";

	public static final String LEV_FB = "分部";

	/** 模板全名中各级的分隔符 */
	private static final String NAME_SPLIT = ".";

	private YJBAHelper() {
	}

	private static GCTZManager getSysManager() {
		return GCTZtemplate_17.getInstance().getGctzMgr();
	}

	/**
	 * 特征项的编辑方式：widgetType 的第一项，如 "SINGLE_OPTION,TEXT" 为 SINGLE_OPTION
	 * 
	 * @return 不认识时为 null
	 */
	public static TZXMtype getEditType(String widgetType) {
		if (widgetType == null || widgetType.trim().isEmpty()) {
			return null;
		}
		// Only the text before the first comma counts, and it is trimmed and matched ignoring
		// case, so " Single_Option ,TEXT" also gives SINGLE_OPTION.
		String first = widgetType.split(",")[0].trim();
		for (TZXMtype type : TZXMtype.values()) {
			if (type.name().equalsIgnoreCase(first)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * 台账所在的级别：工程、单项工程、单位工程、分部
	 * 
	 * @return 其他台账为 null
	 */
	public static String getLevName(CostItem item) {
		if (item instanceof Project) {
			return LEV_PROJECT;
		}
		if (item instanceof SubProject) {
			return LEV_SUBPROJECT;
		}
		if (item instanceof UnitProject) {
			return LEV_UNITPROJECT;
		}
		// Captions count as parts, so both get LEV_FB.
		if (item instanceof SpecListing || item instanceof Caption) {
			return LEV_FB;
		}
		return null;
	}

	/**
	 * 系统中某一级的工程特征模板（feeProjectType 以“,”分隔，含该级即可）
	 */
	public static List<GCTZ> getSysGCTZs(String levName) {
		List<GCTZ> result = new ArrayList<GCTZ>();
		GCTZManager mgr = getSysManager();
		// Returns an empty list rather than null when no manager, template list or level is
		// available, so callers can always iterate over the result.
		if (mgr == null || mgr.getGctzs() == null || levName == null) {
			return result;
		}
		for (GCTZ gctz : mgr.getGctzs()) {
			String type = gctz.getFeeProjectType();
			if (type == null) {
				continue;
			}
			// The type list is split on commas and each piece trimmed, so "单位工程, 分部" places a
			// template in both levels. The first match ends the inner loop, so a template is added
			// only once.
			for (String t : type.split(",")) {
				if (levName.equals(t.trim())) {
					result.add(gctz);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 台账所在级别可选的模板名称
	 */
	public static List<String> getTZTemps(CostItem item) {
		List<String> names = new ArrayList<String>();
		for (GCTZ gctz : getSysGCTZs(getLevName(item))) {
			String name = gctz.getName();
			// Blank names are dropped, and repeated names are kept once, in system order.
			if (name != null && !name.trim().isEmpty() && !names.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * 按名称查找某一级的系统模板：名称相同的优先，其次是以“,”分隔的名称之一相同的，
	 * 再次是名称（之一）与 name 互相包含的
	 * 
	 * @return 没有时为 null
	 */
	public static GCTZ findSysGCTZ(String levName, String name) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		String target = name.trim();
		List<GCTZ> sysGCTZs = getSysGCTZs(levName);
		// The first pass compares the whole stored name, so a stored "建筑.住宅" matches only that
		// exact full name.
		for (GCTZ gctz : sysGCTZs) {
			if (target.equals(gctz.getName())) {
				return gctz;
			}
		}
		// The second pass compares each comma-separated piece with its level prefix removed, so a
		// stored "建筑.住宅,公建" matches "住宅" or "公建".
		for (GCTZ gctz : sysGCTZs) {
			for (String sysName : splitNames(gctz.getName())) {
				if (target.equals(sysName)) {
					return gctz;
				}
			}
		}
		// The last pass accepts containment in either direction, so "高层住宅" matches a piece "住宅".
		// The first template in system order wins.
		for (GCTZ gctz : sysGCTZs) {
			for (String sysName : splitNames(gctz.getName())) {
				if (sysName.contains(target) || target.contains(sysName)) {
					return gctz;
				}
			}
		}
		return null;
	}

	/**
	 * 按名称查找台账所在级别的系统模板
	 */
	public static GCTZ findSysGCTZ(CostItem item, String name) {
		return findSysGCTZ(getLevName(item), name);
	}

	private static List<String> splitNames(String names) {
		List<String> result = new ArrayList<String>();
		if (names == null) {
			return result;
		}
		for (String s : names.split(",")) {
			// Each piece is cut to its last level, and empty results, such as the one from "A.",
			// are dropped.
			String last = transTempName(s.trim());
			if (last != null && !last.isEmpty()) {
				result.add(last);
			}
		}
		return result;
	}

	/**
	 * 台账的指标模板名称
	 * 
	 * @return 没有时为 null
	 */
	public static String getTempName(CostItem item) {
		if (item instanceof Project) {
			return ((Project) item).getZbTempName();
		}
		if (item instanceof SubProject) {
			return ((SubProject) item).getZbTempName();
		}
		if (item instanceof UnitProject) {
			return ((UnitProject) item).getZbTempName();
		}
		if (item instanceof SpecListing) {
			return ((SpecListing) item).getZbTempName();
		}
		if (item instanceof Caption) {
			return ((Caption) item).getZbTempName();
		}
		return null;
	}

	/**
	 * 设置台账的指标模板名称
	 */
	public static void setTempName2CostItem(CostItem item, String tempName) {
		if (item instanceof Project) {
			((Project) item).setZbTempName(tempName);
		} else if (item instanceof SubProject) {
			((SubProject) item).setZbTempName(tempName);
		} else if (item instanceof UnitProject) {
			((UnitProject) item).setZbTempName(tempName);
		} else if (item instanceof SpecListing) {
			((SpecListing) item).setZbTempName(tempName);
		} else if (item instanceof Caption) {
			((Caption) item).setZbTempName(tempName);
		}
	}

	/**
	 * 模板全名（各级以“.”连接）的最后一级，如 "A.B" 为 "B"
	 */
	public static String transTempName(String fullName) {
		if (fullName == null) {
			return null;
		}
		int index = fullName.lastIndexOf(NAME_SPLIT);
		// With no separator the whole name is returned. "A.B.C" gives "C", and a trailing
		// separator gives "".
		return index < 0 ? fullName : fullName.substring(index + 1);
	}

	/**
	 * 台账模板名称对应的系统模板全名
	 * 
	 * @return 台账没有模板名称时为 null；系统中没有时为模板名称本身
	 */
	public static String getFullTemplateName(CostItem item) {
		String tempName = getTempName(item);
		if (tempName == null || tempName.trim().isEmpty()) {
			return null;
		}
		for (GCTZ gctz : getSysGCTZs(getLevName(item))) {
			String name = gctz.getName();
			// Compares the stored short name with the last level of each system name at the item's
			// level, and returns the first full name that fits.
			if (name != null && tempName.equals(transTempName(name))) {
				return name;
			}
		}
		return tempName;
	}

	/**
	 * 台账的工程特征；单项工程的工程特征取自工程特征中的单项工程部分
	 * 
	 * @return 没有时为 null
	 */
	public static GCTZ getGCTZ(CostItem item) {
		if (item instanceof Project) {
			return ((Project) item).getGctz();
		}
		if (item instanceof SubProject) {
			return YJBABuilder.getSubProjectGCTZ((SubProject) item);
		}
		if (item instanceof UnitProject) {
			return ((UnitProject) item).getGctz();
		}
		if (item instanceof SpecListing) {
			return ((SpecListing) item).getGctz();
		}
		if (item instanceof Caption) {
			return ((Caption) item).getGctz();
		}
		return null;
	}

	/**
	 * 设置台账的工程特征（单项工程的工程特征属于工程，不单独设置）
	 */
	public static void setGCTZ(CostItem item, GCTZ gctz) {
		if (item instanceof Project) {
			((Project) item).setGctz(gctz);
		} else if (item instanceof UnitProject) {
			((UnitProject) item).setGctz(gctz);
		} else if (item instanceof SpecListing) {
			((SpecListing) item).setGctz(gctz);
		} else if (item instanceof Caption) {
			((Caption) item).setGctz(gctz);
		}
	}

	/**
	 * 生成工程及其各级台账还没有的工程特征
	 */
	public static void buildProjectGCTZ(Project project) {
		if (project == null) {
			return;
		}
		// The project is built first and skipped inside the loop so it is not built twice.
		YJBABuilder.buildProjectGCTZ(project);
		for (CostItem item : collectItems(project)) {
			if (item != project) {
				YJBABuilder.buildCostItemGCTZ(item);
			}
		}
	}

	/**
	 * 工程及其各级台账（单项工程除外）已有的工程特征
	 */
	public static List<GCTZ> collectAllTZS(Project project) {
		List<GCTZ> result = new ArrayList<GCTZ>();
		if (project == null) {
			return result;
		}
		for (CostItem item : collectItems(project)) {
			// Sub-projects are skipped because their features belong to the project's table.
			// contains uses equals, so a table shared by several units appears only once.
			if (item instanceof SubProject) {
				continue;
			}
			GCTZ gctz = getGCTZ(item);
			if (gctz != null && !result.contains(gctz)) {
				result.add(gctz);
			}
		}
		return result;
	}

	/**
	 * 工程、单项工程、单位工程、专业清单及其章节，按树的先序
	 */
	private static List<CostItem> collectItems(CostItem root) {
		List<CostItem> result = new ArrayList<CostItem>();
		collectItems(root, result);
		return result;
	}

	private static void collectItems(BaseItem item, List<CostItem> result) {
		if (item instanceof Project || item instanceof SubProject || item instanceof UnitProject
				|| item instanceof SpecListing || item instanceof Caption) {
			result.add((CostItem) item);
		}
		// Listing subtrees are not entered, so items under a listing are never visited.
		if (item instanceof Listing) {
			return;
		}
		List<BaseItem> children = item.getChildren();
		if (children == null) {
			return;
		}
		// Iterates over a copy of the child list, so changes made to that list during the walk do
		// not affect this iteration.
		for (BaseItem child : new ArrayList<BaseItem>(children)) {
			collectItems(child, result);
		}
	}

	/**
	 * 台账上一级的公共工程特征：单项工程为工程特征中的单项工程部分，单位工程为工程特征中的通用单位工程部分
	 * 
	 * @return 没有时为 null
	 */
	public static GCTZ addTempTz(CostItem item) {
		if (item instanceof SubProject) {
			return YJBABuilder.getSubProjectGCTZ((SubProject) item);
		}
		if (!(item instanceof UnitProject)) {
			return null;
		}
		Project project = item.getOwnerByClass(Project.class);
		if (project == null || project.getGctz() == null) {
			return null;
		}
		// The new unit-level table takes its owner id and version from the project table. It takes
		// its name from the system "通用" unit template when one exists.
		GCTZ gctz = new GCTZ(LEV_UNITPROJECT);
		gctz.setTzsy(project.getId());
		gctz.setVersion(project.getGctz().getVersion());
		GCTZ sysUnit = getSysManager() == null ? null : getSysManager().getCloneGCTZbyType(LEV_UNITPROJECT, "通用");
		if (sysUnit != null) {
			gctz.setName(sysUnit.getName());
		}
		for (TZXM tzxm : project.getGctz().getTzxms()) {
			if (tzxm.getSecType() == GCTZSecondProjectType.COMMON_UNIT) {
				// The same TZXM objects are added, not copies, so edits made through this table
				// change the project's table.
				gctz.getTzxms().add(tzxm);
			}
		}
		// Null when the project table has no COMMON_UNIT items.
		return gctz.getTzxms().isEmpty() ? null : gctz;
	}

	/**
	 * 更换台账的指标模板：按新模板重新生成工程特征，同名特征项保留原来填写的内容
	 * 
	 * @param newValue 模板全名或名称
	 */
	public static void changeTZTemp(CostItem item, String newValue) {
		String tempName = transTempName(newValue);
		// The old table is read before anything changes because the rebuild below replaces it; its
		// filled-in values are copied back afterwards.
		GCTZ oldGCTZ = getGCTZ(item);
		setTempName2CostItem(item, tempName);
		// Projects and sub-projects only get the new name; their tables are left as they are.
		if (item instanceof SubProject || item instanceof Project) {
			return;
		}
		// The table is cleared before buildCostItemGCTZ runs, so the table read afterwards is the
		// one built for the new name.
		setGCTZ(item, null);
		YJBABuilder.buildCostItemGCTZ(item);
		GCTZ newGCTZ = getGCTZ(item);
		if (oldGCTZ == null || newGCTZ == null) {
			return;
		}
		for (TZXM tzxm : newGCTZ.getTzxms()) {
			TZXM old = oldGCTZ.getTZXMByName(tzxm.getTzmc());
			// Items are matched by name. An old item with empty content does not overwrite the new
			// default; otherwise both the content and its expression are copied.
			if (old != null && old.getTznr() != null && !old.getTznr().isEmpty()) {
				tzxm.setTznr(old.getTznr());
				tzxm.setExpr(old.getExpr());
			}
		}
	}

	/**
	 * 把台账的指标模板与工程特征（复制）应用到其他同级台账
	 */
	public static void applyGCTZ(CostItem src, CostItem[] targets) {
		if (src == null || targets == null) {
			return;
		}
		String tempName = getTempName(src);
		GCTZ srcGCTZ = getGCTZ(src);
		for (CostItem target : targets) {
			// The source itself and null entries are skipped. The template name is set before the
			// table, so a failed clone still leaves the new name on the target.
			if (target == null || target == src) {
				continue;
			}
			setTempName2CostItem(target, tempName);
			if (srcGCTZ == null) {
				setGCTZ(target, null);
				continue;
			}
			try {
				GCTZ copy = (GCTZ) srcGCTZ.clone();
				// The copy and each of its items are given the target's id as their owner index.
				copy.setTzsy(target.getId());
				for (TZXM tzxm : copy.getTzxms()) {
					tzxm.setTzsy(target.getId());
				}
				setGCTZ(target, copy);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 用台账工程概况中的同名项填写其工程特征（概况值为空的不填）
	 */
	public static void applySurveyToGCTZ(CostItem item) {
		GCTZ gctz = getGCTZ(item);
		Survey survey = getSurvey(item);
		if (gctz == null || survey == null) {
			return;
		}
		for (TZXM tzxm : gctz.getTzxms()) {
			String value = SurveyUtil.getSurveyItemValue(survey, tzxm.getTzmc());
			if (value != null && !value.trim().isEmpty()) {
				// Both content and expression take the survey value; a blank survey value leaves
				// the item as it was.
				tzxm.setTznr(value);
				tzxm.setExpr(value);
			}
		}
	}

	/**
	 * 用工程概况填写工程及其各级台账的工程特征
	 */
	public static void applySurveyToGCTZ(Project project) {
		if (project == null) {
			return;
		}
		// getSurvey returns null for captions, so captions are walked but left unchanged.
		for (CostItem item : collectItems(project)) {
			applySurveyToGCTZ(item);
		}
	}

	private static Survey getSurvey(CostItem item) {
		if (item instanceof Project) {
			return ((Project) item).getSurvey();
		}
		if (item instanceof SubProject) {
			return ((SubProject) item).getSurvey();
		}
		if (item instanceof UnitProject) {
			return ((UnitProject) item).getSurvey();
		}
		if (item instanceof SpecListing) {
			return ((SpecListing) item).getSurvey();
		}
		return null;
	}

	/**
	 * 台账下的所有清单
	 */
	public static List<Listing> getListingByCostItem(CostItem item) {
		List<Listing> result = new ArrayList<Listing>();
		if (item != null) {
			collectListings(item, result);
		}
		return result;
	}

	private static void collectListings(BaseItem item, List<Listing> result) {
		List<BaseItem> children = item.getChildren();
		if (children == null) {
			return;
		}
		for (BaseItem child : children) {
			// A listing is added without looking inside it, so listings nested under another
			// listing are not collected.
			if (child instanceof Listing) {
				result.add((Listing) child);
			} else {
				collectListings(child, result);
			}
		}
	}

	/**
	 * 章节的工程特征项归属到该章节（特征索引为章节的标识）
	 */
	public static void updateTZSY(Caption caption) {
		if (caption == null || caption.getGctz() == null) {
			return;
		}
		GCTZ gctz = caption.getGctz();
		gctz.setTzsy(caption.getId());
		for (TZXM tzxm : gctz.getTzxms()) {
			tzxm.setTzsy(caption.getId());
		}
	}
}
