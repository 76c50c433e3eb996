/*
 * Checks MaterialFilter.select on a calculated project. It covers filtering by one RCJ type or a
 * set of types, and hiding materials with no quantity in the project whose id is set on the
 * filter. It also covers the zero-price mode.
 */
package com.drametia.atom.shell.project.material;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * 人材机表的过滤：按人材机类别（单个或一组类别）过滤，并隐去在当前范围内没有数量的材料；零价材料过滤。
 */
public class MaterialFilterTest {

	@Test
	public void filtersByTypeAndHidesMaterialsWithoutQuantity() {
		CalcTestEnv.init();
		Project project = new Project();
		Quota quota = CalcTestEnv.listingWithQuota(project, "1", "10");
		Material labour = CalcTestEnv.content(quota, "R001", "R", 80, "2");
		Material cement = CalcTestEnv.content(quota, "C001", "C", 0, "3");
		Material unused = new Material();
		unused.setCode("C002");
		unused.setRCJType("C");
		// This material is added to the material list but is used by no quota, so it has no
		// quantity after calc.
		project.getMaterialList().addMate(unused);
		project.calc();

		// The lower-case "c" still selects the material added with type "C" in this test.
		MaterialFilter filter = new MaterialFilter(MaterialFilterType.RCJ_FILTER, "c");
		filter.setId(project.getId());
		assertTrue(filter.select(null, null, cement));
		assertFalse(filter.select(null, null, labour));
		assertFalse("no quantity in the project", filter.select(null, null, unused));

		filter.setFilterType(MaterialFilterType.RCJ_FILTER, new HashSet<>(Arrays.asList("R", "C")));
		assertTrue(filter.select(null, null, labour));
		// Turning the quantity check off lets the unused material through the type filter.
		filter.setFilterQty(false);
		assertTrue(filter.select(null, null, unused));

		// The zero-price mode ignores the type set. cement, added with price 0, passes, and
		// labour, added with price 80, does not.
		filter.setFilterType(MaterialFilterType.ZERO_PRICE, null);
		assertTrue(filter.select(null, null, cement));
		assertFalse(filter.select(null, null, labour));
	}
}
