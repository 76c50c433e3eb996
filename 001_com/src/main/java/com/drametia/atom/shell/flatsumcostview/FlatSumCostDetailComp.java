/*
 * Shows a cost item and everything below it as a numbered summary tree in a grid, with a bottom
 * toolbar for expanding or collapsing by level, showing or hiding columns and exporting to Excel.
 * setCurItem stores the item and rebuilds the tree through genSubCostDispItem, which wraps each
 * CostItem in a SubCostDispItem carrying a dotted serial number. The mnuExp popup menu is shared
 * state: each click on the expand tool item rebuilds it, and the toolbar's dispose listener
 * releases it. Construction registers the grid viewer with CostAuditExecuteAction.
 */
package com.drametia.atom.shell.flatsumcostview;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.atom.shell.util.grid.SubCostDispItemContentProvider;
import com.drametia.atom.shell.util.grid.dataviewer.SubCostDispItemDataViewer;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.SimpleGridExcelExporter;
import com.drametia.basic.ui.grid.config.GridGroupConfigDialog;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 汇总造价明细表格
 *
 */
public class FlatSumCostDetailComp extends BaseGridComposite {
	/** 当前项目,可以是单项,单位,分部 */
	private CostItem curItem;
	
	/**
	 * Popup for the expand/collapse levels; the previous instance is disposed before a new one is
	 * made, so only one is alive at a time.
	 */
	private Menu mnuExp;
	/**所有花费树*/
	private SubCostDispItem subCostItem;
	public FlatSumCostDetailComp(Composite parent, int style) {
		// The grid column scheme is loaded from this XML file name by the base class.
		super(parent, "flatSumCostGridScheme.xml",style);
		addAcion();
	}
	
	private void addAcion(){		
		CostAuditExecuteAction.addGridTreeViewer(gridTreeViewer);
		//初始化设置是否可见变更内容组
		Project project = ProjectHelperManager.getInstance()
				.getActiveProjectHelper().getProject();
		// The audit column group's visibility comes from the active project's auditing state, read
		// once here, so a later change of that state does not reach this grid through this call.
		CostAuditExecuteAction.changeGridVisible(gridTreeViewer, project.isInAuditing());
	} 
	/**
	 * 设置当前项目
	 * @param curItem
	 */
	public void setCurItem(CostItem curItem) {
		this.curItem = curItem;
		genCostDetail();
	}
	
