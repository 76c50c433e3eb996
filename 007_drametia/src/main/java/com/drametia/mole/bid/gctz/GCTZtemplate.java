/*
 * Keeps one feature-template manager per guide version and uses it to create, copy and
 * resynchronise a project's feature tables. getTzManager loads a version's manager on first use;
 * the build and sync methods then clone templates from it by unit project type. A table maps an id
 * to a GCTZ. Key 0 holds the general part, and unit projects of the same professional category may
 * point at one shared GCTZ.
 */
package com.drametia.mole.bid.gctz;

import java.io.File;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.GCTZManager;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.business.project.extend.tz.TZXM2018;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.config.xml.ConfigAssistant;
import com.drametia.mole.bid.converter.YjbaSubProjectConvert;
import com.drametia.mole.persistent.yjba.GCTZtemplate_17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;

/**
 * 各导则版本的系统工程特征模板（备案特征）。
 * <p>
 * 每个导则版本的模板是系统数据目录中的一个文件（“备案特征”+版本，见 {@link #getFileName(XML_TYPE)}），
 * 首次取用时读入并缓存；2017导则 v2.0 与 {@link GCTZtemplate_17} 共用一份。文件不存在时为空的模板。
 */
public class GCTZtemplate {

	private static final GCTZtemplate INSTANCE = new GCTZtemplate();

	/**
	 * Filled lazily by getTzManager and never cleared, so a template file that was read, or found
	 * missing, stays in effect for the life of the singleton.
	 */
	private final Map<XML_TYPE, GCTZManager> managers = new EnumMap<XML_TYPE, GCTZManager>(XML_TYPE.class);

	private GCTZtemplate() {
	}

	public static GCTZtemplate getInstance() {
		return INSTANCE;
	}

	/**
	 * 导则版本的系统工程特征模板
	 */
	public synchronized GCTZManager getTzManager(XML_TYPE xmlType) {
		// A null version is treated as 2017 v1.1. The method is synchronized so two threads cannot
		// load and store the same version at once.
		XML_TYPE type = xmlType == null ? XML_TYPE.XML2017_v1_1 : xmlType;
		GCTZManager manager = managers.get(type);
		if (manager == null) {
			if (type == XML_TYPE.XML2017_v2_0) {
				manager = GCTZtemplate_17.getInstance().getGctzMgr();
			} else {
				manager = readFile(new File(SystemPathInfo.getSystemDataFilePath(), getFileName(type)));
			}
			// A missing or unreadable template is replaced by an empty manager, and that manager
			// is cached too, so callers always get a non-null manager.
			if (manager == null) {
				manager = new GCTZManager();
			}
			managers.put(type, manager);
		}
		return manager;
	}

	private GCTZManager getTzManager(ConvertConfig config) {
		return getTzManager(config == null ? null : config.getXmlType());
	}

	/**
	 * 工程的默认工程特征（2017导则 v1.1）：键 0 为通用部分，其余键为单位工程的标识；
	 * 同一专业类别的单位工程共用一份
	 */
	public Map<Long, GCTZ> buildDefGCTZ(Project project) {
		GCTZManager manager = getTzManager(XML_TYPE.XML2017_v1_1);
		Map<Long, GCTZ> gctzMaps = new HashMap<Long, GCTZ>();
		gctzMaps.put(0L, manager.getCloneGCTZbyType(""));
		Map<String, GCTZ> tzMap = new HashMap<String, GCTZ>();
		for (UnitProject unitProject : project.getChildrenByClass(UnitProject.class)) {
			// The category is mapped with a null config, so the 2017 v1.1 rule options apply
			// whatever version the project exports to.
			String zylb = YjbaSubProjectConvert.getZYLB(unitProject, null);
			// A unit whose category was already seen reuses that first GCTZ object, not a clone,
			// so editing one unit's table also edits the others in its category.
			if (tzMap.containsKey(zylb)) {
				gctzMaps.put(unitProject.getId(), tzMap.get(zylb));
				continue;
			}
			GCTZ gctz = manager.getCloneGCTZbyType(unitProject.getUnitProjectType());
			if (gctz != null) {
				gctzMaps.put(unitProject.getId(), gctz);
			}
			tzMap.put(zylb, gctz);
		}
		return gctzMaps;
	}

	/**
	 * 复制工程特征表，共用的工程特征复制后仍共用
	 */
	public Map<Long, GCTZ> clonePrjGCTZ(Map<Long, GCTZ> srcGctzMaps) {
		return GCTZtemplate_17.getInstance().clonePrjGCTZ(srcGctzMaps);
	}

