/*
 * Flat cost tab composite for 清欠 use. After the base constructor runs, the constructor strips the
 * 批注 submenu and the 添加子项 item from the grid's context menu. Its grid viewer refreshes a bound
 * main composite's viewer after every refresh, input change or update, so the two views stay in
 * step. The toolbar gains resume and assign-all actions, the name column and add/sub controls are
 * left empty, and its controller gives each added child node a rate and default rate of 100.
 */
package com.drametia.atom.shell.costtab.qt;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.shell.costtab.FlatCostTabCompositeCtrl;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.costtab.action.AssignAllCostTabAction;
import com.drametia.atom.shell.costtab.action.ResumeCostTabAction;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.treenode.TreeNode;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * 清欠使用的表格，相对普通的，要求右键没有批注功能，不需要添加删除功能
 */
public class QTFlatCostTabMainComposite extends FlatCostTabMainComposite {
	
	/***和其绑定的普通表格框体*/
	private FlatCostTabMainComposite mainCostTabMainComposite;

	/**
	 * The menu removals run after super(...) because they read getGrid().getMenu(), which must
	 * already be set by then. mainCostTabMainComposite is still null while super runs, so any
	 * refresh fired during base construction skips the main-grid mirror.
	 */
	public QTFlatCostTabMainComposite(Composite parent, FlatCostTabMainComposite mainCostTabMainComposite, String schemeName) {
		super(parent, schemeName);
		this.mainCostTabMainComposite = mainCostTabMainComposite;
		this.removeRemarkMenuItem();//去掉批注功能
		this.removeAddSubMenuItem();//去掉 添加子项
	}

	/** 去掉批注功能 */
	private void removeRemarkMenuItem() {
		Menu menu = getGrid().getMenu();
		for (MenuItem menuItem : menu.getItems()) {
			// Matching is on the exact visible text, and only the first hit is handled. The
			// submenu's items are disposed first, then the submenu, then the item itself.
			if("批注".equals(menuItem.getText())){
				Menu remarkMenu = menuItem.getMenu();
				for (MenuItem rMenuItem : remarkMenu.getItems()) {
					rMenuItem.dispose();
				}
				remarkMenu.dispose();
				menuItem.dispose();
				break;
			}
		}
	}
	
	/** 去掉 添加子项 */
	private void removeAddSubMenuItem() {
		Menu menu = getGrid().getMenu();
		for (MenuItem menuItem : menu.getItems()) {
			// Only the first item whose text is exactly 添加子项 is disposed.
			if("添加子项".equals(menuItem.getText())){
				menuItem.dispose();
				break;
			}
		}
	}
	

	@Override
	protected void createGridTreeViewer(Composite cmpContainer) {
		// Every refresh, setInput (through inputChanged) and update also refreshes the bound main grid, so changes made
		// here show up there.
		gridTreeViewer = new GridTreeViewer(cmpContainer, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER){
			@Override
			public void refresh() {
				super.refresh();
				refreshMainGrid(); 
			}
			
			// setInput is final in StructuredViewer; it hands the new input to inputChanged.
			@Override
			protected void inputChanged(Object input, Object oldInput) {
				super.inputChanged(input, oldInput);
				refreshMainGrid();
			}
			
			@Override
			public void update(Object element, String[] properties) {
				super.update(element, properties);
				refreshMainGrid();
			}
		};
	}
	
	/**
	 * 刷新主表界面
	 */
	protected void refreshMainGrid(){
		// A null bound composite is allowed; the mirror refresh is then skipped. It is also null
		// during the base constructor, as noted above.
		if(mainCostTabMainComposite != null){
			mainCostTabMainComposite.getGridTreeViewer().refresh();
		}
	}
	

	@Override
	protected Composite createTopComposite(Composite parent) {
		return super.createTopComposite(parent);
	}
	
	@Override
	protected void addToolBarAction(ToolBarManager tbMgr) {
		super.addToolBarAction(tbMgr);
		
		// Both actions are given this composite, so they work on the 清欠 grid and not on the bound
		// main grid.
		ResumeCostTabAction resumeAction = new ResumeCostTabAction(this);
		addAction2Manager(tbMgr, resumeAction);
		
		AssignAllCostTabAction assignAction = new AssignAllCostTabAction(this);
		addAction2Manager(tbMgr, assignAction);
	}

	/**
	 * 设置界面使用对象
	 * @param costTab
	 * @param costItem
	 */
	public void setCostTab(CostTab costTab, CostItem costItem) {
		super.setCostTab(costTab, costItem);
	}

	@Override
	protected void createAddSub(Composite cmpContainer) {
		//清欠没有添加和删除
	}

	@Override
	protected void createInsertButton(Composite cmpContainer) {
		Button btnInsert = new Button(cmpContainer, SWT.NONE);
		btnInsert.setText("插入");
		btnInsert.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// compositeCtrl is read when the button is clicked, not when it is created, so the
				// click uses whatever controller iniCostTabCtrl has set by then.
				compositeCtrl.doInsert(true);
			}
		});
	}
	
	@Override
	protected void buildNameColumn() {
		//清欠没有批注功能,简化了定额表单元的功能
	}
	
	@Override
	protected SelectionListener buildAddListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				compositeCtrl.doAdd(null, null, null, false, true);
				// The grid is redrawn after doAdd so the new row shows at once.
				GridUtil.refreshGrid(gridTreeViewer);
			}
		};
	}

	@Override
	public void iniCostTabCtrl() {
		// The anonymous controller overrides addChildNode so that every child created through it
		// starts with rate and default rate 100d. It then redraws this composite's viewer; the
		// viewer is reached through QTFlatCostTabMainComposite.this because the code runs inside
		// the controller subclass.
		compositeCtrl = new FlatCostTabCompositeCtrl(this, GRID_SCHEME) {

			protected FlatCalcCostItem addChildNode(TreeNode parentNode, String name, String code, String unit, String sno) {
				FlatCalcCostItem newItem = super.addChildNode(parentNode, name, code, unit, sno);
				newItem.setRate(100d);
				newItem.setDefaultRate(100d);
				GridUtil.refreshGrid(QTFlatCostTabMainComposite.this.gridTreeViewer);
				return newItem;
			}
		};
	}
}
