/*
 * Summary main composite that cuts down the ways to add items. It creates no add button and no add
 * menu. It refuses add-child on the item coded "KCF" with a message, and refuses insert when the
 * focused item is at level 1. Any other add-child or insert goes to the base controller.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.basic.ui.treenode.TreeNode;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

/**
 * 勘察费汇总表
 */
public class SLKCSumFlatCostTabMainComposite extends SLSumFlatCostTabMainComposite {

	public SLKCSumFlatCostTabMainComposite(Composite parent, String schemeName) {
		super(parent, schemeName);
	}

	/**
	 * 不创建添加按钮
	 */
	@Override
	protected void createAddBtn(Composite cmpContainer) {
		// Left empty so no add button is created.
		return;
	}
	
	/**
	 * 不能往勘察费费目添加子项
	 */
	@Override
	public void iniCostTabCtrl() {
		//构建快捷控制对象
		this.compositeCtrl = new FlatCostTabCompositeCtrl(this, GRID_SCHEME) {

			@Override
			public boolean doAddChild() {
				// With no cost tab or no focused row, the call returns false without a message.
				if (SLKCSumFlatCostTabMainComposite.this.costTab == null) {
					return false;
				}
				
				TreeNode selectNode = SLKCSumFlatCostTabMainComposite.this.compositeCtrl.getGridFocusNode();
				if (selectNode == null) {
					return false;
				}
				// The focused node's data is cast to FlatCalcCostItem before its code is checked.
				FlatCalcCostItem parentItem = (FlatCalcCostItem) selectNode.getData();
				if ("KCF".equals(parentItem.getCode())) {
					SLKCSumFlatCostTabMainComposite.this.openInformation("该费用项不能添加子项");
					return false;
				}
				return super.doAddChild();
			}

			@Override
			public void createAddMenu(Menu menu) {
				//不提供添加菜单
				return;
			}

			@Override
			public boolean doInsert(boolean def100Rate) {
				TreeNode selectNode = getGridFocusNode();
				if (selectNode == null) {
					return false;
				}
				Object data = selectNode.getData();
				if (data instanceof FlatCalcCostItem) {
					FlatCalcCostItem flatCalcCostItem = (FlatCalcCostItem) data;
					// Insert is refused at level 1; other data and deeper levels go to the base
					// insert.
					if (flatCalcCostItem.getLevel() == 1) {
						return false;
					}
				}
				return super.doInsert(def100Rate);
			}
		};
	}

}
