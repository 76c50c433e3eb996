/*
 * Shows a maximised two-pane dialog for analysing a project's 发包价. The left pane is a tree grid of
 * the project and its children, and the right pane is a grid of the FBJCostTab that belongs to the
 * selected item. The dialog passes itself as the IFBJProvider to both grids, and the two grids
 * share its currentItem field. selectionChange sets currentItem, finds the matching cost tab and
 * feeds it to the right grid, then, when the project is not in auditing, starts editing the left
 * grid's last column. afterSetKValue recalculates the project and redraws the right grid.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.FBJCostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ProjectFBJAnalyseDialog extends CommonDialog implements IFBJProvider{	
	private Project project;//工程
	private CostItem currentItem;//当前
	/**
	 * Copied from the project when the dialog is built. It decides two things: whether UnitProject
	 * or SpecListing children become the default selection, and which item types carry a cost tab.
	 */
	private boolean isUnitCost;//单位工程还是标段
	// 左侧树表格
	private FBJProjectGridComposite prjGridComposite;
	/**
	 * Built in createDialogArea after the left grid, so it is null until then; afterSetKValue and
	 * selectionChange both use it.
	 */
	private FBJCostTabGridComposite fbjGridComposite;

	@Override
	public Project getProject() {
		return project;
	}

	@Override
	public CostItem getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(CostItem currentItem) {
		this.currentItem = currentItem;
	}

	public boolean isUnitCost() {
		return isUnitCost;
	}

	public ProjectFBJAnalyseDialog(Shell parentShell,Project project) {
		super(parentShell);
		setShellStyle(getShellStyle()|SWT.CLOSE|SWT.TITLE|SWT.BORDER|SWT.RESIZE|SWT.MAX);
		this.project = project;
		isUnitCost = project.isUnitCost();
	}
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		HSimpleSashForm sashForm = new HSimpleSashForm(container, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		//树表格
		String fbjPrjGridSchemeName = "projectFBJGridScheme.xml";
		String fbjGridSchemeName = "fbjCostTabGridScheme.xml";
		// In auditing, both grids load the audit scheme files instead of the normal ones.
		if(project.isInAuditing()){
			fbjPrjGridSchemeName = "auditProjectFBJGridScheme.xml";
			fbjGridSchemeName = "auditFbjCostTabGridScheme.xml";
		}
		prjGridComposite = new FBJProjectGridComposite(sashForm, this,fbjPrjGridSchemeName);
		prjGridComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The project is wrapped in a one-element list so that it shows as the single root row;
		// expandAll then opens every level below it.
		prjGridComposite.setInput(CollectionUtil.createList(project));
		prjGridComposite.getGridTreeViewer().expandAll();
		
		//发包价
		fbjGridComposite = new FBJCostTabGridComposite(sashForm,this,fbjGridSchemeName);
		fbjGridComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The tree gets a third of the width and the cost tab grid gets two thirds.
		sashForm.setWeights(new int[]{33,67});
		
		setDefalutSelect();
		return container;
	}

	private void  setDefalutSelect(){
		//默认第一个，如果有的话，如果没有使用工程
		Class<?> type = isUnitCost?UnitProject.class:SpecListing.class;
		List<?> children = project.getChildrenByClass(type);
		currentItem = CollectionUtil.isEmpty(children)?project:(CostItem)children.get(0);
		//默认选中
		prjGridComposite.initData(currentItem);
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null leaves the dialog with no button bar, so it is closed through the shell's
		// close button.
		return null;
	}
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("工程发包价分析表");
	}
	@Override
	protected Point getInitialSize() {
		return new Point(1100, 700);
	}
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		getShell().setMaximized(true);
	}
	/**
	 * 设置了发包价系数后
	 */
	public void afterSetKValue(){
		// The whole project is recalculated first so the refreshed grid shows totals based on the
		// new coefficient. deselectAll clears a selection that may point at stale rows.
		project.calc();
		fbjGridComposite.getGrid().deselectAll();
		fbjGridComposite.getGridTreeViewer().refresh();
	}
	/**
	 * 选中项改变
	 * @param selectedItem
	 */
	public void selectionChange(CostItem selectedItem){
		currentItem = selectedItem;
		// On a null selection, currentItem becomes null and the right grid keeps its previous
		// input.
		if(currentItem==null){
			return;
		}
		//1、右侧刷新
		FBJCostTab costTab = getFBJCostTabByItem(currentItem);
		fbjGridComposite.setFBJGridInput(costTab);
		// When no cost tab applies, for example when the project row is selected, the grid header
		// text becomes "清空发包价".
		String fbjCostTabName = costTab==null?"清空发包价":costTab.getName();
		fbjGridComposite.refreshComposite(currentItem,fbjCostTabName,isUnitCost);
		//进入编辑模式
		if(project.isInAuditing()){
			return;
		}
		// Editing is queued with asyncExec so it starts after the current selection event has
		// finished. The runnable reads the currentItem field when it runs, so a later selection
		// change makes it edit the newer item.
		getShell().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				GridTreeViewer gridTreeViewer = prjGridComposite.getGridTreeViewer();
				gridTreeViewer.editElement(currentItem, gridTreeViewer.getGrid().getColumnCount()-1);
			}
		});
	}
	@Override
	public FBJCostTab getCurrentFBJCostTab() {
		return getFBJCostTabByItem(currentItem);
	}
	/**
	 * In unit-cost mode, a UnitProject maps to the cost tab of its first SpecListing child.
	 * Otherwise, a SpecListing maps to its own tab. Any other item, such as the Project, maps to
	 * null.
	 */
	public FBJCostTab getFBJCostTabByItem(CostItem item){
		if(item==null){
			return null;
		}
		FBJCostTab costTab = null;
		if(isUnitCost){
			if(item instanceof UnitProject){
				//单位工程取第一个标段的发包价
				List<SpecListing> children = item.getChildrenByClass(SpecListing.class);
				costTab = children.get(0).getFbjCostTab();
			}
		}else{
			if(item instanceof SpecListing){
				costTab = ((SpecListing)item).getFbjCostTab();
			}
		}
		return costTab;
	}
	@Override
	public void refreshPrjGridTreeViewer() {
		prjGridComposite.refreshGridTreeViewer();
	}
	
}
