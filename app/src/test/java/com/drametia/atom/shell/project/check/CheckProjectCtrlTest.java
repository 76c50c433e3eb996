/*
 * Exercises the self-check rules of CheckProjectCtrl on small hand-built data. The repeated
 * listing code and differing price checks need only plain setters on Listing and Material. The
 * zero quantity, price and content checks need CalcTestEnv.init and a project that has been
 * calculated.
 */
package com.drametia.atom.shell.project.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * 项目自检（CheckProjectComposite 的检查项）：重复的清单编码、同名同规格同单位而价格不同的材料、零价零量定额、含量为零的定额。
 */
public class CheckProjectCtrlTest {

	/**
	 * Builds a material set only by the four values that checkDiffPriceMate compares: name, spec,
	 * unit and market price.
	 */
	private static Material mate(String name, String spec, String unit, double price) {
		Material m = new Material();
		m.setName(name);
		m.setMspec(spec);
		m.setCalcUnit(unit);
		m.setMarketPrice(price);
		return m;
	}

	private static Listing listing(String code) {
		Listing l = new Listing();
		l.setCode(code);
		return l;
	}

	@Test
	public void findsRepeatedCodesAndDifferentPrices() {
		CheckProjectCtrl ctrl = new CheckProjectCtrl();
		// The first code appears three times. The expected result has one entry per extra copy, so
		// it holds two entries, and the code that appears once is absent.
		List<BaseItem> listings = Arrays.asList(listing("010101001001"), listing("010101001002"), listing("010101001001"),
				listing("010101001001"));
		assertEquals(Arrays.asList("010101001001", "010101001001"), ctrl.getRepeatCodes(listings));

		Material a = mate("水泥", "P.O42.5", "t", 400);
		Material b = mate("水泥", "P.O42.5", "t", 410);
		Material c = mate("砂", "中砂", "m3", 120);
		Material d = mate("砂", "中砂", "m3", 120);
		// c and d share name, spec, unit and price, so neither is reported. a and b differ only in
		// price (400 against 410). They are expected in the order they appear in the input, even
		// though c sits between them.
		assertEquals(Arrays.asList(a, b), ctrl.checkDiffPriceMate(Arrays.asList(a, c, b, d)));
	}

	@Test
	public void flagsZeroPriceQuantityAndContent() {
		CalcTestEnv.init();
		Project project = new Project();
		Quota quota = CalcTestEnv.listingWithQuota(project, "1", "0");
		CalcTestEnv.content(quota, "R001", "R", 80, "2");
		// calc runs before the checks because they read calculated values. The test expects
		// checkZeroContent to see the content added later with amount "0" without another calc.
		project.calc();
		CheckProjectCtrl ctrl = new CheckProjectCtrl();
		assertTrue(ctrl.checkZeroQty(quota));
		assertFalse(ctrl.checkZeroPrice(quota));
		assertFalse(ctrl.checkZeroContent(quota));
		CalcTestEnv.content(quota, "C001", "C", 10, "0");
		assertTrue(ctrl.checkZeroContent(quota));
		assertFalse(ctrl.checkZeroPrice(project));
	}
}
