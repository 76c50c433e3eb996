/*
 * Tab item for the listing grid, whose title decides which child of a selected SpecListing is
 * shown. On a selection change it resolves a CostItem and checks that it is a listing-type item.
 * It then gives the item to the GrpListingComposite and updates tree visibility and undo/redo
 * state. Finally it chooses the quota database and resets the listing databases for the item's
 * unit project category. currentLevel joins a stage with a suffix taken from the title. setControl
 * must attach the composite first.
 */
package com.drametia.atom.shell.frame.CTabItem;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.frame.CTabItem.config.TabItemModel;
import com.drametia.atom.shell.frame.CTabItem.intf.IRefreshFuncStatus;
import com.drametia.atom.shell.frame.CTabItem.intf.ISelectionTabListener;
import com.drametia.atom.shell.frame.helper.ToolbarStatusHelper;
import com.drametia.atom.shell.frame.views.IViewNeedRefresh;
import com.drametia.atom.shell.frame.views.utils.CommonActionUtils;
import com.drametia.atom.shell.frame.views.utils.IBuildCommonActionStatus;
import com.drametia.atom.shell.frame.views.utils.ICommonActionForView;
import com.drametia.atom.shell.listingconv.query.select.SelectListingComposite;
import com.drametia.atom.shell.quota.composite.QuotaDBComposite;
import com.drametia.atom.shell.speclisting.GrpListingComposite;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.ui.action.CostControlExecuteAction;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.command.memento.IUIBackup;
import com.drametia.basic.ui.command.memento.IUIMemento;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

/**
 * 分部分项工程量清单标签
 * <p>Title: GrpListingCTabItem</p>
 */