	/**
	 * 单位工程的工程特征模板（按转换选项的导则版本）；同专业类别的其他单位工程已有工程特征时为 null
	 */
	public GCTZ getUnitGCTZ(Project project, UnitProject unit, Map<Long, GCTZ> exitGctzMaps, ConvertConfig config) {
		GCTZManager manager = getTzManager(config);
		List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
		// With one unit or none there is nothing to share with, so the unit always gets its own
		// clone.
		if (units.size() <= 1) {
			return manager.getCloneGCTZbyType(unit.getUnitProjectType());
		}
		String zylb = YjbaSubProjectConvert.getZYLB(unit, config);
		for (UnitProject curUnit : units) {
			if (curUnit == unit) {
				continue;
			}
			String curZylb = YjbaSubProjectConvert.getZYLB(curUnit, config);
			// Two null categories count as equal, so units without a category share with each
			// other.
			if (zylb == null ? curZylb != null : !zylb.equals(curZylb)) {
				continue;
			}
			// If another unit of the same category already has an entry, this unit is meant to
			// share that table, so null is returned and no clone is made.
			if (exitGctzMaps.get(curUnit.getId()) != null) {
				return null;
			}
		}
		return manager.getCloneGCTZbyType(unit.getUnitProjectType());
	}

	/**
	 * 没有工程特征或类型已改变的单位工程重新取工程特征模板
	 */
	public void syncUnitProjectGCTZ(Project project, List<UnitProject> items, Map<Long, GCTZ> projectGctzMaps, ConvertConfig config) {
		for (UnitProject unitProject : items) {
			GCTZ prjGCTZ = projectGctzMaps.get(unitProject.getId());
			String type = unitProject.getUnitProjectType();
			String curType = prjGCTZ == null ? null : prjGCTZ.getFeeProjectType();
			// The type check is a substring test. A template whose feeProjectType is "建筑,装饰" still
			// fits a unit of type "装饰". A missing type on either side counts as unchanged.
			boolean changed = prjGCTZ == null || (curType != null && type != null && !curType.contains(type));
			if (changed) {
				// The map being updated is itself passed to getUnitGCTZ. A unit refreshed earlier
				// in this loop therefore makes later units of the same category receive null.
				projectGctzMaps.put(unitProject.getId(), getUnitGCTZ(project, unitProject, projectGctzMaps, config));
			}
		}
	}

	/**
	 * 同一费用类型的单位工程改为共用（按单位工程顺序的第一份）
	 */
	public void reBuildUnitProjectGCTZ(Project project, List<UnitProject> units, Map<Long, GCTZ> projectGctzMaps) {
		GCTZtemplate_17.getInstance().reBuildUnitProjectGCTZ(project, units, projectGctzMaps);
	}

	/**
	 * 模板文件名，如 2017导则 v1.1 为 "备案特征17_v1_1.xml"，2016导则为 "备案特征16.xml"
	 */
	static String getFileName(XML_TYPE type) {
		// The year is characters 5 and 6 of the enum name, so XML2017_v1_1 gives "17". Version
		// "1.0" adds no suffix.
		String year = type.name().substring(5, 7);
		String version = type.getVersion();
		String suffix = "1.0".equals(version) ? "" : "_v" + version.replace('.', '_');
		return "备案特征" + year + suffix + ".xml";
	}

	private static GCTZManager readFile(File file) {
		if (!file.isFile()) {
			return null;
		}
		ConfigAssistant ca = new ConfigAssistant();
		// Registers the manager and option classes and their aliases so the element names in the
		// template XML resolve to GCTZManager, GCTZ, TZXM, TZXM2018 and OptionItem. The alias
		// "option" also names OptionItem.
		ca.addLoaderByClass(new Class[] { GCTZManager.class, OptionItem.class });
		ca.autoAlias(GCTZManager.class);
		ca.autoAlias(GCTZ.class);
		ca.autoAlias(TZXM.class);
		ca.autoAlias(TZXM2018.class);
		ca.autoAlias(OptionItem.class);
		ca.alias(OptionItem.class, "option");
		Object obj = ca.readConfig(file);
		// A file that parses to anything other than a GCTZManager is treated like a missing file.
		return obj instanceof GCTZManager ? (GCTZManager) obj : null;
	}

	/**
	 * 以系统模板为标准补充工程的工程特征：缺少的特征项按标准中的位置加入，已有的不变
	 */
	public static GCTZ synProjectGCTZ(GCTZ curGCTZ, GCTZ standarGCTZ) {
		// If either table is null, the current table is returned unchanged.
		if (curGCTZ == null || standarGCTZ == null) {
			return curGCTZ;
		}
		return GCTZtemplate_17.synProjectGCTZ(curGCTZ, standarGCTZ);
	}
}
