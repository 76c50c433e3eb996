/*
 * Wires each of three material grid schemes to a MaterialSearchComposite in the same way and
 * checks that its filter box finds a material by code and by name. On each pass the loop builds a
 * GridTreeViewer from the scheme file and registers a MaterialDataViewer. It fills the viewer with
 * the project's material list, then attaches the search composite with its grid, viewer and column
 * list. Typing into the search text re-filters the grid, and the assertions count the remaining
 * rows.
 */
package com.drametia.atom.shell.project.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.drametia.atom.cost.business.CalcTestEnv;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.ps.speclisting.PSMaterialComposite;
import com.drametia.atom.shell.ps.speclisting.PSMaterialTJComposite;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewer;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 人材机表格的过滤框按列标题（材料编码、材料名称、材料规格）找列：三个人材机表格方案都有这些标题，输入编码或名称找得到材料。
 */
public class MaterialSchemeSearchTest {

	private Shell shell;

	@Before
	public void open() {
		CalcTestEnv.init();
		shell = new Shell(Display.getDefault());
	}

	@After
	public void close() {
		shell.dispose();
	}

	@Test
	public void codeAndNameFindTheMaterialInEachMaterialScheme() {
		// The two contents give the project two materials. Only 04010001 is named 水泥, so both
		// searches below should leave exactly that one row.
		Quota quota = CalcTestEnv.listingWithQuota(new Project(), "1", "1");
		CalcTestEnv.content(quota, "00010101", "R", 120, "8.5");
		CalcTestEnv.content(quota, "04010001", "C", 450, "0.1").setName("水泥");
		Object[][] schemes = { { MaterialComposite16.class, "materialGridScheme16.xml" },
				{ PSMaterialComposite.class, "psMaterialGridScheme16.xml" },
				{ PSMaterialTJComposite.class, "psMaterialSetJcGridScheme.xml" } };
		// Each pass makes a new viewer and search composite on the same shell. They are disposed
		// together with the shell after the test.
		for (Object[] scheme : schemes) {
			// 表格与过滤框的连接同 MaterialComposite.createControls
			GridTreeViewer viewer = new GridTreeViewer(shell, SWT.NONE);
			ColumnGenerator generator = new ColumnGenerator(viewer,
					new ColumnPropertyPersistent().readScheme((Class<?>) scheme[0], (String) scheme[1]));
			MaterialDataViewer dataViewer = new MaterialDataViewer() {
				@Override
				public Object getFieldValue(Object model, String field) {
					// 对比方式列取打开的工程的名称表，这里没有打开的工程
					return "compareType".equals(field) ? null : super.getFieldValue(model, field);
				}
			};
			generator.registDataViewer(Material.class, dataViewer);
			generator.generateColumns();
			viewer.setContentProvider(new CommonContentProvider());
			// The material list is reached through the quota's root project, because the Project
			// instance is not kept in a variable.
			viewer.setInput(((Project) quota.getRoot()).getMaterialList().getChildren());
			MaterialSearchComposite search = new MaterialSearchComposite(shell, SWT.NONE) {
				@Override
				public String[] getFilterColumnNames() {
					// Fixes the filter columns to these titles, so getGridColumn looks up the
					// scheme's columns by them.
					return new String[] { "全部列", MaterialComposite.RCJCODE, "材料名称", "材料规格" };
				}
			};
			search.setGrid(viewer.getGrid());
			search.setGridTreeViewer(viewer, dataViewer);
			// The column list comes from the generator, so the search sees exactly the columns
			// just built from this scheme.
			search.setColumnProperties(generator.getColumnList());

			// Fails, naming the scheme file, when the scheme has no column titled
			// MaterialComposite.RCJCODE.
			assertNotNull(scheme[1].toString(), search.getGridColumn(MaterialComposite.RCJCODE));
			Text condition = findText(search);
			// setText alone must trigger the filtering. "0401" occurs in code 04010001 but not in
			// 00010101.
			condition.setText("0401");
			assertEquals(scheme[1].toString(), 1, viewer.getGrid().getItemCount());
			assertEquals("水泥", ((Material) viewer.getGrid().getItem(0).getData()).getName());
			condition.setText("水泥");
			assertEquals(1, viewer.getGrid().getItemCount());
		}
	}

	/**
	 * Searches depth-first for the first Text under parent and returns null when there is none.
	 * The caller uses the result without a null check.
	 */
	private static Text findText(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text) {
				return (Text) child;
			}
			if (child instanceof Composite) {
				Text text = findText((Composite) child);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