public class GrpListingCTabItem extends CTabItem implements ISelectionTabListener,
		IViewNeedRefresh, IUIBackup, IRefreshFuncStatus, IBuildCommonActionStatus {
	/** 分部分项工程量清单 */
	private GrpListingComposite grpListingComposite;
	/**
	 * Tab caption from the model. It is compared against fixed names to pick the level suffix and
	 * the child script shown for a SpecListing.
	 */
	private String title;
	//tab当前对应相应的阶段（编制、审核、造价等）
	private String currentLevel;
	/**
	 * @param parent the parent of this item
	 * @param model TabItemModel
	 */
	public GrpListingCTabItem(CTabFolder parent, TabItemModel model, String currentLevel) {
		super(parent, SWT.NONE);
		title = model.getName();
		this.setText(title);
		// Must come after title is assigned, because setCurrentLevel reads title.
		setCurrentLevel(currentLevel);
	}

	public void setControl(Control control) {
		if (!(control instanceof GrpListingComposite)) {
			return;
		}

		grpListingComposite = (GrpListingComposite) control;
		super.setControl(control);
	}

	/**
	 * Example: stage "编制" on the "分部分项清单" tab gives "编制_GrpListing", and on "措施项目清单" it gives
	 * "编制_StepCost". Any other title keeps the stage as it is. The comparison ignores case.
	 */
	private void setCurrentLevel(String curLevel){
		currentLevel=curLevel;
		if("分部分项清单".equalsIgnoreCase(title)){
			currentLevel+="_GrpListing";
		}else if("措施项目清单".equalsIgnoreCase(title)){
			currentLevel+="_StepCost";
		}
	}

	public void selectionChanged(ISelection selection) {
		if(grpListingComposite == null){
			return;
		}
		if (!(selection instanceof StructuredSelection)) {
			return;
		}
		//删除被组价项目，刷新不及时，此处可有操作
		grpListingComposite.resetAdjQtyByRatio();


		StructuredSelection item = (StructuredSelection) selection;
		Object element=item.getFirstElement();
		// In a unit-cost project, a selected UnitProject is replaced by its first child item.
		if (element instanceof com.drametia.atom.cost.business.project.UnitProject) {
			UnitProject unit=(UnitProject)element;
			IBaseItem tmpProject=unit.getRoot();
			if(tmpProject instanceof Project){
				Project project=(Project)tmpProject;
				if(project.isUnitCost()){
					element=unit.getItem(0);
				}
			}
		}
		CostItem selectItem=(CostItem)element;
		// A null first element, as from an empty selection, stops processing here.
		if(selectItem==null){
			return;
		}
		Project project = (Project) selectItem.getRoot();
		if(!canChanged(element)){
			//工料机显示时，关闭可撤销相关图标
			ToolbarStatusHelper.diposeUndoRedoAction(project);
			return;
		}
		// For a Caption, the level is rebuilt from the runtime class's simple name instead of the
		// constructor's stage. For example, a plain Caption on the "分部分项清单" tab gives
		// "Caption_GrpListing".
		if(selectItem instanceof Caption){
			setCurrentLevel(selectItem.getClass().getSimpleName());
		}
		selectionChanged(project, selectItem);

		doSetSelQuotaDBNListingDB(selectItem);

        //刷新工料机数据头问题。
        if ("分部分项清单".equalsIgnoreCase(title) || "措施项目清单".equalsIgnoreCase(title)) {
            grpListingComposite.refreshSysMaterialComposite();
        }
	}

	/**
	 * Returns true only for SpecListing, GrpListing, StepCost and Caption elements.
	 */
	private boolean canChanged(Object element) {
		if(!(element instanceof SpecListing)&&!(element instanceof GrpListing)&&!(element instanceof StepCost)){
			if(!(element instanceof Caption)){
				return false;
			}
		}
		return true;
	}

	/**
	 * 处理item的树和可撤销操作
	 * @param project
	 * @param selectItem
	 */
	private void selectionChanged(Project project,CostItem selectItem){
		// A SpecListing is shown through a named child script: "FX" as a GrpListing on the
		// "分部分项清单" tab, or "CS" as a StepCost on the "措施项目清单" tab. If that script is missing or of
		// another type, nothing changes.
		if(!(selectItem instanceof SpecListing)){
			doChanged(project, selectItem);
		}else{
			if("分部分项清单".equalsIgnoreCase(title)){
				IScript isc=selectItem.getObjectByName("FX");
				if(isc instanceof GrpListing){
					doChanged(project, (GrpListing)isc);
				}
			}else if("措施项目清单".equalsIgnoreCase(title)){
				IScript isc=selectItem.getObjectByName("CS");
				if(isc instanceof StepCost){
					doChanged(project, (StepCost)isc);
				}
			}else{
				//工料机显示时，关闭可撤销相关图标
				ToolbarStatusHelper.diposeUndoRedoAction(project);
			}
		}
	}
	/**
	 * Tree visibility is set for the item before the composite receives it. After that, the
	 * project's feature-lock flag is applied and the undo/redo buttons are refreshed.
	 */
	private void doChanged(Project project, CostItem selectItem){
		if(grpListingComposite!=null){
			GridTreeViewer gridTreeViewer = grpListingComposite.getListingGridComposite().getGridTreeViewer();
			CostControlExecuteAction.changeVisible(gridTreeViewer,selectItem);
			grpListingComposite.setCostItem(selectItem);
			grpListingComposite.initProjectFeatureText(project.isListingFeatureLock());
			ToolbarStatusHelper.refreshUndoRedoAction();
		}
	}


	/**
	 * Candidate database names come from the global parameter keyed by the category value, with
	 * "17" prefixed for 17 cost-quota items, split on ';'. If that parameter is absent, they come
	 * from the names under the matching option in the "工程信息" option list; when there is no such
	 * option, the list is empty.
	 */
	private void doSetSelQuotaDBNListingDB(CostItem costItem){
		CondSet allCondSet = new CondSet(null, null);
		costItem.getAllCondSet(allCondSet);
		String specListingType=allCondSet.getCondValue("单位工程类别");

        boolean is17Cost = CostQuotaUtil.is17CostQuota(costItem);

        if (is17Cost) {
            specListingType = "17" + specListingType;
        }

        String dbs = GlobalParams.getParams().getProperty(specListingType);


        String[] dbArray = null;
		if(dbs!=null){
			dbArray=dbs.split(";");
		}else{
			List<String> stringList = new ArrayList<>();
			Option option = SystemOption.getOptionList("工程信息").getOptionByName(specListingType);
			if(option!=null){
				option.getNameList(stringList);
			}
			dbArray=stringList.toArray(new String[]{});
		}

		final QuotaDBComposite dbComposite=grpListingComposite.getQuotaDBComposite();

		final String curSpecName=dbComposite.getSelect();
		String specName=curSpecName;

		// The first candidate with a known quota database code wins. Example: for "A;B" where only
		// B has a code, B is selected. If no candidate has a code, the current selection stays.
		if(dbArray!=null&&dbArray.length>0){
			for (String dbName : dbArray) {
				if(QuotaDefSingleton.getQuotaDBCode(dbName)!=null){
					specName=dbName;
					break;
				}
			}
		}

		// selectItem is called only when the chosen name differs from the current one.
		if(!curSpecName.equals(specName)){
			dbComposite.selectItem(specName);
		}

		// 重新设置清单库列表
		SelectListingComposite listingComposite = grpListingComposite.getListingComposite();

		// The listing database list is reset at index 0 on each accepted selection. This step is
		// skipped when the listing composite is absent or disposed.
		if(null != listingComposite && !listingComposite.isDisposed()){
			listingComposite.setListingDBs(0,
                    ProjectHelperManager.getListingDBs().toArray(new IListingService.ListingDBDef[]{}));
		}

	}

	/**
	 * Refreshes the grid first, then calls updateObservers on the grid composite.
	 */
	public void refreshView() {
		ListingGridComposite listingGridComposite = grpListingComposite.getListingGridComposite();
		GridTreeViewer gridTreeViewer = listingGridComposite.getGridTreeViewer();
        GridUtil.refreshGrid(gridTreeViewer);
        listingGridComposite.updateObservers();
	}

	public GrpListingComposite getGrpListingComposite() {
		return grpListingComposite;
	}

	@Override
	public IUIMemento backup() {
		return grpListingComposite.backup();
	}

	public String getCurrentLevel() {
		return currentLevel;
	}

	/**
	 * With no composite attached, the common-action state is left as it is. A composite that is
	 * not an ICommonActionForView gets all actions switched off.
	 */
	@Override
	public void buildCommonActionStatus(){
		if(grpListingComposite == null){
			return;
		}
		if(grpListingComposite instanceof ICommonActionForView){
			CommonActionUtils.changeCommonActionStatus(grpListingComposite.buildCommonActionStatusMap());
		}else{
			CommonActionUtils.setAllCommonActionStatus(false);
		}
	}

	@Override
	public void refreshFuncStatus() {
		grpListingComposite.refreshFuncStatus();
	}

}
