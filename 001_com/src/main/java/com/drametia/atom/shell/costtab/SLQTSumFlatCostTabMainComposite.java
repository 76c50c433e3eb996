/*
 * Customizes the Q/T summary cost-table grid: it uses its own table scheme, drops the add-sub
 * entry and button, and adds a button that opens the shortening-period rate dialog. Edits in the
 * grid go through the SL data viewer, and tooltips use the SL tooltip class.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.shell.project.rate.SDGCFDialog;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class SLQTSumFlatCostTabMainComposite extends SumFlatCostTabMainComposite {

    /**
     * Display name passed to the rate option built for the dialog.
     */
    private String sdgcfName = "缩短定额工期增加费";

    public SLQTSumFlatCostTabMainComposite(Composite parent) {
        super(parent, "SL_QTAuditCostTabTableScheme.xml");
    }

    @Override
    protected void createUIMainPart() {
        super.createUIMainPart();

        // The parent builds the grid menu first; without a menu or any items there is nothing to
        // remove.
        Menu grdMenu = gridTreeViewer.getGrid().getMenu();
        if (grdMenu == null) {
            return;
        }
        MenuItem[] items = grdMenu.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        // Remove the "add sub item" entry from the grid menu
        for (MenuItem menuItem : items) {
            // Only the first item whose text matches is disposed; the loop stops there.
            if (StringUtil.sameStr(menuItem.getText(), "添加子项")) {
                menuItem.dispose();
                break;
            }
        }
    }

    @Override
    protected void createAddSub(Composite cmpContainer) {
    }

    @Override
    protected void createOtherBtn(Composite cmpContainer) {
        HButton btnSdGCF = WidgetFactory.createButton(cmpContainer, "缩短工期费率调整", "", buildGQFListener());
        // Aligned to the end of the button row.
        btnSdGCF.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
    }

    private SelectionListener buildGQFListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doGQFAction();
            }
        };
    }

    protected void doGQFAction() {
        // The option is rebuilt on each click, with code "SDGCF", false and no extra value.
        FeeRateDictOption sdgcf = new FeeRateDictOption(sdgcfName, "SDGCF", false, null);
        SDGCFDialog dialog = new SDGCFDialog(getShell(), getProject(), sdgcf);
        // The grid is refreshed only when the dialog closes with OK; a cancel leaves it as it was.
        if (dialog.open() == Dialog.OK) {
            GridUtil.refreshGrid(gridTreeViewer);
        }
    }

    @Override
    protected void initCostItemDataViewer() {
        calcCostItemDataViewer = new SLCalcCostItemDataViewer(this);
        // Registered for FlatCalcCostItem rows so their cells use this viewer.
        getColumnGenerator().registDataViewer(FlatCalcCostItem.class, calcCostItemDataViewer);
    }

    @Override
    protected void customToolTip() {
        getGrid().setCustomToolTip(true);
        // The tooltip object attaches itself to the grid; no reference is kept.
        new SLFlatCosTabToolTip(getGrid(), 2, false);
    }
}
