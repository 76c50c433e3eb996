/*
 * Checks how a project picks the decimal precision for a property of a cost item from the
 * precision rules set on it. It also checks that calc rounds a listing's price and total with
 * those places. getPrecision is read through the project's ProjectParam after setPrecisionRules,
 * and each expected value is the negated number of decimal places.
 */
package com.drametia.atom.cost.business.project.extend;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.core.costlib.rule.Rule;
import com.drametia.atom.core.costlib.rule.RuleList;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 工程精度规则：属性 → 类名 → 小数位，类名没有规则时用 ELSE，值为空时用默认值，都没有时 2 位。
 */
public class ProjectParamPrecisionTest {

	@BeforeClass
	public static void env() {
		CalcTestEnv.init();
	}

	@Test
	public void classRuleThenElseThenDefaultValue() {
		Project project = new Project();
		Quota quota = CalcTestEnv.listingWithQuota(project, "3", "1");
		CalcTestEnv.content(quota, "R1", "R", 100, "1");
		Listing listing = (Listing) quota.getOwner();
		RuleList rules = new RuleList();
		Rule price = rules.addItem("Price", "单价");
		price.addBranch("Price", "ELSE").setValue("1");
		// The Quota branch applies only to quotas, while any other class falls through to the ELSE
		// branch with 1 place.
		price.addBranch("Price", "Quota").setValue("3");
		Rule total = rules.addItem("Total", "合价");
		Rule elseTotal = total.addBranch("Total", "ELSE");
		elseTotal.setDefValue("0");
		project.setPrecisionRules(rules);

		ProjectParam param = (ProjectParam) project.getProjectParam();
		// The quota matches its own Price branch with 3 places, giving -3, and the listing falls
		// to ELSE with 1 place, giving -1.
		assertEquals(-3, param.getPrecision(quota, "Price"));
		assertEquals(-1, param.getPrecision(listing, "Price"));
		// Total has only an ELSE branch with no value, so its default 0 applies, and Qty has no
		// rule at all, so it gets 2 places, giving -2.
		assertEquals(0, param.getPrecision(listing, "Total"));
		assertEquals(-2, param.getPrecision(listing, "Qty"));

		// 合价清单：100 ÷ 3 按 1 位小数为 33.3，合价 33.3 × 3 = 99.9，再按 0 位取整
		project.calc();
		assertEquals(33.3, listing.getPrice(), 1e-9);
		assertEquals(100, listing.getTotal(), 1e-9);
	}
}
