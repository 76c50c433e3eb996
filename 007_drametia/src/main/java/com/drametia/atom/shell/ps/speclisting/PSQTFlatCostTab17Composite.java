/*
 * Builds the other-costs tab layout for progress settlement. The main part becomes a
 * PSSumFlatCostTabMainComposite, and the detail part becomes an anonymous
 * FlatCostTabDetailComposite. That detail part drops two tabs and builds three others. Each of the
 * three pairs a PSQTFlatCostTabMainComposite, bound to its own grid scheme file, with history
 * columns read from a second scheme file.
 */
package com.drametia.atom.shell.ps.speclisting;

import com.drametia.atom.shell.costtab.FlatCostTabDetailComposite;
import com.drametia.atom.shell.costtab.QTFlatCostTab17Composite;
import com.drametia.atom.shell.costtab.SumFlatCostTabMainComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

public class PSQTFlatCostTab17Composite extends QTFlatCostTab17Composite {

    public PSQTFlatCostTab17Composite(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Supplies the settlement summary composite for the sash form in place of the base one.
     */
    protected SumFlatCostTabMainComposite createQTCostTabPart(HSimpleSashForm sashForm) {
        return new PSSumFlatCostTabMainComposite(sashForm);
    }

    protected void createQTDetailPart(HSimpleSashForm sashForm, SumFlatCostTabMainComposite mainFlatCostTabCmp) {
        // Stores the detail composite in the inherited otherCostTabCompsite field and links it to
        // the main composite passed in.
        otherCostTabCompsite = new FlatCostTabDetailComposite(sashForm, 0, mainFlatCostTabCmp) {
            protected void createRGJCTabItem() {
                // 扩展方法去掉人材机
            }

            protected void createJRGTabItem() {
                // 扩展方法去掉机人工
            }

            // Each of the three tab builders creates the tab item, builds the composite, adds the
            // history columns to its viewer and only then sets it as the tab's control.
            protected void createZLJTabItem() {
                CTabItem tiZLJE = new CTabItem(this.tabCostTable, SWT.FLAT);
                // 扩展为暂列金额
                tiZLJE.setText(" 暂列金额 ");
                zljCostTabComp = new PSQTFlatCostTabMainComposite(this.tabCostTable, topCostTabComposite, "psInterimGridScheme.xml");
                PSGridUIUtil.addCostTabPsHistoryColumns(zljCostTabComp.getGridTreeViewer(), "interimAddScheme.xml");
                tiZLJE.setControl(zljCostTabComp);
            }

            protected void createZCBFWFTabItem() {
                CTabItem tiZCBFWF = new CTabItem(this.tabCostTable, SWT.FLAT);
                tiZCBFWF.setText(" 总承包服务费 ");
                // The second scheme file, "contractAddScheme.xml" here, supplies the extra history
                // columns for this grid, separate from its main scheme.
                zcbfwfCostTabComp = new PSQTFlatCostTabMainComposite(this.tabCostTable, topCostTabComposite, "psContractorCostGridScheme.xml");
                PSGridUIUtil.addCostTabPsHistoryColumns(zcbfwfCostTabComp.getGridTreeViewer(), "contractAddScheme.xml");
                tiZCBFWF.setControl(zcbfwfCostTabComp);
            }

            protected void createZYGCZGJTabItem() {
                CTabItem tizygczgj = new CTabItem(this.tabCostTable, SWT.FLAT);
                tizygczgj.setText(" 专业工程暂估价 ");
                zygczgjCostTabComp = new PSQTFlatCostTabMainComposite(this.tabCostTable, topCostTabComposite, "psZygczgjGridScheme.xml");
                PSGridUIUtil.addCostTabPsHistoryColumns(zygczgjCostTabComp.getGridTreeViewer(), "zygczgjAddScheme.xml");
                tizygczgj.setControl(zygczgjCostTabComp);
            }
        };
    }
}
