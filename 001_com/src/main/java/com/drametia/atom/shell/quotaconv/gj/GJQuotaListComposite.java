/*
 * Edits the component quotas that hang under a cloned material, shown as grid rows with a footer
 * that carries the material name and the sum of the quota totals. The add, replace and delete
 * actions all change cloneMate and then go through refreshAndRetarget. That method refreshes the
 * viewer, reselects a row and fires a Selection event, so the detail pane always follows the
 * focused row. setDetailComposite must be called before setInput, because setInput fires that
 * event and the listener uses detailComposite without a null check. applyItem, also set by
 * setInput, supplies the price-file support, the cost tab and the project parameters for every new
 * quota.
 */
package com.drametia.atom.shell.quotaconv.gj;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.ComponentQuota;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateApplyRangeFirstHandler;
import com.drametia.atom.shell.speclisting.gridcomposite.editingsupport.CalcTypeListingGridEditingSupport;
import com.drametia.atom.transfer.listing.model.GJQuotaDataModel;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.ColumnFooterRender;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.grid.intf.IColumnFooterProvider;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.intf.IRefreshable;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class GJQuotaListComposite extends BaseGridComposite implements IRefreshable{
	
	/**
	 * Receives the focused quota, or null. It stays null until setDetailComposite is called.
	 */
	private GJQuotaDetailComposite detailComposite;
	
	/**
	 * Holds the quota rows being edited. Both footer renderers read it while painting, so it must
	 * be set before the footer is drawn.
	 */
	private Material cloneMate;
	
	/**
	 * Its root is cast to Project in doAdd and doReplace, so a root of any other type fails there.
	 */
	private CostItem applyItem;
	
	private GJQuotaDataViewer dataViewer;

	public GJQuotaListComposite(Composite parent) {
		super(parent, "gjQuotaGridScheme.xml", SWT.NONE);
	
		setContentProvider(new GJQuotaContentProvider());
		dataViewer = new GJQuotaDataViewer();
		// Registered only for ComponentQuota, matching the only row type the grid edits.
		registDataViewer(dataViewer, new Class[] {ComponentQuota.class});
		
		/**
		 * 设置单元格编辑类型
		 */
		columnGenerator.setEditingSupport("calcType", 
				new CalcTypeListingGridEditingSupport(gridTreeViewer,columnGenerator.getDataViewers()){
			@Override
			public boolean canEdit(Object element) {
				// Only quota rows get a calcType editor; other rows stay read-only in that column.
				return element instanceof ComponentQuota;
			}
			
			@Override
			public CellEditor getCellEditor(Object element) {
				//结算类别
				if (element instanceof ComponentQuota) {
					// The combo items are reset on each edit because the shared combo editor could
					// still hold a different item list.
					comboxEditor.setItems(quotaCalcTypeItems);
				}
				return comboxEditor;
			}
		});
		
		//合计行
		GridColumn col = this.getColByField("name");
		if(col!=null)
			col.setFooterRenderer(getNameFooterRender());
		col = this.getColByField("total");
		if(col!=null)
			col.setFooterRenderer(getTotalFooterRender());
		
		//Delete键删除
		grid.addKeyListener(new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				// SWT.DEL is the character of the Delete key, so the keyboard and the delete
				// button share the same delete and retarget path.
				if(e.character == SWT.DEL) {
					delQuota();
				}
				super.keyPressed(e);
			}
		});
	}
	
	@Override
	protected void buildGridTreeViewer(Composite parent) {
		super.buildGridTreeViewer(parent);
		// Runs after the base builds the grid, so the name and total footer renderers set in the
		// constructor are actually shown.
		grid.setFooterVisible(true);
	}
	
	private ColumnFooterRender getNameFooterRender() {
		return new ColumnFooterRender(new IColumnFooterProvider() {

			@Override
			public String getColumnFooterText() {
				
				// String.valueOf turns a null name into the text "null" instead of throwing.
				return new StringBuilder(String.valueOf(cloneMate.getName())).append("(合计)").toString();
			}

			@Override
			public int getFooterAlignment() {
				return SWT.CENTER;
			}
		});
	}
	private ColumnFooterRender getTotalFooterRender() {
		return new ColumnFooterRender(new IColumnFooterProvider() {
			
			@Override
			public String getColumnFooterText() {
				// Every child is cast to CostItem. A material with no quotas shows an unformatted
				// "0"; otherwise, for example, totals of 1.5 and 2.25 give 3.75, formatted to
				// three digits.
				List<BaseItem> gjQuotas = cloneMate.getQuotaChildren();
				
				if(CollectionUtil.isEmpty(gjQuotas)) {
					return "0";
				}else {
					double total = 0d;
					for(BaseItem _gjQuota : gjQuotas) {
						CostItem gjQuota = (CostItem)_gjQuota;
						total = total + gjQuota.getTotal();
					}
					return StringUtil.formatDecimalKeep3Digits(total);
				}
			}
			
			@Override
			public int getFooterAlignment() {
				return SWT.RIGHT;
			}
		});
	}
	
	@Override
	public Composite createBottomPart(Composite parent) {
		Composite cmpContainer = new Composite(parent,SWT.NONE);
		GridLayout layout = new GridLayout(3,false);
		layout.marginHeight = 0;
		cmpContainer.setLayout(layout);
		cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		WidgetFactory.createButton(cmpContainer, "添加",new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passes -1 as the position handed to assembleGJQuota, whereas replace passes the
				// selected row index.
				refreshAndRetarget(doAdd(-1));
			}
		});
		WidgetFactory.createButton(cmpContainer, "替换",new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				//替换
				refreshAndRetarget(doReplace());
			}
		});
		WidgetFactory.createButton(cmpContainer, "删除",new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				//删除
				delQuota();
			}
		});
		return cmpContainer;
	}
	
	/**
	 * @param cloneMate 构件材料
	 */
	public void setInput(CostItem applyItem,Material cloneMate) {
		// Both fields are assigned before super.setInput so that the footers and doAdd see the new
		// material and apply item.
		this.applyItem = applyItem;
		this.cloneMate = cloneMate;
		
		dataViewer.setApplyItem(applyItem);
		super.setInput(cloneMate);
		// With no quotas, nothing is selected and the detail pane is not updated here.
		if(!cloneMate.hasChildren()) {
			return;
		}
		
		// Puts focus on column 1 of the first row, then fires Selection by hand, since
		// programmatic selection in SWT sends no event; the listener then shows the first quota in
		// the detail pane.
		grid.setCellSelection(new Point(1, 0));  
		grid.setFocusColumn(grid.getColumn(1));  
		grid.setFocusItem(grid.getItem(0));  
		grid.notifyListeners(SWT.Selection, new Event());  
		
	}

	@Override
	protected void registerGridEvent() {
		super.registerGridEvent();
		grid.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				//注册选中事件
				GridItem focusItem = grid.getFocusItem();
				if(focusItem == null) {
					detailComposite.updateQuota(null);
				}else {
					detailComposite.updateQuota((ComponentQuota)focusItem.getData());
				}
			}
		});
	}
	
	public void setDetailComposite(GJQuotaDetailComposite detailComposite) {
		this.detailComposite = detailComposite;
	}
	
	/**
	 * 添加构件定额
	 * index 需要添加的位置
	 */
	protected ComponentQuota doAdd(int index) {
		SelectGJQuotaDialog  selectGJQuotaDialog = new SelectGJQuotaDialog(getShell());
		// Returns null when the dialog is cancelled or nothing was chosen, and callers treat null
		// as nothing added.
		if(selectGJQuotaDialog.open() == Window.OK) {
			GJQuotaDataModel selGJQuota = selectGJQuotaDialog.getSelGJQuota();
			if(selGJQuota == null) {
				return null;
			}
			
			IPriceFileSettingSupport priceFileSupport = null;
			//如果是定额直接向上找单位工程
			if(applyItem instanceof Quota) {
				priceFileSupport = (IPriceFileSettingSupport)applyItem.getOwnerByClass(UnitProject.class);
			}else if(applyItem instanceof IPriceFileSettingSupport){
				priceFileSupport = (IPriceFileSettingSupport)applyItem;
			}
				
			MaterialList materialList = ((Project)applyItem.getRoot()).getMaterialList();
			MateApplyRangeFirstHandler handler =
					new MateApplyRangeFirstHandler("", "", priceFileSupport, materialList);
			
			//替换还是添加构件组成，都是添加一笔构件定额记录
			ComponentQuota assembleGJQuota = handler.assembleGJQuota(cloneMate,selGJQuota,index);
			// The cost tab comes from applyItem, whether the call is an add or a replace.
			assembleGJQuota.setCostTab(CostItemUtil.getGJQuotaCostTab(applyItem));
			
			//数量计算
			IProjectParam projectParam = ((Project)applyItem.getRoot()).getProjectParam();
			// Computes the quantity of the new quota right away, so it arrives in the grid with
			// values.
			assembleGJQuota.calc(projectParam);
			
			return assembleGJQuota;
		}else {
			return null;
		}
	}
	
	/**
	 * Returns the grid index of the first selected row in UI order, or -1 after an info message
	 * when nothing is selected. Quotas are collected first and deleted afterwards, so the
	 * deletions cannot disturb the walk over the selected items.
	 */
	private int doDelete(){
		List<GridItem> selectItems = GridUtil.getSelectedItemsByUIOrder(gridTreeViewer);
		if(CollectionUtil.isEmpty(selectItems)) {
			DialogAssistant.openInfomation("请选中要删除的构件定额");
			return -1;
		}
		int result = grid.indexOf(selectItems.get(0));
		List<ComponentQuota> gjQuotas = new ArrayList<ComponentQuota>();
		for(GridItem gridItem : selectItems) {
			Object gData = gridItem.getData();
			if(gData instanceof ComponentQuota) {
				gjQuotas.add((ComponentQuota)gData);
			}
			
		}
		
		for(ComponentQuota componentQuota : gjQuotas) {
			cloneMate.delete(componentQuota);
		}
		return result;
	}
	/**
	 * 替换哪个记录 
	 */
	private ComponentQuota doReplace() {
		List<GridItem> selectItems = GridUtil.getSelectedItemsByUIOrder(gridTreeViewer);
		if(CollectionUtil.isEmpty(selectItems)) {
			DialogAssistant.openInfomation("请选择需要替换的构件定额");
			return null;
		}
		if(selectItems.size() > 1) {
			DialogAssistant.openInfomation("请选择一个需要替换的构件定额");
			return null;
		}
		// Reached only with exactly one selected row, so the selection index identifies the quota
		// to replace.
		int selectionIndex = grid.getSelectionIndex();
		ComponentQuota quota = (ComponentQuota)(grid.getItem(selectionIndex).getData());
		//第一步 ： 获取数量表达式
		String qtyExp = quota.getQtyExprStr();
		
		//第二步：添加新的构件定额，然后删除原构件定额
		ComponentQuota doAdd = doAdd(selectionIndex);
		if(doAdd != null) {
			cloneMate.delete(quota);
			//设置原来的数量
			doAdd.setQtyExp(qtyExp);
			IProjectParam projectParam = ((Project)applyItem.getRoot()).getProjectParam();
			// Recalculated a second time because the quantity expression has changed since the
			// calc in doAdd.
			doAdd.calc(projectParam);
		}
		
		return doAdd;
	}
	
	private void refreshAndRetarget(ComponentQuota quota) {
		// The focus column is kept so that after the refresh the cursor stays in the same column,
		// falling back to column 0.
		GridColumn focusColumn = grid.getFocusColumn();  
		if(focusColumn == null) {
			focusColumn = grid.getColumn(0); 
		}
		
		grid.deselectAll();
		gridTreeViewer.refresh();
		//默认选中单元格
		if(quota == null && cloneMate.subSize() > 0) {
			quota = (ComponentQuota)cloneMate.getItem(0);
		}
		if(quota != null) {
			gridTreeViewer.setSelection(new StructuredSelection(quota));
			// The row comes from the selection just set and the column from the saved focus
			// column. The manual Selection event then updates the detail pane.
			grid.setCellSelection(new Point(grid.indexOf(focusColumn), grid.getSelectionIndex()));  
			grid.setFocusItem(grid.getSelection()[0]);  
			grid.notifyListeners(SWT.Selection, new Event()); 
		}else {
			//没有了定额，刷新右下方的几个框框
			detailComposite.updateQuota(null);
		}
	}
	
	@Override
	public void performRefresh() {
		// Registered by the dialog as a refresh control of the detail pane, so edits made there
		// are shown in this grid.
		GridUtil.refreshGrid(gridTreeViewer);
	}
	
	/**
	 * 删除之后定位的行
	 */
	private void delQuota() {
		// For example, with three rows and the last one (index 2) deleted, two remain, so index 2
		// is clamped to 1 and the new last row is selected. Deleting row 0 instead selects the row
		// that moved into index 0.
		int firstDelIndex = doDelete();
		if(firstDelIndex<0) {
			return;
		}
		ComponentQuota quota = null;
		if(cloneMate.hasChildren()) {
			//删除最后一行，需要选中上一行
			if(firstDelIndex >= cloneMate.subSize()) {
				firstDelIndex = cloneMate.subSize()-1;
			}
			quota = (ComponentQuota)cloneMate.getItem(firstDelIndex);
		}
		refreshAndRetarget(quota);
	}
}
