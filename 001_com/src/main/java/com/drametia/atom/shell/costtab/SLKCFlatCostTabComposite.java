/*
 * Builds the top-level tab for this cost tab code as a vertical sash. The summary composite sits
 * in the upper half, and the listing detail grid sits in a single tab in the lower half. The grid
 * viewer, column generator, action status and main composite calls are passed on to the summary.
 * setCostTab and refreshCostTab reach both parts. The summary is built first because the detail
 * composite keeps a reference to it.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.CTabItem.IFlatCostTabProvider;
import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;

import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 勘察费清单的平台主界面
 */
public class SLKCFlatCostTabComposite extends HComposite implements IFlatCostTabProvider {
	/**
	 * Passed to the summary composite, which selects its cost tab with it.
	 */
	public String costTabCode;
	protected SLKCSJFFlatCostTabComposite kCostTabComposite;
	private SLKCCostTabDetailComposite detailComposite;
	
	public SLKCFlatCostTabComposite(Composite parent, int style, String costTabCode) {
		super(parent, style);
		this.costTabCode = costTabCode;
		// FillLayout lets the sash form fill the whole composite.
		this.setLayout(new FillLayout());

		createMainCostTabPart(this);
	}
	
	private void createMainCostTabPart(Composite parent) {
		HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.DOWN | SWT.VERTICAL);
		// Must exist before createDetail, because the detail composite is given this reference.
		kCostTabComposite = new SLKCSJFFlatCostTabComposite(sashForm, SWT.BORDER, costTabCode);
		createDetail(sashForm);
		// The summary and detail halves start at equal height.
		sashForm.setWeights(new int[] { 50, 50 });
	}
	
	private void createDetail(HSimpleSashForm sashForm) {
		HCTabFolder cTabFolder = new HCTabFolder(sashForm, SWT.FLAT);
		GridLayoutFactory.fillDefaults().applyTo(cTabFolder);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(cTabFolder);

		CTabItem cTabItem = new CTabItem(cTabFolder, SWT.FLAT);
		cTabItem.setText("勘察费模拟清单");
		detailComposite = new SLKCCostTabDetailComposite(cTabFolder, kCostTabComposite);
		cTabItem.setControl(detailComposite);
		// Selects the only tab so its content is shown.
		cTabFolder.setSelection(cTabItem);
	}
	

	@Override
	public GridTreeViewer getGridTreeViewer() {
		// Shared actions work on the summary grid, not on the detail grid.
		return kCostTabComposite.getGridTreeViewer();
	}

	@Override
	public ColumnGenerator getColumnGenerator() {
		return kCostTabComposite.getColumnGenerator();
	}
	
	@Override
	public void setCostTab(CostItem costItem) {
		kCostTabComposite.setCostTab(costItem);
		// The detail composite finds the project from this same cost item.
		detailComposite.setCostItem(costItem);
	}

	@Override
	public void refreshCostTab() {
		kCostTabComposite.refreshCostTab();
		// The detail composite's refreshGrid also calls the summary's refreshCostTab.
		this.detailComposite.refreshGrid();
	}

	@Override
	public Map<CommonActionIdEnum, Boolean> buildCommonActionStatusMap() {
		return kCostTabComposite.buildCommonActionStatusMap();
	}

	@Override
	public FlatCostTabMainComposite getMainComposite() {
		return kCostTabComposite.getMainComposite();
	}
	

}
