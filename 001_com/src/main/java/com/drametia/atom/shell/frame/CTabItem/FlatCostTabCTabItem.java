/*
 * Tab item that hosts an IFlatCostTabProvider control and passes selections, refresh requests and
 * common-action status to it. setControl must run first, because it is the only place the provider
 * field is set, and selectionChanged, refreshView and the grid getters all use it. A selected
 * SpecListing, the SpecListing that owns a selected StepCost, or a selected Project becomes the
 * provider's cost tab. Common actions are switched off for the StepCost and QT cost tabs of a
 * project in model mode; otherwise they follow the provider's own status map.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.frame.views.utils.CommonActionUtils;
import com.drametia.atom.shell.frame.views.utils.IBuildCommonActionStatus;
import com.drametia.atom.shell.frame.views.utils.ICommonActionForView;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Control;

/**
 * Title: 已调
 */
public class FlatCostTabCTabItem extends GridViewerCTabItem implements ISelectionTabListener,
		IViewNeedRefresh,IBuildCommonActionStatus {

	/**
	 * Set only by setControl, and stays null until a control that implements IFlatCostTabProvider
	 * is attached.
	 */
	private IFlatCostTabProvider flatCostTabProvider;
	//tab当前对应相应的阶段（编制、审核、造价等）
	private String currentLevel;

	/**
	 * @param parent the parent of this item
	 * @param model TabItemModel
	 */
	public FlatCostTabCTabItem(CTabFolder parent, TabItemModel model, String currentLevel) {
		super(parent, SWT.NONE);
		String tabName = model.getName();
		this.setText(tabName);
		this.currentLevel = currentLevel;
	}

	/**
	 * A control of any other type is ignored: it is not attached, and the tab keeps its previous
	 * control and provider.
	 */
	public void setControl(Control control) {
		//设置状态参数
		if (!(control instanceof IFlatCostTabProvider)) {
			return;
		}
		flatCostTabProvider = (IFlatCostTabProvider) control;
		super.setControl(control);
	}

	@Override
	public void selectionChanged(ISelection selection) {
		if (!(selection instanceof StructuredSelection)) {
			return;
		}

		StructuredSelection item = (StructuredSelection) selection;
		Object firstElement = item.getFirstElement();
		// Only the first selected element is used; the others are ignored.
		if (firstElement instanceof SpecListing) {
			SpecListing specListing = (SpecListing) firstElement;
			flatCostTabProvider.setCostTab(specListing);
			return;
		}
		// A StepCost is shown through its owner, and only when that owner is a SpecListing; any
		// other owner leaves the cost tab unchanged.
		if (firstElement instanceof StepCost) {
			IBaseItem owner = ((StepCost) firstElement).getOwner();
			if (owner instanceof SpecListing) {
				flatCostTabProvider.setCostTab((SpecListing)owner);
			}
		}
		if (firstElement instanceof Project) {
			Project project = (Project) firstElement;
			flatCostTabProvider.setCostTab(project);
		}
	}

	@Override
	public void refreshView() {
		flatCostTabProvider.refreshCostTab();
	}

	public String getCurrentLevel() {
		return currentLevel;
	}

	@Override
	public void buildCommonActionStatus(){
		if(flatCostTabProvider == null) {
			return;
		}
		Project project = ProjectViewUtils.getActiveProject();
		CostTab costTab = flatCostTabProvider.getMainComposite().getCostTab();
		// Example: if the active project is in model mode and the cost tab code is "QT", every
		// common action is disabled and the provider's map is never asked for.
		if (project.isInModel() && costTab != null
				&& (StringUtil.sameStr("StepCost", costTab.getCode()) || StringUtil.sameStr("QT", costTab.getCode()))) {
			CommonActionUtils.setAllCommonActionStatus(false);
			return;
		}
		if(flatCostTabProvider instanceof ICommonActionForView){
			CommonActionUtils.changeCommonActionStatus(flatCostTabProvider.buildCommonActionStatusMap());
		}else{
			CommonActionUtils.setAllCommonActionStatus(false);
		}
	}

    /**
     * Both grid getters delegate to the provider, so setControl must have attached one.
     */
    @Override
    public GridTreeViewer getGridTreeViewer() {
        return flatCostTabProvider.getGridTreeViewer();
    }

    @Override
    public ColumnGenerator getColumnGenerator() {
        return flatCostTabProvider.getColumnGenerator();
    }
}
