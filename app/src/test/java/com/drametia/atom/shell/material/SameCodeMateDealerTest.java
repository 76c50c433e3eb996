/*
 * Creates three materials that share code C01 and sub-code 000 in one quota. It then creates three
 * problem listings whose content uses the first material and whose confirmed materials are x, y
 * and x again. The dealer resolves them, and the test requires x and y to end with different
 * sub-codes.
 */
package com.drametia.atom.shell.material;

import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.junit.Test;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.service.inf.IMaterialService;

/**
 * 处理同编码材料：同一确认材料在另一同编码材料取得更大子号之后再次被选，仍保留自己的子号，两者子号不重复。
 */
public class SameCodeMateDealerTest {

	@Test
	public void confirmedMaterialChosenAgainKeepsItsOwnSubCode() {
		CalcTestEnv.init();
		// The proxy makes every boolean-returning service method answer false and every other
		// method answer null; it is unregistered in finally once the dealer has run.
		ServiceFactory.registerService(IMaterialService.class, (IMaterialService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IMaterialService.class }, (proxy, m, args) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null));
		Project project = new Project();
		Quota used = CalcTestEnv.listingWithQuota(project, "10", "1");
		Material old = CalcTestEnv.content(used, "C01", "C", 10, "1");
		Material x = CalcTestEnv.content(used, "C01", "C", 12, "1");
		Material y = CalcTestEnv.content(used, "C01", "C", 14, "1");
		for (Material m : new Material[] { old, x, y }) {
			m.setSubCode("000");
		}
		// x is confirmed twice with y in between, so y may already hold a larger sub-code by the
		// time x is chosen again.
		Material[] confirms = { x, y, x };
		ProblemListing[] problems = new ProblemListing[confirms.length];
		for (int i = 0; i < confirms.length; i++) {
			Quota quota = CalcTestEnv.listingWithQuota(project, "10", "1");
			Content content = new Content();
			quota.add(content);
			content.setMaterial(old);
			content.setQtyExpr("1");
			problems[i] = new ProblemListing((Listing) quota.getOwner());
			problems[i].addProblemQuota(quota).addProblemContent(content).setConfimMate(confirms[i]);
		}
		try {
			new SameCodeMateDealer(new HashMap<>()).dealSameCodeMate(project, problems);
		} finally {
			ServiceFactory.unRegisterService(IMaterialService.class);
		}
		assertNotEquals(x.getSubCode(), y.getSubCode());
	}
}
