/*
 * Writes a project to the exchange XML with dom4j. Root attributes come from the config, followed
 * by the project's feature table, then sub-projects, unit projects, parts, listings and optional
 * quotas in tree order. exportYJBA drives the walk, and each private helper adds one element
 * level. addAttr leaves out null values, and format writes every amount with two decimals. The
 * element names are public constants so BidUtil reads back the same names.
 */
package com.drametia.mole.bid.util.project;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.OptionList;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.bid.converter.YjbaSubProjectConvert;
import com.drametia.mole.persistent.yjba.GCTZtemplate_17;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;

/**
 * 工程的造价交换文件（业绩备案、招投标）导出。
 * <p>
 * 文件格式（{@link com.drametia.mole.bid.helper.BidUtil} 按同一格式导入）：
 * 根节点 GCZJWJ（属性 WJMC 导则名称、VER 版本、GCMC 工程名称、ZZJ 总造价、BZLB 编制类别、BZR 编制人、FHR 复核人、ZYLB 专业类别），
 * 其下 GCTZ（工程特征，TZXM 的 TZMC/TZNR）、DXGC（单项工程，MC）→ DWGC（单位工程，MC/ZYLB/ZJ 及其 GCTZ）
 * → FBGC（分部，MC）→ QDXM（清单，BM/MC/TZ/DW/GCL/ZHDJ/ZHHJ）→ DEXM（定额，BM/MC/DW/GCL/DJ/HJ）。
 */
public class BidProjectHelper {

	public static final String ROOT = "GCZJWJ";
	public static final String GCTZ_NODE = "GCTZ";
	public static final String TZXM_NODE = "TZXM";
	public static final String SUB_NODE = "DXGC";
	public static final String UNIT_NODE = "DWGC";
	public static final String SPEC_NODE = "FBGC";
	public static final String LISTING_NODE = "QDXM";
	public static final String QUOTA_NODE = "DEXM";

	/** 导则规则选项文件所在的目录（相对地区工作台） */
	private static final String RULE_FOLDER = "SystemData/";

	/**
	 * 导则版本的规则选项（如单位工程类别到专业类别的对应）
	 * 
	 * @return 文件不存在或无法读取时为 null
	 */
	public static OptionList getGuidRuleOptions(ConvertConfig config) {
		// A null config or version falls back to 2017 v1.1. The year is characters 5 and 6 of the
		// enum name, so that version reads "bidGuide17RuleOption.xml".
		XML_TYPE type = config == null || config.getXmlType() == null ? XML_TYPE.XML2017_v1_1 : config.getXmlType();
		String year = type.name().substring(5, 7);
		File file = new File(SystemPathInfo.getAreaWorkBenchPath() + RULE_FOLDER + "bidGuide" + year + "RuleOption.xml");
		if (!file.isFile()) {
			return null;
		}
		return GCTZtemplate_17.getGuideRuleOptions(file.getPath());
	}