	/**
	 * 生成输入树
	 */
	private void genCostDetail(){
		// A null item clears both the cached tree and the grid input.
		if(curItem==null){
			subCostItem=null;
			setInput(null);
		}else{
			//根序号从1开始
			subCostItem=genSubCostDispItem(curItem,null,1,CostItemUtil.isUnitCost(curItem));
			setInput(new Object[]{subCostItem});
			// Opens the first four tree levels after each rebuild.
			gridTreeViewer.expandToLevel(4);
		}
	}
	/**
	 * 根据花费项目数递归生成SubCostDispItem树，parentSno表达数字码相关的前置树点
	 * @param costItem 当前花费树点
	 * @param parentSno 前置树的数字码
	 * @param index 当前树点在前置树中的位置
	 * @param isUnitCost 是否是单价项目
	 * @return 汇总项目树
	 */
	private SubCostDispItem genSubCostDispItem(CostItem costItem,String parentSno,int index,boolean isUnitCost){
		// Returning null makes the caller skip the child without advancing its index, so numbering
		// stays contiguous: under "1", children [Caption level 1, A, B] give A "1.1" and B "1.2".
		if(costItem instanceof Listing){
			return null;
		}
		//层级大于0的标题不显示
		if(costItem instanceof Caption&&(((Caption)costItem).getLevel()>0)){
			return null;
		}
		SubCostDispItem subItem=new SubCostDispItem(costItem);
		
		if(parentSno==null){
			subItem.setSno(String.valueOf(index));
		}else{
			subItem.setSno(parentSno+"."+index);
		}
		
		int idx=1;
		//处理子
		if(costItem!=null&&costItem.subSize()>0){
			// In unit-cost mode only the first child is checked: if it is a SpecListing, its
			// children are walked in place of the UnitProject's, one level up; otherwise the unit
			// node is returned with no children.
			if(costItem instanceof UnitProject&&isUnitCost){
				BaseItem sub=((UnitProject)costItem).getChildren().get(0);
				if(!(sub instanceof SpecListing)){
					return subItem;
				}
				costItem=(SpecListing) sub;
			}
			for(BaseItem bItem:costItem.getChildren()){
				if(bItem instanceof CostItem){
					SubCostDispItem sub=genSubCostDispItem((CostItem)bItem,subItem.getSno(),idx,isUnitCost);
					if(sub!=null){
						// The index advances only for children actually added, which keeps serial
						// numbers gap-free.
						idx++;
						subItem.add(sub);
					}
				}
			}
			return subItem;
		}else{
			return subItem;
		}
	}
	public void setDataViewer() {		
		columnGenerator.registDataViewer(SubCostDispItem.class, 
				new SubCostDispItemDataViewer());
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new SubCostDispItemContentProvider());
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);		
		cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmpContainer.setLayout(new GridLayout(1, false));
		createBottomToolBar(cmpContainer);
		return cmpContainer;
	}
	
	protected void createBottomToolBar(Composite container) {
		ToolBar tb = new HToolBar(this, SWT.NONE);
		tb.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if(mnuExp != null && !mnuExp.isDisposed()) {
					mnuExp.dispose();
				}
			}
		});
		// 展开/折叠
		ToolItem tiExp = WidgetFactory.createToolItem(tb, "展开/折叠");
		tiExp.addListener(SWT.Selection, new Listener() {
			private void buildMenu() {
				if(curItem == null) {
					return;
				}
				// Labels are indexed by depth: 0 project, 1 sub project, 2 unit project, 3
				// division.
				String[] level = { "工程", "单项工程", "单位工程", "分部工程" };
				boolean isUnitCost = true;
				IBaseItem root = curItem.getRoot();
				if(root instanceof Project) {
					isUnitCost = ((Project)root).isUnitCost();
				}

				// 当前项目等级
				int start = 0;
				// Items of any other type keep start 0 and get the full four-entry menu.
				if(curItem instanceof Project) {
					start = 0;
				}else if(curItem instanceof SubProject) {
					start = 1;
				}else if(curItem instanceof UnitProject) {
					start = 2;
				}				
				int end = 3;
				if(start > end) {
					return;
				}				
				for(int i = start; i <= end; i++) {
					MenuItem mi = new MenuItem(mnuExp, SWT.NONE);
					mi.setText(level[i]);
					// Menu data is the expand depth relative to the current item; for a SubProject
					// (start 1) the entries get 1, 2 and 3, or 4 for the last one when the root
					// project is unit cost (or when the root is not a Project).
					if(i == end && isUnitCost) {
						mi.setData(i - start + 2);
					}else {
						mi.setData(i - start + 1);
					}
					mi.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							if(e.widget instanceof MenuItem) {
								MenuItem item = (MenuItem)e.widget;
								Integer data = (Integer)item.getData();
								// Collapsing first makes a shallower choice close levels a deeper
								// choice had opened.
								gridTreeViewer.collapseAll();
								gridTreeViewer.expandToLevel(data);								
							}
						}
					});
				}						
			}
			public void handleEvent(Event event) {
				ToolItem item = (ToolItem)event.widget;
				Rectangle bounds = item.getBounds();
				// Anchors the menu just below the tool item, in display coordinates.
				Point point = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
				if(mnuExp != null && !mnuExp.isDisposed()) {
					mnuExp.dispose();
				}
				mnuExp = new Menu(tb);
				buildMenu();
				mnuExp.setLocation(point);
				mnuExp.setVisible(true);
			}			
		});
		// 显示/隐藏列
		ToolItem tiShowHideCol = WidgetFactory.createToolItem(tb, "显示/隐藏列");
		tiShowHideCol.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {				
				GridGroupConfigDialog dialog = new GridGroupConfigDialog(
						Display.getCurrent().getActiveShell(), gridTreeViewer, schemeName);
				dialog.open();
			}
		});
		// 导出Excel
		ToolItem tiExpXls = WidgetFactory.createToolItem(tb, "导出Excel", "Excel.png");
		tiExpXls.addSelectionListener(new SelectionAdapter() {
			private String openExportExcelDialog(String defName) {
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setText("导出Excel到");
				dialog.setOverwrite(true);
				dialog.setFilterExtensions(new String[] { "*.xls" });
				dialog.setFilterNames(new String[] { "Excel文件(*.xls)" });
				dialog.setFileName(defName);
				return dialog.open();
			}			
			public void widgetSelected(SelectionEvent e) {				
				String filePath = openExportExcelDialog("造价分析");
				// Export runs only when a non-empty file name comes back from the chosen path, so
				// a cancelled dialog does nothing.
				String fileName = FileUtil.getFileNameIncludeExt(filePath, ".xls");
				if(StringUtil.isStringEmptyOrNull(fileName)) {
					return;
				}
				// Writes the grid's current contents to the chosen file.
				SimpleGridExcelExporter exp = new SimpleGridExcelExporter(grid);
				exp.export(fileName);
			}
		});
	}

}
