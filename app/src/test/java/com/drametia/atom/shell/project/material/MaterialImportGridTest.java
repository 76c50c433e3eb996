/*
 * Checks that taking the selected rows of an import-price grid carries only the checked materials
 * while the grid keeps every match. In both the Excel and CSV tests, one 水泥 row at price 10 is
 * matched to C01 and C02, and only C01 is checked. The grid is refreshed with the row and
 * getSelectAll is called. The returned row must carry just C01 and the price 10, while the
 * original row still lists both materials.
 */
package com.drametia.atom.shell.project.material;

import static org.junit.Assert.assertEquals;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.project.material.excel.entity.MaterialCsv;
import com.drametia.atom.shell.project.material.excel.entity.MaterialCsvExtend;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExcel;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExtend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 导入价格的匹配结果表：取勾选数据时，未勾选的行只带出勾选的材料，表格中的行仍保留全部匹配材料。
 */
public class MaterialImportGridTest {

	private Shell shell;

	@Before
	public void open() {
		shell = new Shell(Display.getDefault());
	}

	@After
	public void close() {
		shell.dispose();
	}

	/**
	 * The code also serves as the material code and the name.
	 */
	private static Material material(String code) {
		Material m = new Material();
		m.setCode(code);
		m.setMateCode(code);
		m.setName(code);
		return m;
	}

	@Test
	public void excelRowKeepsItsMaterialsWhenSomeAreChecked() {
		MaterialExcel excel = new MaterialExcel();
		excel.setName("水泥");
		excel.setPrice(10);
		List<MaterialExtend> mates = new ArrayList<>();
		for (String code : new String[] { "C01", "C02" }) {
			MaterialExtend ext = new MaterialExtend();
			ext.setMaterial(material(code));
			ext.setParent(excel);
			mates.add(ext);
		}
		excel.setMaterialList(mates);
		// Checking only C01 means one of the two matches should be carried out.
		mates.get(0).setChecked(true);
		MaterialExcelGridComposite grid = new MaterialExcelGridComposite(shell, SWT.NONE, "materialExcelGridScheme.xml");
		grid.refresh(Arrays.asList(excel));

		List<MaterialExcel> selected = grid.getSelectAll();
		// One material in the returned row, while the original row below still has two. This shows
		// the returned row does not share the grid row's material list.
		assertEquals(1, selected.get(0).getMaterialList().size());
		assertEquals(10, selected.get(0).getPrice(), 0);
		assertEquals(2, excel.getMaterialList().size());
	}

	@Test
	public void csvRowKeepsItsMaterialsWhenSomeAreChecked() {
		MaterialCsv csv = new MaterialCsv();
		csv.setName("水泥");
		csv.setPrice(10);
		List<MaterialCsvExtend> mates = new ArrayList<>();
		for (String code : new String[] { "C01", "C02" }) {
			MaterialCsvExtend ext = new MaterialCsvExtend();
			ext.setMaterial(material(code));
			ext.setParent(csv);
			mates.add(ext);
		}
		csv.setMaterialList(mates);
		mates.get(0).setChecked(true);
		// The CSV grid is built from its own scheme file, materialExcelZCGridScheme.xml.
		MaterialCSVGridComposite grid = new MaterialCSVGridComposite(shell, SWT.NONE, "materialExcelZCGridScheme.xml");
		grid.refresh(Arrays.asList(csv));

		List<MaterialCsv> selected = grid.getSelectAll();
		assertEquals(1, selected.get(0).getMaterialList().size());
		assertEquals(10, selected.get(0).getPrice(), 0);
		assertEquals(2, csv.getMaterialList().size());
	}
}
