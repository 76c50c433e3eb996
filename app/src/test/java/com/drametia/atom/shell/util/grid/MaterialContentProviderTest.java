/*
 * Checks that a MaterialList given as input yields its materials as the table rows.
 */
package com.drametia.atom.shell.util.grid;

import static org.junit.Assert.assertArrayEquals;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;

import org.junit.Test;

/**
 * 人材机表的内容提供器：输入为材料表时，行是表中的材料。
 */
public class MaterialContentProviderTest {

	@Test
	public void materialListYieldsItsMaterials() {
		MaterialList materialList = new Project().getMaterialList();
		Material labour = new Material();
		labour.setCode("R001");
		materialList.addMate(labour);
		Material cement = new Material();
		cement.setCode("C001");
		materialList.addMate(cement);

		// Labour R001 is added before cement C001, yet cement comes first, so rows do not follow
		// insertion order; here they follow ascending code order.
		assertArrayEquals(new Object[] { cement, labour }, new MaterialContentProvider().getElements(materialList));
	}
}
