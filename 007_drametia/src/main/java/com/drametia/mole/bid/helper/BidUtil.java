/*
 * Reads an exchange file with dom4j and rebuilds its structure inside a project. The file's
 * feature items fill matching survey entries first. Sub-projects, unit projects and parts are then
 * created through one DocumentDirector, followed by listings and, if the option is set, quotas.
 * Attribute helpers turn missing or blank values into defaults.
 */
package com.drametia.mole.bid.helper;

import java.io.File;
import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;

/**
 * 造价交换文件的导入（格式见 {@link BidProjectHelper}）
 */
public class BidUtil {

	private BidUtil() {
	}

	/**
	 * 交换文件不是按2017导则导出、而工程用17版费用定额时为 true（导入后可能需要调整）
	 * 
	 * @param wjmc 交换文件中的导则名称
	 * @param version 交换文件中的版本号
	 * @param costQuotaName 工程的费用定额
	 */
	public static boolean con17XMLAndCostQuota(String wjmc, String version, String costQuotaName) {
		// Only projects on a 2017 cost quota can need adjustment, so any other quota returns false
		// at once.
		if (!CostQuotaUtil.is17CostQuota(costQuotaName)) {
			return false;
		}
		XML_TYPE type = XML_TYPE.getXMLType(wjmc, version);
		// True when the file's type is ordered before XML2017 in the enum, or when the file's
		// guide name differs from XML2017's title.
		return type.ordinal() < XML_TYPE.XML2017.ordinal() || !XML_TYPE.XML2017.getTitle().equals(wjmc);
	}

	/**
	 * 把交换文件中的单项工程、单位工程、分部、清单（按选项还有定额）导入工程，文件中的工程特征填入同名的工程概况项
	 * 
	 * @return 文件无法读取或没有单项工程时为 false
	 */
	public static boolean importXMLFile(Project project, String filePath, ConvertConfig config) {
		if (project == null || filePath == null || !new File(filePath).isFile()) {
			return false;
		}
		// A null config is replaced by defaults so the option checks in importSpecListing need no
		// null tests.
		ConvertConfig cfg = config == null ? new ConvertConfig() : config;
		Document doc;
		try {
			SAXReader reader = new SAXReader();
			// Every external entity or DTD resolves to empty input, so the reader does not load
			// referenced files while parsing.
			reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			doc = reader.read(new File(filePath));
		} catch (DocumentException e) {
			e.printStackTrace();
			return false;
		}
		Element root = doc.getRootElement();
		List<Element> subElements = root.elements(BidProjectHelper.SUB_NODE);
		// A file without any DXGC element is rejected before the project is touched, so the survey
		// is not changed either.
		if (subElements.isEmpty()) {
			return false;
		}
		importSurvey(project, root.element(BidProjectHelper.GCTZ_NODE));
		DocumentDirector director = new DocumentDirector();
		for (Element subElement : subElements) {
			// Blank names fall back to defaults such as "新建单项工程". When the director returns null
			// for a sub-project or unit, that whole subtree of the file is skipped.
			SubProject sub = director.addSubProject(project, nameOf(subElement, "新建单项工程"), -1);
			if (sub == null) {
				continue;
			}
			for (Element unitElement : subElement.elements(BidProjectHelper.UNIT_NODE)) {
				UnitProject unit = director.addUnitProjectWithNoSpec(sub, nameOf(unitElement, "新建单位工程"),
						unitElement.attributeValue("ZYLB"), null, null, -1);
				if (unit == null) {
					continue;
				}
				for (Element specElement : unitElement.elements(BidProjectHelper.SPEC_NODE)) {
					importSpecListing(director, unit, specElement, cfg);
				}
			}
		}
		return true;
	}

	private static String nameOf(Element element, String defName) {
		String name = element.attributeValue("MC");
		return name == null || name.trim().isEmpty() ? defName : name.trim();
	}

	private static void importSurvey(Project project, Element gctzElement) {
		if (gctzElement == null || project.getSurvey() == null) {
			return;
		}
		for (Element tzxm : gctzElement.elements(BidProjectHelper.TZXM_NODE)) {
			String name = tzxm.attributeValue("TZMC");
			String value = tzxm.attributeValue("TZNR");
			if (name == null || value == null || value.isEmpty()) {
				continue;
			}
			// Only survey items that already exist are set. File items with no matching name, or
			// with an empty value, are ignored.
			if (project.getSurvey().getItemByName(name) != null) {
				SurveyUtil.setSurveyValue(project.getSurvey(), name, value);
			}
		}
	}

	private static void importSpecListing(DocumentDirector director, UnitProject unit, Element specElement, ConvertConfig cfg) {
		SpecListing spec = director.addSpecListing(unit, nameOf(specElement, "新建分部工程"), -1);
		if (spec == null) {
			return;
		}
		// Listings go into the part's "FX" child. If that child is missing or is not a GrpListing,
		// the part stays empty.
		Object fx = spec.getObjectByName("FX");
		if (!(fx instanceof GrpListing)) {
			return;
		}
		GrpListing grp = (GrpListing) fx;
		for (Element listingElement : specElement.elements(BidProjectHelper.LISTING_NODE)) {
			Listing listing = new Listing();
			String code = value(listingElement, "BM");
			listing.setCode(code);
			listing.setName(value(listingElement, "MC"));
			listing.setCalcUnit(value(listingElement, "DW"));
			listing.setQtyExpr(value(listingElement, "GCL"));
			grp.add(listing);
			ListingUtil.setListingCode(listing, code, cfg.isAutoSetSubCode());
			if (!cfg.isApplyQuota()) {
				continue;
			}
			for (Element quotaElement : listingElement.elements(BidProjectHelper.QUOTA_NODE)) {
				String quotaCode = value(quotaElement, "BM");
				// Quotas without a code are skipped. BidProjectHelper writes BM only when
				// isWithQuotaCode is set, so a file exported without quota codes imports no
				// quotas.
				if (quotaCode.isEmpty()) {
					continue;
				}
				Quota quota = new Quota();
				quota.setCode(quotaCode);
				quota.setQtyExpr(value(quotaElement, "GCL"));
				listing.add(quota);
			}
		}
	}

	private static String value(Element element, String name) {
		String value = element.attributeValue(name);
		// Missing attributes become "" and values are trimmed, so callers can test isEmpty without
		// a null check.
		return value == null ? "" : value.trim();
	}
}
