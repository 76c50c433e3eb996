/*
 * Builds a bordered, checkable tree grid that lists the current project's materials with a nonzero
 * quantity. The constructor lays out the viewer and reads the column scheme from an XML file. A
 * ColumnGenerator creates the columns, with a MaterialDataViewer registered for Material rows, and
 * the dispCode column is made read-only. The filtered list then goes to the viewer through a
 * SpecifyMaterialContentProvider and is also kept for getMaterialList.
 */
package com.drametia.atom.material;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.util.grid.SpecifyMaterialContentProvider;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewer;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class SpecifyGroupComposite extends Composite {

	private GridTreeViewer gridTreeViewer;
	private Grid grid;
	/**
	 * Column definitions read from materialGroupScheme.xml and exposed through getColumnList.
	 */
	private List<ColumnProperty> columnList;
	private ColumnGenerator generator;
	private MaterialDataViewer materialDataViewer;
	private List<Material> materialList;

	public List<ColumnProperty> getColumnList() {
		return columnList;
	}

	public List<Material> getMaterialList() {
		return materialList;
	}

	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}

	public void setGridTreeViewer(GridTreeViewer gridTreeViewer) {
		this.gridTreeViewer = gridTreeViewer;
	}

	public Grid getGrid() {
		return grid;
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}

	/**
	 * Zero margins and spacing let the single grid fill the composite, which asks its parent for
	 * FILL_BOTH and so expects the parent to use a GridLayout.
	 */
	public SpecifyGroupComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout grly = new GridLayout(1, true);
		grly.marginHeight = 0;
		grly.marginWidth = 0;
		grly.verticalSpacing = 0;
		this.setLayout(grly);
		this.setLayoutData(new GridData(GridData.FILL_BOTH));
		gridTreeViewer = new GridTreeViewer(this, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL
				| SWT.H_SCROLL);
		grid = gridTreeViewer.getGrid();
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		// 读取配置文件中的名称
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme("materialGroupScheme.xml");
		columnList = gridProperty.getColumns();

		// 把列名称传进去
		generator = new ColumnGenerator(gridTreeViewer, gridProperty);

		// 数据显示控件注册
		materialDataViewer = new MaterialDataViewer();
		// The data viewer is registered before generateColumns runs, and the dispCode editing
		// support is attached only after the columns have been generated.
		generator.registDataViewer(Material.class, materialDataViewer);

		generator.generateColumns();

		// 编辑定制
		generator.setEditingSupport("dispCode", new DefaultEditingSupport(gridTreeViewer, "",
				generator.getDataViewers()) {
			// Refusing every edit keeps the dispCode cell read-only on all rows.
			public boolean canEdit(Object element) {
				return false;
			}
		});

		// specify类
		gridTreeViewer.setContentProvider(new SpecifyMaterialContentProvider());

		// 工料个数汇总表
		materialList = getProjectMaterialList();
		// The input is the filtered list built by getProjectMaterialList, or null when the project
		// has no materials.
		gridTreeViewer.setInput(materialList);

		grid.setRowHeaderVisible(true);

		grid.setHeaderVisible(true);
		grid.setLinesVisible(true);
	}

	/**
	 * Reads the current project's material list and keeps only the Material children whose
	 * quantities count for this project id; returns null rather than an empty list when the
	 * material list is missing or its subSize is zero.
	 */
	private List<Material> getProjectMaterialList() {
		// Tolerance for treating a quantity as zero, compared against absolute values: allQty
		// 0.00005 with sptQty 0 is left out, while allQty 0 with sptQty -2 is kept.
		final double MIN_QTY = 0.0001;
		Project project = CostAuditExecuteAction.getCurrentProject();
		long id = project.getId();
		MaterialList list = project.getMaterialList();
		if (list == null || list.subSize() == 0) {
			return null;
		} else {
			List<Material> result = new ArrayList<Material>();
			for (BaseItem item : list.getChildren()) {
				if (item instanceof Material) {
					Material m = (Material) item;
					// 只要工料的工程量或预留量不为0，都显示到分组界面中。
					if (Math.abs(m.getAllQty(id)) > MIN_QTY
							|| Math.abs(m.getSptQty(id)) > MIN_QTY) {
						result.add(m);
					}
				}
			}
			return result;
		}
	}

}
