/*
 * Lays out the summary view as a vertical split weighted 70/30. The top holds the cost detail
 * grid. The bottom is a 50/50 horizontal split of the fee detail grid and the SCHZComposite.
 * setCurItem stores the current CostItem and pushes it to all three parts. The grid-provider
 * methods hand out the top grid's viewer and column generator.
 */
package com.drametia.atom.shell.flatsumcostview;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.project.material.SCHZComposite;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 合计视图：<br>
 * 上部为FlatSumCostDetailComp，下部为SumFeeDetailComposite和SCHZComposite。
 *
 */
public class FlatSumCostComposite extends HComposite implements
        IGridTreeViewerProvider {

    private CostItem curItem;
    private FlatSumCostDetailComp cmpCostDetail;
    private SumFeeDetailComposite cmpFees;
    private SCHZComposite cmpSCHZ;

    /**
     * @param parent
     * @param style
     */
    public FlatSumCostComposite(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        // 上下结构。
        HSimpleSashForm ssf = new HSimpleSashForm(this, SWT.DOWN | SWT.VERTICAL);
        createTopPart(ssf);
        createBottomPart(ssf);
        // The top detail gets 70% of the height and the bottom pair 30%.
        ssf.setWeights(new int[]{70, 30});
    }

    private void createTopPart(HSimpleSashForm ssf) {
        cmpCostDetail = new FlatSumCostDetailComp(ssf, SWT.NONE);
    }

    private void createBottomPart(HSimpleSashForm ssf) {
        HSimpleSashForm ssf2 = new HSimpleSashForm(ssf, SWT.RIGHT | SWT.HORIZONTAL);
        cmpFees = new SumFeeDetailComposite(ssf2);
        cmpSCHZ = new SCHZComposite(ssf2, SWT.NONE);
        // The fee detail and SCHZ parts share the bottom area equally.
        ssf2.setWeights(new int[]{50, 50});
    }

    public void setCurItem(CostItem curItem) {
        this.curItem = curItem;
        // Storing the item first lets refreshCurItem be called later to push the same item again
        // after its data changes.
        refreshCurItem();
    }

    public void refreshCurItem() {
        cmpCostDetail.setCurItem(curItem);
        cmpSCHZ.setCostItem(curItem);
        // The fee part resolves its survey from this item; null clears it.
        cmpFees.setInput(this.curItem);
    }

    @Override
    public GridTreeViewer getGridTreeViewer() {
        // Callers that need the grid of this view, such as toolbars and exporters, get the top
        // cost detail grid, not the fee grid.
        return cmpCostDetail.getGridTreeViewer();
    }

    @Override
    public ColumnGenerator getColumnGenerator() {
        return cmpCostDetail.getColumnGenerator();
    }
}
