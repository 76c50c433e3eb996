/*
 * Stacks two flat cost-tab panels in a vertical sash and presents them as one
 * IFlatCostTabProvider. The grid, column generator and main composite all come from the upper
 * panel. setCostTab, refreshCostTab and action-status building go to both panels. Each child
 * registers this composite for update notification, and updateUIByNotify refreshes both panels
 * together.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.CTabItem.IFlatCostTabProvider;
import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.support.tools.CollectionUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class SLCBFFlatCostTabComposite extends HComposite implements IFlatCostTabProvider{

	protected SLZCBFFlatCostTabComposite jaCostTabComposite;	
	
	private SLZDJEFlatCostTabComposite zdjeComposite;

	public SLCBFFlatCostTabComposite(Composite parent, int style) {
		super(parent, style);
		
		this.setLayout(new FillLayout());
		createMainCostTabPart(this);
	}
	
	private void createMainCostTabPart(Composite parent) {
		// The split is vertical, so the first child created is placed on top.
		HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.DOWN | SWT.VERTICAL);

		//成本反分
		jaCostTabComposite = new SLZCBFFlatCostTabComposite(sashForm, SWT.BORDER, "ZCBF");
		
		//主项金额
		zdjeComposite = new SLZDJEFlatCostTabComposite(sashForm, SWT.BORDER, "ZDJE");
		
		// Gives both panels equal height.
		sashForm.setWeights(new int[] {50,50});
		
		// Registers this composite with each child for update notification; updateUIByNotify
		// refreshes both children.
		jaCostTabComposite.addUpdateNotify(this);
		
		zdjeComposite.addUpdateNotify(this);
		
	}

	@Override
	public GridTreeViewer getGridTreeViewer() {
		// Callers that ask for the grid get only the upper panel's viewer.
		return jaCostTabComposite.getGridTreeViewer();
	}

	@Override
	public ColumnGenerator getColumnGenerator() {		
		return jaCostTabComposite.getColumnGenerator();
	}

	@Override
	public void setCostTab(CostItem costItem) {
		jaCostTabComposite.setCostTab(costItem);
		zdjeComposite.setCostTab(costItem);
	}

	@Override
	public void refreshCostTab() {
		jaCostTabComposite.refreshCostTab();
		zdjeComposite.refreshCostTab();
	}

	@Override
	public Map<CommonActionIdEnum, Boolean> buildCommonActionStatusMap() {
		// Merges the action states of both panels. The lower panel's map is added second, so when
		// a key appears in both, the lower panel's value wins. A map that CollectionUtil reports
		// as empty is skipped.
		Map<CommonActionIdEnum, Boolean> map = new HashMap<CommonActionIdEnum, Boolean>();
		Map<CommonActionIdEnum, Boolean> actionMap = jaCostTabComposite.buildCommonActionStatusMap();
		if (!CollectionUtil.isMapEmpty(actionMap)) {
			map.putAll(actionMap);
		}
		Map<CommonActionIdEnum, Boolean> zdActionMap = zdjeComposite.buildCommonActionStatusMap();
		if (!CollectionUtil.isMapEmpty(zdActionMap)) {
			map.putAll(zdActionMap);
		}
		return map;
	}

	@Override
	public FlatCostTabMainComposite getMainComposite() {
		return jaCostTabComposite.getMainComposite();
	}

	public void updateUIByNotify() {
		jaCostTabComposite.refreshCostTab();
		zdjeComposite.refreshCostTab();		
	}

}
