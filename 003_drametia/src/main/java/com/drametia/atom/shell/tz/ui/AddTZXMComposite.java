/*
 * Shows a list of TZXM records in a grid and hands back the rows the user selects. Column settings
 * come from a saved scheme, which buildColumnGenerator reads and edits before the column generator
 * is built: the tzmc column is narrowed to 200 and the tznr column is dropped. The constructor
 * then widens the 工程特征名称 column to 360, and getSelectionItem turns the grid's selected items back
 * into TZXM objects.
 */
package com.drametia.atom.shell.tz.ui;

import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class AddTZXMComposite extends BaseGridComposite {

	private static final String CHANGE_WIDTH_COLUMN = "tzmc";// 名称 列
	private static final String REMOVE_COLUMN = "tznr";// 移除 列

	public AddTZXMComposite(Composite parent, int style, String schemeName) {
		super(parent, schemeName, style);
		// Runs after super(...), so the grid and its columns already exist when the width is set.
		initGridView();
	}

	private void initGridView() {
		this.grid.getColumn("工程特征名称").setWidth(360);
	}

	/** 构建列生成器，并调整列属性 */
	@Override
	protected void buildColumnGenerator() {
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPersist.readScheme(this.schemeName);
		resetColumnProp(gridProperty);
		this.columnGenerator = new ColumnGenerator(this.gridTreeViewer, gridProperty);
	}

	/**
	 * 重写设置列属性
	 * 
	 * @param gridProperty
	 */
	private void resetColumnProp(GridProperty gridProperty) {
		List<ColumnProperty> columnProperties = gridProperty.getColumns();
		// The break after remove is needed. For the standard java.util lists, a for-each iterator
		// throws ConcurrentModificationException on its next step once the list is changed under
		// it. So only the first tznr column is removed, and columns after it are not visited.
		for (ColumnProperty prop : columnProperties) {
			if (CHANGE_WIDTH_COLUMN.equals(prop.getFieldName())) {
				prop.setWidth(200);
			} else if (REMOVE_COLUMN.equals(prop.getFieldName())) {
				columnProperties.remove(prop);
				break;
			}
		}
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}

	/** 数据提供者 **/
	@Override
	public void setContentProvider() {
		this.gridTreeViewer.setContentProvider(new CommonContentProvider());
	}

	/** 自定义配置(配置查看器) **/
	@Override
	public void setDataViewer() {
		this.columnGenerator.registDataViewer(TZXM.class, new EasyDataViewer());
	}

	/** 获取选择的记录 **/
	public List<TZXM> getSelectionItem() {
		GridItem[] items = grid.getSelection();
		// An empty selection yields null rather than an empty list, so callers must check for
		// null.
		if (items == null || items.length == 0) {
			return null;
		}
		List<TZXM> datas = new ArrayList<TZXM>();
		for (GridItem item : items) {
			// Each row's data is cast to TZXM, which relies on the grid input being a list of
			// TZXM, as AddTZXMDialog supplies.
			datas.add((TZXM) item.getData());
		}
		return datas;
	}

}
