/*
 * Checks the import-match tree built from MaterialExcel rows, whose MaterialExtend children wrap
 * matched project materials. MaterialExcelDataViewer keeps the checked flag in step between a row
 * and its children. MaterialExcelProvider serves rows as roots and the extends as their children.
 * MaterialExcelFilter hides rows with nothing matched.
 */
package com.drametia.atom.shell.project.material.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExcel;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExtend;
import com.drametia.atom.shell.project.material.excel.provider.MaterialExcelFilter;
import com.drametia.atom.shell.project.material.excel.provider.MaterialExcelProvider;
import com.drametia.atom.shell.project.material.excel.viewer.MaterialExcelDataViewer;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer.RefreshType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * 导入价格表格的匹配结果表：表格行下挂匹配到的工程材料，勾选在表格行与材料行之间联动，未匹配的行不显示。
 */
public class MaterialImportCheckTest {

	/**
	 * Each extend gets the row as its parent, which the provider's getParent relies on. With no
	 * materials, the row gets an empty list.
	 */
	private static MaterialExcel row(String name, Material... mates) {
		MaterialExcel excel = new MaterialExcel();
		excel.setName(name);
		List<MaterialExtend> list = new ArrayList<>();
		for (Material m : mates) {
			MaterialExtend ext = new MaterialExtend();
			ext.setMaterial(m);
			ext.setParent(excel);
			list.add(ext);
		}
		excel.setMaterialList(list);
		return excel;
	}

	@Test
	public void checkingSyncsRowAndMatchedMaterials() {
		MaterialExcel excel = row("水泥", new Material(), new Material());
		MaterialExtend first = excel.getMaterialList().get(0);
		MaterialExtend second = excel.getMaterialList().get(1);
		MaterialExcelDataViewer viewer = new MaterialExcelDataViewer();

		// Checking the row is expected to check every child and to ask for a whole-table refresh.
		assertEquals(RefreshType.TABLE, viewer.setFieldValue(excel, "checked", Boolean.TRUE));
		assertTrue(first.isChecked() && second.isChecked());

		// The row follows its children. It becomes unchecked when any child is unchecked and
		// checked again once all children are checked.
		viewer.setFieldValue(second, "checked", Boolean.FALSE);
		assertFalse("unchecking one material unchecks the row", excel.getChecked());
		viewer.setFieldValue(second, "checked", Boolean.TRUE);
		assertTrue("all materials checked again: the row is checked", excel.getChecked());

		// Fields other than checked ask for no refresh.
		assertEquals(RefreshType.NONE, viewer.setFieldValue(excel, "name", "x"));
	}

	@Test
	public void treeShowsMatchedMaterialsAndHidesUnmatchedRows() {
		Material cement = new Material();
		MaterialExcel matched = row("水泥", cement);
		// Built without the helper, so its material list is never set.
		MaterialExcel unmatched = new MaterialExcel();
		List<MaterialExcel> input = Arrays.asList(matched, unmatched);

		MaterialExcelProvider provider = new MaterialExcelProvider();
		// getElements returns every row, matched or not. Hiding unmatched rows is left to the
		// filter.
		assertEquals(2, provider.getElements(input).length);
		Object[] children = provider.getChildren(matched);
		assertEquals(1, children.length);
		assertEquals(matched, provider.getParent(children[0]));
		assertFalse(provider.hasChildren(unmatched));

		MaterialExcelFilter filter = new MaterialExcelFilter();
		// The filter is called with a null viewer, so here its decision rests only on the element.
		assertTrue(filter.select(null, input, matched));
		assertFalse(filter.select(null, input, unmatched));
	}
}
