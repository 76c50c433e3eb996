/*
 * Lays out the cost table and the project detail grid in a vertical sash, with the cost table
 * above the detail grid and each given equal weight. Every provider method answers from the cost
 * table part. setCostTab and refreshCostTab also pass the call to the detail grid, so both halves
 * show the same cost item and refresh together.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.CTabItem.IFlatCostTabProvider;
import com.drametia.atom.shell.frame.views.utils.CommonActionIdEnum;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;

import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class SLJAFlatCostTabComposite extends HComposite implements IFlatCostTabProvider {
    /**
     * Cost table code given to the top part when it is built; the constructor sets it before
     * createMainCostTabPart runs, because that method needs it.
     */
    public String costTabCode;
    protected SLJAGCFFlatCostTabComposite jaCostTabComposite;
    private SLJACostTabDetailComposite detailComposite;
    
    public SLJAFlatCostTabComposite(Composite parent, int style, String costTabCode) {
        super(parent, style);
        this.costTabCode = costTabCode;
        this.setLayout(new FillLayout());
        createMainCostTabPart(this);
    }

    private void createMainCostTabPart(Composite parent) {
    	// The cost table is created first and the detail grid second, and the 50/50 weights give
    	// each half of the height.
    	HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.DOWN | SWT.VERTICAL);
        jaCostTabComposite = new SLJAGCFFlatCostTabComposite(sashForm, SWT.BORDER, this.costTabCode);
        
        detailComposite = new SLJACostTabDetailComposite(sashForm);
        sashForm.setWeights(new int[] { 50, 50 });
    }

    @Override
    public GridTreeViewer getGridTreeViewer() {
        return jaCostTabComposite.getGridTreeViewer();
    }

    @Override
    public ColumnGenerator getColumnGenerator() {
        return jaCostTabComposite.getColumnGenerator();
    }

    @Override
    public void setCostTab(CostItem costItem) {
        jaCostTabComposite.setCostTab(costItem);
        // The detail grid takes the same item and reads its root project from it.
        detailComposite.setCostItem(costItem);
    }

    @Override
    public void refreshCostTab() {
        jaCostTabComposite.refreshCostTab();
        detailComposite.refreshGrid();
    }

    @Override
    public Map<CommonActionIdEnum, Boolean> buildCommonActionStatusMap() {
        return jaCostTabComposite.buildCommonActionStatusMap();
    }

    @Override
    public FlatCostTabMainComposite getMainComposite() {
        return jaCostTabComposite.getMainComposite();
    }

}
