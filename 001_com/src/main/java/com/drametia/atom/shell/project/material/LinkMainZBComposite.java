/*
 * Builds the body of a material-picking dialog: a row of check boxes above a read-only tree grid
 * that lists the active project's materials. The constructor creates the name/code/spec filter
 * first, then the check boxes, which seed that filter with NAME and SPEC, then the grid, which
 * attaches both filters before its columns are generated and is then filled from the active
 * project. Toggling a check box adds or removes one match criterion and refreshes the grid. A
 * double click calls the owning dialog's okPressed, which reads the chosen row back through
 * getSelectedElements.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MaterialUtil;
import com.drametia.atom.shell.project.material.LinkMainZBMaterialViewerFilter.FilterType;
import com.drametia.atom.shell.util.grid.MaterialContentProvider;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewerEx;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.ControlCompositeLabelProvider;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.project.projectmanager.ProjectHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class LinkMainZBComposite extends HComposite {
	private static final String LAYOUT_FILE = "projectMaterialGridScheme.xml";
	private GridTreeViewer materialGridTreeViewer;
	private Grid materialGrid; // 材料表控件
	private MaterialDataViewerEx materialDataViewer; // 定义数据浏览器
	private ColumnGenerator columnGenerator; // 定义列生成器
	private Material currentMaterial;
	/**
	 * Second filter on the grid; it is created with no project id and receives one in setCostItem
	 * each time the input changes.
	 */
	private ZBMaterialFilter zbMaterialFilter;

	/**
	 * Owning dialog, used only so a double click behaves like its Select button.
	 */
	private LinkMainZBDialog linkMainZBDialog;
	// 定义过滤条件
	private LinkMainZBMaterialViewerFilter linkMainZBMaterialViewerFilter;

	/**
	 * 构造方法
	 * 
	 * @param parent
	 * @param style
	 * @param material
	 * @param linkMainZBDialog
	 */
	public LinkMainZBComposite(Composite parent, int style, Material material, LinkMainZBDialog linkMainZBDialog) {
		super(parent, style);
		GridLayoutFactory.fillDefaults().extendedMargins(2, 2, 2, 0).applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		this.currentMaterial = material;
		this.linkMainZBDialog=linkMainZBDialog;
		// Must exist before createControls, because createFilterComposite adds the default
		// criteria to it and createTable registers it with the viewer.
		linkMainZBMaterialViewerFilter = new LinkMainZBMaterialViewerFilter(currentMaterial);
		createControls(this);
		addListener();
	}

	/**
	 * 创建控件
	 * 
	 * @param parent
	 */
	private void createControls(Composite parent) {
		createFilterComposite(parent);
		createTable(parent);
		// Runs last because setCostItem needs the viewer, the data viewer and the ZB filter that
		// createTable builds.
		refreshTable();
	}

	private void createTable(Composite parent) {
		// 创建材料表
		materialGridTreeViewer = new GridTreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL) {
			/**
			 * 重写本方法，避免进行单元格编辑
			 */
			@Override
			protected void hookEditingSupport(Control control) {
			}
		};
		materialGrid = materialGridTreeViewer.getGrid();
		
		materialDataViewer = new MaterialDataViewerEx();
		zbMaterialFilter=new ZBMaterialFilter(MaterialFilterType.ZB_FILTER,null);
		zbMaterialFilter.setFilterQty(false);
		// A row is shown only when both registered filters accept it, so a material must pass the
		// ZB filter and also match the reference material.
		materialGridTreeViewer.addFilter(zbMaterialFilter);
		materialGridTreeViewer.addFilter(linkMainZBMaterialViewerFilter);
		// 生成动态的属性表头
		generateGridTreeViewer();
		// 设置树表中内容器提供
		materialGridTreeViewer.setContentProvider(new MaterialContentProvider());
		// 设置表的属性
		materialGrid.setLayoutData(new GridData(GridData.FILL_BOTH));
		materialGrid.setHeaderVisible(true);
		materialGrid.setLinesVisible(true);
		materialGrid.setRowHeaderVisible(true);
		// Selection works on whole rows, and SWT.SINGLE on the viewer keeps it to one row.
		materialGrid.setCellSelectionEnabled(false);
		materialGrid.setItemHeight(ThemeManager.getGridUIProvider().getGridItemHeight());

	}

	private void generateGridTreeViewer() {
		// 读取列的配置信息
		ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();
		// Column order, titles and styles come from this scheme file, and the same scheme is
		// searched again below for each column's style name.
		GridProperty gridProperty = columnPropertyPersistent.readScheme(LAYOUT_FILE);
		// 创建列生成器，注册数据浏览器，完成表格列的生成
		columnGenerator = new ColumnGenerator(materialGridTreeViewer, gridProperty);
		// 表的数据浏览器
		columnGenerator.registDataViewer(Material.class, materialDataViewer);
		// Outside ERP mode the fields returned by MaterialUtil are excluded before the columns are
		// generated.
		if (!GlobalParams.isErpEnable()) {
			// 材料非显示列
			columnGenerator.setUnUseFields(MaterialUtil.getMateUnuseProp());
		}
		columnGenerator.generateColumns();
		// 为列设置标签修改器，实现显示的定制
		Map<String, GridViewerColumn> mapColumnViewers = columnGenerator.getColumnViewers();
		// With no generated columns there is nothing to attach label providers to.
		if (mapColumnViewers.isEmpty()) {
			return;
		}
		for (Map.Entry<String, GridViewerColumn> columnViewer : mapColumnViewers.entrySet()) {
			String fieldName = columnViewer.getKey();
			// A null style leaves the label provider's default style in place.
			String columnStyle = getColumnStyle(gridProperty.getColumns(), fieldName);
			ControlCompositeLabelProvider labelProvider = new ControlCompositeLabelProvider(fieldName,
					materialGridTreeViewer, columnGenerator.getDataViewers());

			if (columnStyle != null)
				labelProvider.setStyleName(columnStyle);
			columnViewer.getValue().setLabelProvider(labelProvider);
		}
	}

	/*
	 * 根据配置文件属性，获取字段的格式。
	 */
	private String getColumnStyle(List<ColumnProperty> lstColumnProps, String fieldName) {
		// A null or empty list, or a field that no entry names, gives null, so the caller keeps
		// the default style; otherwise the first entry with that field name wins.
		if (lstColumnProps == null || lstColumnProps.isEmpty()) {
			return null;
		}
		for (ColumnProperty columnProp : lstColumnProps) {
			if (fieldName.equals(columnProp.getFieldName())) {
				return columnProp.getStyleName();
			}
		}
		return null;
	}

	private void addListener() {
		materialGridTreeViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Same path as the Select button: the dialog passes the selected row to its
				// receiver and marks the project as modified.
				linkMainZBDialog.okPressed();
			}
		});//双击

	}

	/**
	 * 构造过滤按钮区
	 * 
	 * @param parent
	 */
	private void createFilterComposite(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(group);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
		group.setText("");

		Button codeBtn = new Button(group, SWT.CHECK);
		codeBtn.setText("材料编码");
		// The code box starts unchecked, so by default rows must match the reference material's
		// name and spec but not its code.
		addBtnFilterListener(codeBtn, FilterType.CODE);

		Button nameBtn = new Button(group, SWT.CHECK);
		nameBtn.setText("名称");
		addBtnFilterListener(nameBtn, FilterType.NAME);
		//默认选中
		nameBtn.setSelection(true);
		// setSelection fires no selection event in SWT, so the filter type is added here by hand
		// to keep box and filter in step.
		linkMainZBMaterialViewerFilter.addFilterType(FilterType.NAME);
		
		Button ggBtn = new Button(group, SWT.CHECK);
		ggBtn.setText("规格");
		addBtnFilterListener(ggBtn, FilterType.SPEC);
		//默认选中
		ggBtn.setSelection(true);
		linkMainZBMaterialViewerFilter.addFilterType(FilterType.SPEC);
		

		// Created on the panel rather than in the group, so it sits between the check boxes and
		// the grid.
		Label lblSeparate = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData gdSeparate = new GridData(GridData.FILL_HORIZONTAL);
		lblSeparate.setLayoutData(gdSeparate);

	}

	private void addBtnFilterListener(final Button filterBtn, final FilterType filterType) {
		filterBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean isCheck = filterBtn.getSelection();
				if (isCheck) {
					linkMainZBMaterialViewerFilter.addFilterType(filterType);
				} else {
					linkMainZBMaterialViewerFilter.removeFilterType(filterType);
				}
				// Refresh runs every row through both filters again with the new set of criteria.
				materialGridTreeViewer.refresh();
			}
		});
	}

	public void setCostItem(CostItem costItem) {
		// Clears the old selection so a row from the previous input cannot be returned.
		materialGridTreeViewer.getGrid().deselectAll();
		if (costItem != null) {
			// The cost item's root is used as the Project whose material list becomes the grid
			// input.
			Project project = (Project) costItem.getRoot();
			if (project != null) {
				// The data viewer and the ZB filter both get the same project id, so display and
				// filtering refer to the same project.
				materialDataViewer.setId(project.getId());
				zbMaterialFilter.setId(project.getId());
				materialGridTreeViewer.setInput(project.getMaterialList());
				return;
			}
		}
		// A null cost item or a null root leaves the grid empty.
		materialGridTreeViewer.setInput(null);
	}

	/**
	 * 用当前激活工程刷新树表
	 */
	public void refreshTable() {
		// With no active project the grid is emptied.
		ProjectHelper projHelper = ProjectHelperManager.getInstance().getActiveProjectHelper();
		// 设置在项目中激活的工程
		if (projHelper != null) {
			setCostItem(projHelper.getProject());
		} else {
			setCostItem(null);
		}

	}
	
	/**
	 * 根据界面上选中的数据，返回选中的元素集合
	 */
	public List<Object> getSelectedElements() {

		// Items come back in on-screen order, and each item's data object is collected; with
		// nothing selected the list is empty, never null.
		List<GridItem> items = GridUtil.getSelectedItemsByUIOrder(materialGridTreeViewer);
		List<Object> result = new ArrayList<Object>();
		if (CollectionUtil.isEmpty(items)) {
			return result;
		}
		for (GridItem gridItem : items)
			result.add(gridItem.getData());

		return result;
	}

}
