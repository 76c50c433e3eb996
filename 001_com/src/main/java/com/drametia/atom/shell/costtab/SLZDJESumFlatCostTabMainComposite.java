/*
 * ZDJE summary grid with no button row and empty common, default-rate and base-expression menu
 * builders. After an expression is formatted, or an audit base expression is set through the data
 * viewer, it calls notifyUpdateUI on its owning project tab so the registered CBF tables refresh.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.util.ExpressionFormat;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public class SLZDJESumFlatCostTabMainComposite extends SLSumFlatCostTabMainComposite {

    /**
     * Owner whose registered composites are notified; set only after the parent constructor has
     * run.
     */
    private SLProjectFlatCostTabComposite slProjectFlatCostTabComposite;

    public SLZDJESumFlatCostTabMainComposite(Composite parent, String schemeName, SLProjectFlatCostTabComposite slProjectFlatCostTabComposite) {
        super(parent, schemeName);
        this.slProjectFlatCostTabComposite = slProjectFlatCostTabComposite;
    }

    @Override
    protected Composite createButtonComposite(Composite parent) {
        //--no button row
        return null;
    }

    @Override
    public void iniCostTabCtrl() {
        // The empty overrides below stop those three menu builders from adding any items.
        compositeCtrl = new FlatCostTabCompositeCtrl(this, GRID_SCHEME) {
            @Override
            public void createCommonMenu(Menu menu) {
            }

            @Override
            protected void createDefaultRateMenuItem(Menu menu) {
            }

            @Override
            protected void createBaseExpressMenuItem(Menu menu) {
            }

            @Override
            public void formatExpression(ExpressionFormat.FormatType formatType) {
                super.formatExpression(formatType);
                // The owner is still null during construction, and may be passed in as null;
                // formatting then only does the parent's work.
                if (slProjectFlatCostTabComposite == null) {
                    return;
                }
                slProjectFlatCostTabComposite.notifyUpdateUI();
            }
        };
    }

    @Override
    protected void initCostItemDataViewer() {
        calcCostItemDataViewer = new SLCalcCostItemDataViewer(this) {
            @Override
            protected AbstractDataViewer.RefreshType setAuditBaseExpr(FlatCalcCostItem item, String input) {
                // The parent applies the edit first, so the notified tables see the new
                // expression.
                AbstractDataViewer.RefreshType refreshType = super.setAuditBaseExpr(item, input);
                if (slProjectFlatCostTabComposite == null) {
                    return refreshType;
                }
                slProjectFlatCostTabComposite.notifyUpdateUI();
                // Returns NONE instead of the parent's refresh type once the other tables have
                // been notified.
                return AbstractDataViewer.RefreshType.NONE;
            }
        };
        // Registered for FlatCalcCostItem rows so audit-expression edits reach this override.
        getColumnGenerator().registDataViewer(FlatCalcCostItem.class, calcCostItemDataViewer);
    }
}
