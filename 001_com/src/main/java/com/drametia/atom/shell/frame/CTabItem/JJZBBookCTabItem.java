/*
 * Tab item that hosts a JJZBBookComposite. It resets the composite from the selected CostItem and
 * passes function-status refreshes to it. setControl must attach the composite first, since both
 * selectionChanged and refreshFuncStatus use it.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.jjzb.JJZBBookComposite;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

/**
 * <p>Title: JJZBBookCTabItem</p>  机经指标
 */
public class JJZBBookCTabItem extends CTabItem implements ISelectionTabListener,IRefreshFuncStatus{

	private JJZBBookComposite bookComposite ;
	/**
	 * The stage key given at construction; nothing in this class changes it afterwards.
	 */
	private String currentLevel;

	/**
	 * @param parent
	 * @param model
	 */
	public JJZBBookCTabItem(CTabFolder parent, TabItemModel model,String currentLevel) {
		super(parent, SWT.NONE);
		this.setText(model.getName());
		this.currentLevel=currentLevel;
	}

	public void setControl(Control control) {
		// A control of any other type is ignored and is not attached to the tab.
		if(!(control instanceof JJZBBookComposite)){
			return;
		}
		bookComposite = (JJZBBookComposite) control;
		super.setControl(control);
	}

	@Override
	public void selectionChanged(ISelection selection) {
		if (!(selection instanceof StructuredSelection)) {
			return;
		}
		StructuredSelection item = (StructuredSelection) selection;
		// A selection whose first element is not a CostItem, or an empty one, leaves the composite
		// as it was.
		if(item.getFirstElement() instanceof CostItem){
			CostItem costItem=(CostItem)item.getFirstElement();
			//同步当前工程
			bookComposite.doResetJJZB(costItem);
		}
	}

	public String getCurrentLevel() {
		return currentLevel;
	}

	@Override
	public void refreshFuncStatus() {
		bookComposite.refreshFuncStatus();
	}
}
