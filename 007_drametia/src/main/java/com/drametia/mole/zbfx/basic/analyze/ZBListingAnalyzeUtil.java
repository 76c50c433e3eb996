/*
 * Sets each listing's indicator category from the rule file. autoMarkListing takes the rule trees
 * from SummaryManager's cache and finds the named template in any of them. It flattens the
 * template into its leaf rules and gives each listing the name of the first leaf whose cs flag,
 * unit and code prefix fit. Listings are changed in place; no result is returned.
 */
package com.drametia.mole.zbfx.basic.analyze;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.mole.zbfx.basic.model.SLSummary;
import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.util.SummaryManager;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;

/**
 * 清单指标自动识别：按指标规则给清单设置指标计算类别。
 */
public class ZBListingAnalyzeUtil {

	/** 指标规则文件 */
	public static final String RULE_FILE = "rule/ZBRULE.xml";

	private ZBListingAnalyzeUtil() {
	}

	/**
	 * 按指标模板的下级指标识别清单：清单编码以某下级指标的编码前缀开头时，清单的指标计算类别设为该指标名称。
	 * 措施项目的清单只用措施指标识别，分部分项的清单只用非措施指标识别；给出计量单位时，数量指标只识别该单位的清单。
	 * 
	 * @param zbTempName 指标模板名称
	 * @param unit 计量单位，可为 null
	 * @param isCS 是否措施项目的清单
	 * @param listings 清单
	 */
	public static void autoMarkListing(String zbTempName, String unit, boolean isCS, List<Listing> listings) {
		// Nothing is done without a template name or with no listings.
		if (zbTempName == null || listings == null || listings.isEmpty()) {
			return;
		}
		List<Summary> rules;
		try {
			rules = SummaryManager.getInstance().getSumList(RULE_FILE);
		} catch (DocumentException e) {
			// If the rule file cannot be parsed, the listings are left untouched and no error is
			// reported.
			return;
		}
		Summary template = null;
		for (Summary rule : rules) {
			// The first top-level rule containing the name wins. The break keeps that result,
			// because a later iteration would overwrite template with null.
			template = rule.getSumByName(zbTempName);
			if (template != null) {
				break;
			}
		}
		if (template == null) {
			return;
		}
		List<Summary> candidates = new ArrayList<Summary>();
		// Only leaves are candidates. A template with no sub-rules is its own single candidate.
		collectLeaves(template, candidates);
		for (Listing listing : listings) {
			for (Summary candidate : candidates) {
				// A candidate's cs flag must equal the listing's side exactly, so cs rules never
				// mark sub-item listings and the reverse.
				if (candidate.isCs() != isCS) {
					continue;
				}
				// The unit filter applies only to SLSummary candidates; other candidates accept
				// listings of any unit.
				if (unit != null && candidate instanceof SLSummary && !unit.equals(listing.getCalcUnit())) {
					continue;
				}
				if (candidate.matchCode(listing.getCode())) {
					listing.setZbjslb(candidate.getName());
					// The first matching leaf in tree order wins. Listings that match no leaf keep
					// their existing category.
					break;
				}
			}
		}
	}

	private static void collectLeaves(Summary summary, List<Summary> leaves) {
		if (summary.getItems().isEmpty()) {
			leaves.add(summary);
			return;
		}
		for (Summary item : summary.getItems()) {
			collectLeaves(item, leaves);
		}
	}
}