	/**
	 * 导出工程的业绩备案文件。config 给出专业类别时只导出该专业类别的单位工程。
	 * 
	 * @param gctzMaps 各级工程特征（键为工程或单位工程的标识，0 为通用）；为 null 时用工程及单位工程自带的工程特征
	 * @throws IOException 写文件失败
	 */
	public void exportYJBA(Project project, String path, ConvertConfig config, Map<Long, GCTZ> gctzMaps) throws IOException {
		if (project == null || path == null) {
			// Missing input is reported as an IOException, so callers handle it the same way as a
			// write failure.
			throw new IOException("没有要导出的工程或文件。");
		}
		ConvertConfig cfg = config == null ? new ConvertConfig() : config;
		XML_TYPE type = cfg.getXmlType() == null ? XML_TYPE.XML2017_v1_1 : cfg.getXmlType();
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement(ROOT);
		addAttr(root, "WJMC", type.getTitle());
		addAttr(root, "VER", type.getVersion());
		// Config values win over project data: the configured name and total are used when they
		// are not null, otherwise the project's name and its formatted total.
		addAttr(root, "GCMC", cfg.getGcmc() == null ? project.getName() : cfg.getGcmc());
		addAttr(root, "ZZJ", cfg.getZzj() == null ? format(project.getTotal()) : cfg.getZzj());
		addAttr(root, "BZLB", cfg.getBzlb());
		addAttr(root, "BZR", cfg.getBzr());
		addAttr(root, "FHR", cfg.getFhr());
		addAttr(root, "ZYLB", cfg.getExptZylb());

		// With a map, the project's own id is tried before the general key 0. Without a map, the
		// project's own table is used.
		GCTZ prjGCTZ = gctzMaps == null ? project.getGctz() : firstNonNull(gctzMaps.get(project.getId()), gctzMaps.get(0L));
		addGCTZ(root, prjGCTZ);

		for (SubProject sub : project.getChildrenByClass(SubProject.class)) {
			Element subElement = null;
			for (UnitProject unit : sub.getChildrenByClass(UnitProject.class)) {
				String zylb = YjbaSubProjectConvert.getZYLB(unit, cfg);
				// A non-empty exptZylb keeps only units whose mapped category equals it; an empty
				// or null value exports every unit.
				if (cfg.getExptZylb() != null && !cfg.getExptZylb().isEmpty() && !cfg.getExptZylb().equals(zylb)) {
					continue;
				}
				// The sub-project element is created only when its first unit passes the filter,
				// so sub-projects with no exported units do not appear.
				if (subElement == null) {
					subElement = root.addElement(SUB_NODE);
					addAttr(subElement, "MC", sub.getName());
				}
				Element unitElement = subElement.addElement(UNIT_NODE);
				addAttr(unitElement, "MC", unit.getName());
				addAttr(unitElement, "ZYLB", zylb);
				addAttr(unitElement, "ZJ", format(unit.getTotal()));
				// With a map, a unit without an entry gets no GCTZ element. Unlike the project, a
				// unit has no fallback to key 0.
				addGCTZ(unitElement, gctzMaps == null ? unit.getGctz() : gctzMaps.get(unit.getId()));
				addSpecListings(unitElement, unit, cfg);
			}
		}

		File file = new File(path);
		File parent = file.getAbsoluteFile().getParentFile();
		// Missing parent folders are created first so opening the FileOutputStream does not fail
		// on a new folder.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		// try-with-resources closes the stream even when writing throws. The document is
		// pretty-printed and encoded as UTF-8.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			writer.flush();
		}
	}

	private static GCTZ firstNonNull(GCTZ g1, GCTZ g2) {
		return g1 != null ? g1 : g2;
	}

	private void addSpecListings(Element unitElement, UnitProject unit, ConvertConfig cfg) {
		for (SpecListing spec : unit.getChildrenByClass(SpecListing.class)) {
			Element specElement = unitElement.addElement(SPEC_NODE);
			addAttr(specElement, "MC", spec.getName());
			addListings(specElement, spec, cfg);
		}
	}

	private void addListings(Element parent, BaseItem item, ConvertConfig cfg) {
		List<BaseItem> children = item.getChildren();
		if (children == null) {
			return;
		}
		for (BaseItem child : children) {
			if (child instanceof Listing) {
				Listing listing = (Listing) child;
				Element listingElement = parent.addElement(LISTING_NODE);
				addAttr(listingElement, "BM", listing.getCode());
				addAttr(listingElement, "MC", listing.getName());
				addAttr(listingElement, "TZ", listing.getFeature());
				addAttr(listingElement, "DW", listing.getCalcUnit());
				addAttr(listingElement, "GCL", format(listing.getQty()));
				addAttr(listingElement, "ZHDJ", format(listing.getPrice()));
				addAttr(listingElement, "ZHHJ", format(listing.getTotal()));
				// Only quotas are written below a listing, and only when isExportQuota is set; a
				// listing's children are not searched for further listings.
				if (cfg.isExportQuota()) {
					addQuotas(listingElement, listing, cfg);
				}
			} else {
				// Non-listing children such as captions get no element of their own. Their
				// listings are flattened into the same part element.
				addListings(parent, child, cfg);
			}
		}
	}

	private void addQuotas(Element listingElement, Listing listing, ConvertConfig cfg) {
		List<BaseItem> children = listing.getChildren();
		if (children == null) {
			return;
		}
		for (BaseItem child : children) {
			if (!(child instanceof Quota)) {
				continue;
			}
			Quota quota = (Quota) child;
			Element quotaElement = listingElement.addElement(QUOTA_NODE);
			// The quota code is optional here, but BidUtil skips quotas without BM on import.
			if (cfg.isWithQuotaCode()) {
				addAttr(quotaElement, "BM", quota.getCode());
			}
			addAttr(quotaElement, "MC", quota.getName());
			addAttr(quotaElement, "DW", quota.getCalcUnit());
			addAttr(quotaElement, "GCL", format(quota.getQty()));
			addAttr(quotaElement, "DJ", format(quota.getPrice()));
			addAttr(quotaElement, "HJ", format(quota.getTotal()));
		}
	}

	private static void addGCTZ(Element parent, GCTZ gctz) {
		// A table with an empty item list still writes an empty GCTZ element; only a null table or
		// a null item list writes nothing.
		if (gctz == null || gctz.getTzxms() == null) {
			return;
		}
		Element gctzElement = parent.addElement(GCTZ_NODE);
		addAttr(gctzElement, "MC", gctz.getName());
		for (TZXM tzxm : gctz.getTzxms()) {
			Element tzxmElement = gctzElement.addElement(TZXM_NODE);
			addAttr(tzxmElement, "TZMC", tzxm.getTzmc());
			addAttr(tzxmElement, "TZNR", tzxm.getTznr());
		}
	}

	private static void addAttr(Element element, String name, String value) {
		if (value != null) {
			element.addAttribute(name, value);
		}
	}

	private static String format(double value) {
		// BigDecimal.valueOf uses the double's shortest decimal text, so 12.345 rounds half-up to
		// "12.35" and 0 becomes "0.00". toPlainString keeps large totals out of exponent notation.
		return java.math.BigDecimal.valueOf(value).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
	}
}
