/*
 * Feeds two investment items to TZXMUIModel.transUIModel and checks that grouping follows each
 * name's leading prefix.
 */
package com.drametia.atom.shell.yjba.grid.provider;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.cost.business.project.extend.tz.TZXM;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * 投资项目树：按名称前缀（“A.”）把相邻项分组。
 */
public class TZXMUIModelTest {

	/**
	 * The timeout bounds the run, so a grouping loop that never ends fails instead of hanging.
	 */
	@Test(timeout = 10000)
	public void nameHoldingThePrefixInsideStartsItsOwnGroup() {
		List<TZXM> items = new ArrayList<TZXM>();
		// B.A.y contains A. inside it but starts with B., so it must form its own group B.
		for (String name : new String[] { "A.x", "B.A.y" }) {
			TZXM tzxm = new TZXM();
			tzxm.setTzmc(name);
			items.add(tzxm);
		}
		List<TZXMUIModel> models = TZXMUIModel.transUIModel(items);
		assertEquals(2, models.size());
		assertEquals("A", models.get(0).getTzmc());
		assertEquals(1, models.get(0).getItems().size());
		assertEquals("B", models.get(1).getTzmc());
	}
}
