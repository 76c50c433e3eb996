/*
 * Tests how JJZBServiceImpl supplies template groups and grouping rules from LocalLibraryStore,
 * and how JJZBTemplate sums a unit project's quotas into those groups. The service is registered
 * with ServiceFactory around each test. The first test builds the tree by hand, prices two quotas,
 * saves a group list and one quota rule for template T1, and then runs calcJJZB. The second test
 * saves listing rules directly and queries them by template, library, code and calc group type.
 */
package com.drametia.atom.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.TempWorkbench;
import com.drametia.atom.cost.business.jjzb.JJZBTemplate;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.service.inf.IJJZBService;
import com.drametia.atom.service.inf.IJJZBService.CalcGrpType;
import com.drametia.atom.transfer.jjzb.model.JJZBCalcItemModel;
import com.drametia.atom.transfer.jjzb.model.JJZBGrpModel;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * 经济指标：模板的分组与归组规则从本地库读出，定额按规则归入分组，没有规则的归入最后的“其他”分组。
 */
public class JJZBServiceImplTest {

	@Rule
	public TempWorkbench tmp = new TempWorkbench();

	@Before
	public void useTempWorkbench() {
		ServiceFactory.registerService(IJJZBService.class, new JJZBServiceImpl());
	}

	@After
	public void restore() {
		ServiceFactory.unRegisterService(IJJZBService.class);
	}

	@Test
	public void quotasAreSummedIntoTheGroupsOfTheirRules() {
		CalcTestEnv.init();
		Project project = new Project();
		// The tree is built directly as project, unit, SpecListing, GrpListing and listing, so the
		// unit is the only cost item handed to the template.
		UnitProject unit = new UnitProject();
		project.add(unit);
		SpecListing spec = new SpecListing();
		unit.add(spec);
		GrpListing fx = new GrpListing();
		spec.add(fx);
		Listing listing = new Listing();
		fx.add(listing);
		listing.setQtyExpr("1");
		Quota earth = quota(listing, "1-1", 100);
		Quota other = quota(listing, "5-1", 30);
		project.calc();
		// Both quotas must have a positive total so that the group sums below show where each one
		// went.
		assertTrue(earth.getTotal() > 0 && other.getTotal() > 0);

		// T1 has two groups in order, G1 and then QT, and a single rule sends TJ12 quota 1-1 to
		// G1.
		LocalLibraryStore.save("jjzb-listing-grp", "T1", Arrays.asList(grp("G1", "土石方工程"), grp("QT", "其他")));
		LocalLibraryStore.save("jjzb-quota-calc", "T1", Collections.singletonList(rule("TJ12", "1-1", "", "G1")));

		// The template covers only the given unit and reads its groups and rules for T1.
		JJZBTemplate template = new JJZBTemplate(Collections.<CostItem>singletonList(unit));
		template.setTemplateInfo("T1", "住宅");
		template.calcJJZB(false, true);

		assertEquals("土石方工程", template.getGrpListingGrps().get(0).getName());
		assertEquals(earth.getTotal(), template.getGrpListingGrps().get(0).getTotal(), 1e-9);
		// Quota 5-1 matches no rule, so its total is expected in QT, the last group, at index 1.
		assertEquals(other.getTotal(), template.getGrpListingGrps().get(1).getTotal(), 1e-9);
	}

	@Test
	public void ruleNeedsSameLibraryCodeAndCalcGroup() {
		// The two rules share the library and listing code and differ only in tag, cs versus null.
		LocalLibraryStore.save("jjzb-listing-calc", "T1", Arrays.asList(rule("GB08", "010101001001", "cs", "C1"),
				rule("GB08", "010101001001", null, "G1")));
		JJZBServiceImpl service = new JJZBServiceImpl();

		// The null-tag rule answers GRPLISTING and the cs rule answers STEPCOST, so the calc group
		// type picks the rule.
		assertEquals("G1", service.getListingCalcItemMode("T1", "GB08", "010101001001", CalcGrpType.GRPLISTING).getGrpID());
		assertEquals("C1", service.getListingCalcItemMode("T1", "GB08", "010101001001", CalcGrpType.STEPCOST).getGrpID());
		// A different library or a different template gives null.
		assertNull(service.getListingCalcItemMode("T1", "GB13", "010101001001", CalcGrpType.GRPLISTING));
		assertNull(service.getListingCalcItemMode("T2", "GB08", "010101001001", CalcGrpType.GRPLISTING));
		// No step-cost groups are saved for T1, so the list is empty.
		assertTrue(service.getJJZBStepCostGrpModels("T1").isEmpty());
	}

	/**
	 * Adds a quota of quantity 1 under the listing, in library TJ12, with one R content at the
	 * given price.
	 */
	private static Quota quota(Listing listing, String code, double price) {
		Quota quota = new Quota();
		listing.add(quota);
		quota.setQtyExpr("1");
		quota.setCode(code);
		quota.setQuotaDef("TJ12");
		CalcTestEnv.content(quota, "R" + code, "R", price, "1");
		return quota;
	}

	private static JJZBGrpModel grp(String id, String name) {
		// SupportNonPublicField lets fastjson fill non-public fields directly from the JSON.
		return JSON.parseObject("{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}", JJZBGrpModel.class,
				Feature.SupportNonPublicField);
	}

	/**
	 * Sets CalcRule's fields directly, and the model adds quantity at a ratio of 1 into group
	 * grpId.
	 */
	private static JJZBServiceImpl.CalcRule rule(String def, String code, String tag, String grpId) {
		JJZBServiceImpl.CalcRule rule = new JJZBServiceImpl.CalcRule();
		rule.def = def;
		rule.code = code;
		rule.tag = tag;
		rule.model = new JJZBCalcItemModel();
		rule.model.setGrpID(grpId);
		rule.model.setAddQty(true);
		rule.model.setRatio(1);
		return rule;
	}
}
