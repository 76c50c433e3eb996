/*
 * Feature grid for one cost item that installs FeatureContentEditingSupportEx on the tznr column
 * and asks the unit listener to refresh after its own refresh or reset. setCostItem keeps the item
 * here and hands it to that editing support, so it relies on initEditingSupport having already
 * run.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.cost.business.project.extend.tz.TZXM;
import com.drametia.atom.cost.business.project.extend.tz.TZXM2018;
import com.drametia.atom.shell.yjba.IYJBAUnitSelectListener;
import com.drametia.atom.shell.yjba.YJBASpecFeatureComposite;
import com.drametia.atom.shell.yjba.grid.provider.FeatureContentEditingSupportEx;

import java.util.List;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.swt.widgets.Composite;

public class ProjectFeatureComposite extends YJBASpecFeatureComposite {

	private IYJBAUnitSelectListener unitListener;

	private CostItem costItem;

	public ProjectFeatureComposite(Composite parent,
			IYJBAUnitSelectListener unitListener) {
		super(parent);
		this.unitListener = unitListener;
		asDataViewer(TZXM2018.class, TZXM.class);
	}

	public CostItem getCostItem() {
		return costItem;
	}

	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
		editingSupport.setCostItem(costItem);
	}

	/**
	 * The listener is refreshed after the grid's own refresh; a null listener skips that step.
	 */
	@Override
	public void refresh() {
		super.refresh();
		if(unitListener!=null){
			unitListener.refreshData();
		}
	}

	@Override
	public void setInput(String unitType, GCTZ data) {
		super.setInput(unitType, data);
	}

	public void setInputs(String unitType, List<GCTZ> datas) {
		super.setInputList(unitType, datas);
	}

	@Override
	public void reSetInput() {
		super.reSetInput();
		if(unitListener!=null){
			unitListener.refreshData();
		}
	}

	/**
	 * Declared without an initializer, so a value assigned while the superclass constructor runs
	 * is not overwritten afterwards.
	 */
	private FeatureContentEditingSupportEx editingSupport;

	@Override
	protected void initEditingSupport() {
		// Replaces the editor of the tznr column, passing the grid viewer, the grid and this
		// composite as the refresh target.
		Map<String, GridViewerColumn> viewerColumnMap = columnGenerator
				.getColumnViewers();
		// 获取列名为tznr的列
		GridViewerColumn tznrViewerColumn = viewerColumnMap.get("tznr");
		// 创建新的EditingSupport实例
		editingSupport = new FeatureContentEditingSupportEx(gridTreeViewer, grid, this);
		// 将新的EditingSupport应用到列
		tznrViewerColumn.setEditingSupport(editingSupport);
	}
}
