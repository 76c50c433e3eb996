/*
 * Shows candidate target quotas as checkable rows, for applying the dialog's focus quota's
 * adjustment to them. Checking a CheckQuota row copies the focus quota's adjustment number into
 * the row's remark and marks it checked. It also clears the same target from the lists of other
 * quotas that share the focus quota's code. Unchecking clears both. After each change the grid is
 * rebuilt, either from the dialog's current list or through the controller's project-chapter view.
 * The dialog passed in supplies the focus quota, the spec quotas, the ignore checkbox, the filter
 * and the quota viewer, so it must be set before any row or button event fires.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.shell.quota.batch.model.CheckQuota;
import com.drametia.atom.shell.ui.locate.Locator;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class ApplyQuotasCheckComposite extends CheckGridComposite {

	/**
	 * 是否综合单价
	 */
	private boolean isUnitCost;
	/**
	 * 是否启用定额工种
	 */
	private boolean calTypeQuota;
	/**
	 * Rebuilds the grid in project-chapter mode when the dialog's "show project" button is
	 * selected.
	 */
	private ApplyAdjToSameQuotasCtrl sameQuotasCtrl;
	/**
	 * Shared dialog state read by every check, refresh and search handler below.
	 */
	private ApplyAdjToSameQuotasDialog sameDialog;
	/**
	 * 是否忽略已定额调整勾选框
	 */
	private HButton btnIngnore;
	
	private HButton btnModifyName;
	
	private ApplyTreeModelContentProvider contentProvider;
	
	public ApplyQuotasCheckComposite(Composite parent, int style, String schemeName
			, boolean isUnitCost, boolean calTypeQuota
			, ApplyAdjToSameQuotasCtrl sameQuotasCtrl
			, ApplyAdjToSameQuotasDialog sameDialog) {
		
		super(parent, style, schemeName);
		this.isUnitCost = isUnitCost;
		this.calTypeQuota = calTypeQuota;
		// The provider is built again here so it reads both flags after they are assigned.
		setContentProvider();
		// Both collaborators are stored only after the super constructor returns, so nothing in
		// the base construction can reach them.
		this.sameQuotasCtrl = sameQuotasCtrl;
		this.sameDialog = sameDialog;
	}

	/**
	 * One viewer type serves every row class. SpecListing rows only get one when the pricing is
	 * not unit cost, so in unit-cost mode they rely on whatever the generator does for an
	 * unregistered class.
	 */
	public void setDataViewer() {
		getColumnGenerator().registDataViewer(Quota.class, new AdjTreeModelDataViewer());
		getColumnGenerator().registDataViewer(CheckQuota.class, new AdjTreeModelDataViewer());
		getColumnGenerator().registDataViewer(Caption.class, new AdjTreeModelDataViewer());
		getColumnGenerator().registDataViewer(StepCost.class, new AdjTreeModelDataViewer());
		getColumnGenerator().registDataViewer(GrpListing.class, new AdjTreeModelDataViewer());
		getColumnGenerator().registDataViewer(Listing.class, new AdjTreeModelDataViewer());
		if (!isUnitCost) {
			getColumnGenerator().registDataViewer(SpecListing.class, new AdjTreeModelDataViewer());
		}
		getColumnGenerator().registDataViewer(ApplyAdjTreeModel.class, new AdjTreeModelDataViewer());
	}
	public void setContentProvider() {
		contentProvider = new ApplyTreeModelContentProvider(isUnitCost, calTypeQuota);
		getGridTreeViewer().setContentProvider(contentProvider);
	}
	@Override
	public Composite createBottomPart(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(container);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(container);;
		
		Composite com1 = super.createBottomPart(container);
		GridDataFactory.fillDefaults().grab(false, false).applyTo(com1);
		btnIngnore = WidgetFactory.createCheckButton(container, "忽略已换算定额", buildIgnoreListener());
		btnModifyName = WidgetFactory.createCheckButton(container, "同时替换定额名称", null);
		
		createBottomToolBar(parent);
		return container;
	}
	@Override
	public void createGridPart(Composite parent) {
		super.createGridPart(parent);
		// The base grid must have created a column keyed "check". The custom renderer draws the
		// boxes, and the grid's own checkbox painting is switched off so they are not drawn twice.
		columnGenerator.getColumnViewers().get("check").getColumn().setCellRenderer(new QuotaCheckCellRender());
		grid.setPaintCheckBox(false);
	}
	/**
	 * 勾选时调用
	 */
	@Override
	public void doBtnCheckAction(){
		boolean status = btnCheck.getSelection();
		GridItem[] items = grid.getItems();
		if (CollectionUtil.isEmpty(items)) return;
		if (!status) {//取消全选
			for (GridItem item : items) {
				handleUncheckAction(item);
			}
			doRefreshGrid();
			return;
		}
		for (GridItem item : items) {
			handleCheckAction(item);
		}
		doRefreshGrid();
		
	}
	/**
	 * 查询检查项
	 */
	private int findCheckQuotaGridItemIndex(GridItem[] items, GridItem item){
		if (CollectionUtil.isEmpty(items) || item == null) return -1;
		int idx = -1;
		for (int index = 0; index < items.length; index++) {
			GridItem gridItem = items[index];
			if (gridItem.getData() instanceof CheckQuota) {
				idx++;
				if (gridItem == item) return idx;
			}
		}
		return idx;
	}
	/**
	 * 底部提示信息
	 */
	protected void createBottomToolBar(Composite container) {
		Composite composite = new Composite(container, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(composite);
		Label label = new Label(composite, SWT.NONE);
		label.setText("提示： 双击或回车定位到选中定额 ；单价高于当前单价显示红色，低于当前单价显示蓝色");
		label.setForeground(ColorUtils.COLOR_BLUE);
	}
	/**
	 * Wires the row-check and locate listeners and sets the layout. Call it once, after the grid
	 * exists. setSelection on the check-all button does not fire a selection event in SWT, so rows
	 * keep their own check state here.
	 */
	public void initCmp() {
		
		//勾选框状态变化
		getGrid().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Only checkbox toggles are handled; plain row selection events fall through.
				if (event.detail == SWT.CHECK) {
					GridItem gridItem = (GridItem) event.item;
					if (!gridItem.getChecked()) {
						handleUncheckAction(gridItem);
						doRefreshGrid();
						return;
					}
					handleCheckAction(gridItem);
					doRefreshGrid();
				}
			}
		});
		//定位
		getGridTreeViewer().addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				GridItem[] items = getGrid().getSelection();
				// Locating needs exactly one selected row; multi-selection does nothing.
				if (items.length != 1) return;
				GridItem item = items[0];
				Object object = item.getData();
				if (object instanceof Quota) {
					CostItem costItem = (CostItem)object;
					IBaseItem parent = costItem.getRoot();
					// A quota whose root is no longer a Project has been detached from the tree,
					// so the user is asked to search again instead of locating.
					if (!(parent instanceof Project)) {
						DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行查找操作以刷新数据");
						return;
					}
					Locator.locateItem((Project)parent, costItem.getIDPath());
				}
				if (object instanceof CheckQuota) {
					CheckQuota checkQuota = (CheckQuota)object;
					CostItem costItem = checkQuota.getQuota();
					IBaseItem parent = costItem.getRoot();
					if (!(parent instanceof Project)) {
						DialogAssistant.openInfomation("要定位的数据可能已被删除，请重新执行查找操作以刷新数据");
						return;
					}
					Locator.locateItem((Project)parent, costItem.getIDPath());
				}
			}
		});
		
		setLayout(LayOutUtil.createFillGridLayout());
		setLayoutData(new GridData(GridData.FILL_BOTH));
		
		getBtnCheck().setSelection(true);
		getGrid().setCellSelectionEnabled(false);
	}
	public HButton getBtnIngnore() {
		return btnIngnore;
	}
	public void setBtnIngnore(HButton btnIngnore) {
		this.btnIngnore = btnIngnore;
	}
	public HButton getBtnModifyName() {
		return btnModifyName;
	}
	public void setBtnModifyName(HButton btnModifyName) {
		this.btnModifyName = btnModifyName;
	}
	/**
	 * The remark takes the focus quota's adjustment number string, so the row shows which
	 * adjustment it will receive. Other rows for the same target are then released.
	 */
	private void handleCheckAction(GridItem item){
		Object object = item.getData();
		if (object instanceof CheckQuota) {
			CheckQuota curChkQuota = (CheckQuota)object;
			curChkQuota.setRemark(sameDialog.getFocusQuota().getAdjustNoString());
			curChkQuota.setCheck(true);
			deleteSameQuotaApplies(curChkQuota);
			return;
		}
	}
	private void handleUncheckAction(GridItem item){
		if (item.getData() instanceof CheckQuota) {
			Object data = item.getData();
			CheckQuota checkQuota = (CheckQuota)data;
			checkQuota.setRemark("");
			checkQuota.setCheck(false);
		}
	}
	/**
	 * 刷新列表
	 */
	private void doRefreshGrid(){
		if (!sameDialog.getBtnShowPrj().getSelection()) {
			//重新刷新列表
			setInput(sameDialog.getCurrentDesQuotas());
		}else{
			sameQuotasCtrl.doShowPrjChapter();
		}
	}
	/**
	 * 取消其他同编码定额对同一目标定额的勾选
	 */
	private void deleteSameQuotaApplies(CheckQuota chkQuota){
		if (chkQuota == null) return;
		Quota curQuota = chkQuota.getQuota();
		for (Quota quota : sameDialog.getSpecQuotas()) {
			if (quota == sameDialog.getFocusQuota()) continue;
			if (!StringUtil.sameStr(quota.getCode(), sameDialog.getFocusQuota().getCode())) continue;
			List<CheckQuota> relQuotas = sameDialog.getCurrentDesQuotas(quota);
			if (CollectionUtil.isEmpty(relQuotas)) continue;
			for (CheckQuota checkQuota : relQuotas) {
				if (checkQuota.getQuota() != curQuota) continue;
				checkQuota.setRemark("");
				checkQuota.setCheck(false);
			}
		}
	}
	//构建忽略已调整勾选框的监听
	public SelectionListener buildIgnoreListener(){
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSearchByAdj();
			}
		};
	}
	/**
	 * 构建定额查询条件，执行查询
	 */
	protected void doSearchByAdj(){
		boolean flag = sameDialog.getBtnIngnore().getSelection();
		sameDialog.setIgnoreHasAdj(flag);
		sameDialog.getFilter().setIgnoreHasAdj(flag);
		refreshQuotas();
	}
	/**
	 * Refreshes the dialog's quota viewer and expands every node so filtered results stay visible.
	 */
	public void refreshQuotas() {
		GridUtil.refreshGrid(sameDialog.getGridViewerQuotas());
		sameDialog.getGridViewerQuotas().expandAll();
	}
}
