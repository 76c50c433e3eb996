/*
 * Main cost table part whose controller adds rules for editing rows: no child may be added under
 * the item with code DXWHJ. Items added through doAdd or addChildNode, and FlatCalcCostItem
 * elements inserted through insertElement, are marked with setZD(true). After doAdd or
 * addChildNode succeeds, the composite refreshes its data.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.basic.ui.treenode.TreeNode;

import org.eclipse.swt.widgets.Composite;

public class SLJASumFlatCostTabMainComposite extends SLSumFlatCostTabMainComposite {

	public SLJASumFlatCostTabMainComposite(Composite parent, String schemeName) {
		super(parent, schemeName);
	}

	@Override
    public void iniCostTabCtrl() {
        compositeCtrl = new FlatCostTabCompositeCtrl(this, GRID_SCHEME) {
            @Override
            public boolean doAddChild() {
                // With no cost table loaded there is nothing to add to. The focused node's data is
                // taken as the parent item, and the DXWHJ item is refused with a message before
                // the base add runs.
                if(SLJASumFlatCostTabMainComposite.this.costTab == null) return false;
                TreeNode selectNode = SLJASumFlatCostTabMainComposite.this.compositeCtrl.getGridFocusNode();
                FlatCalcCostItem parentItem = (FlatCalcCostItem)selectNode.getData();
                if("DXWHJ".equals(parentItem.getCode())) {
                	SLJASumFlatCostTabMainComposite.this.openInformation("该费用项不能添加子项");
                	return false;
                }
                return super.doAddChild();
            }
            
            @Override
            public FlatCalcCostItem doAdd(String name, String code, String unit, boolean genSno, boolean def100Rate) {
                FlatCalcCostItem newItem = super.doAdd(name, code, unit, genSno, def100Rate);
                // A null result means the base add created nothing, so the item is not flagged and
                // the data is not refreshed.
                if (newItem == null) return newItem;
                newItem.setZD(true);
                SLJASumFlatCostTabMainComposite.this.refreshData();
                return newItem;
            }
            
            @Override
            protected FlatCalcCostItem addChildNode(TreeNode parentNode, String name, String code, String unit, String sno) {
                FlatCalcCostItem newItem = super.addChildNode(parentNode, name, code, unit, sno);
                if (newItem == null) return newItem;
                newItem.setZD(true);
                SLJASumFlatCostTabMainComposite.this.refreshData();
                return newItem;
            }

            @Override
            protected void insertElement(TreeNode treeNode, TreeNode element) {
                Object data = element.getData();
                // Elements that are not FlatCalcCostItem pass through unchanged; a cost item is
                // flagged before the base insert runs.
                if (null == data || !(data instanceof FlatCalcCostItem)) {
                    super.insertElement(treeNode, element);
                    return;
                }
                FlatCalcCostItem flatCalcCostItem = (FlatCalcCostItem) data;
                flatCalcCostItem.setZD(true);
                super.insertElement(treeNode, element);
            }
        };
    }
}
