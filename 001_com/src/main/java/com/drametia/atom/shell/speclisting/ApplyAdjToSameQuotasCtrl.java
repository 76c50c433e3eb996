/*
 * Drives the dialog that copies one source quota's adjustments onto matching quotas elsewhere in
 * the project. SWT listeners send button clicks to handlers, which update the dialog's viewer
 * filter and refresh the quota grid. doApplyAdjAction gathers the ticked target quotas and
 * adjustments into undoable commands and runs them as one macro. All state lives in the dialog
 * passed to the constructor, and every call reads its buttons, current position and check lists
 * afresh. initTreeData and addTreeData fill the virtual projects that the project-view mode shows,
 * by walking each target quota's owner chain upward into ApplyAdjTreeModel nodes.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjust;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.command.quota.ModifyQuotaNameCommand;
import com.drametia.atom.shell.command.speclisting.ApplyAdj2SameQuotaCommand;
import com.drametia.atom.shell.command.speclisting.SyncQuotaNameToSysMateCommand;
import com.drametia.atom.shell.quota.batch.model.CheckAdjust;
import com.drametia.atom.shell.quota.batch.model.CheckQuota;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public class ApplyAdjToSameQuotasCtrl {
	
	/**
	 * Owning dialog; it supplies every widget, selection flag and quota list the handlers read and
	 * write.
	 */
	private ApplyAdjToSameQuotasDialog sameDialog;

	public ApplyAdjToSameQuotasCtrl(ApplyAdjToSameQuotasDialog sameDialog) {
		super();
		this.sameDialog = sameDialog;
	}

	public SelectionListener buildSelectRangeListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSelectionPosition();
			}
		};
	}
	
	public SelectionListener buildSameNameListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSearchByName();
			}
		};
	}
	
	
	public SelectionListener buildShowPrjListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doShowPrjChapter();
			}
		};
	}

	/**
	 * Switches the quota grid between the flat list of candidate CheckQuotas and the
	 * virtual-project tree. The selection is cleared first so no stale row stays selected when the
	 * input changes.
	 */
	protected void doShowPrjChapter() {
		boolean isShow = sameDialog.getBtnShowPrj().getSelection();
		sameDialog.getGridViewerQuotas().getGrid().deselectAll();
		if(isShow == false) {
			List<CheckQuota> checkQuotas = sameDialog.getCurrentDesQuotas();
			sameDialog.getGridViewerQuotas().setInput(checkQuotas);
		}else {
			sameDialog.getGridViewerQuotas().setInput(sameDialog.getCurVirProject());
		}
		sameDialog.getGridViewerQuotas().expandAll();
	}
	
	/**
	 * Shows the current position as a slash path and points the filter at it, which also
	 * recomputes the filter's quota cache for that position, then redraws the grid in its current
	 * mode.
	 */
	public void createRightData() {
		sameDialog.getTxtPosition().setText(getPosition(sameDialog.getCurrentPosition()));
		sameDialog.getFilter().setCurrentPosition(sameDialog.getCurrentPosition());
		doShowPrjChapter();
	}

	/**
	 * Applies same-name filtering only when the checkbox is ticked; an unticked box leaves the
	 * filter as it is.
	 */
	protected void doSameName() {
		boolean isChecked = sameDialog.getBtnSameName().getSelection();
		if(isChecked) {
			doSearchByName();
		}
	}

	/**
	 * Returns false without running anything when no ticked target passes getSelectedQuotas.
	 * Rename commands are queued ahead of the apply command, so the macro renames before it
	 * applies adjustments.
	 */
	public boolean doApplyAdjAction(List<Tuple<Quota,List<CheckQuota>>> applyList) {
		boolean result = false;
		List<UndoableCommand> commands = new ArrayList<UndoableCommand>();
		
		Quota focusQuota = sameDialog.getFocusQuota();
		Tuple<Quota,List<CheckQuota>> tuple = sameDialog.getCurrentDesTuple(focusQuota);
		Quota quota = tuple.left();
		List<Quota> quotas = getSelectedQuotas(quota);  //指定定额
		if(CollectionUtil.isEmpty(quotas)){
			return  result;
		} 
		// When the source has no adjustments, an empty adjustment list is passed and append is
		// forced off.
		boolean emptyAjusts = sameDialog.isEmptyAjusts(quota);
		List<QuotaAdjust> adjList = emptyAjusts == true ? new ArrayList<QuotaAdjust>() 
				: getCheckedAdj(quota);  //换算列表
		boolean append = emptyAjusts == true ? false : sameDialog.getBtnAdd().getSelection(); 
		
		// Snapshots the source quota's adjustment expressions before any command runs and hands
		// them to the apply command.
		List<String> oldQAdjExprs = new ArrayList<String>();
		List<QuotaAdjust> oldQadjs = quota.getQuotaAdjustList().getAdjList();
		for (QuotaAdjust qa : oldQadjs) {
			oldQAdjExprs.add(qa.getAdjExpr());
		}
		commands.addAll(getCommands(quotas,quota));
		ProgressDialog dialog = new ProgressDialog(sameDialog.getShell(), "应用换算");
		try {
			// The apply command is built inside the runnable so it gets a JobProgress wrapping the
			// dialog's monitor, sized to the number of target quotas.
			dialog.run(true, false, new IRunnableWithProgress() {
				
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("应用定额换算中…", quotas.size());
					IProgressTool progressTool = new JobProgress(monitor);
					commands.add(new ApplyAdj2SameQuotaCommand(progressTool,quota,quotas,adjList,oldQAdjExprs,append));
					monitor.done();
				}
			});
			result = true;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// The return value comes from the macro's success, so a failed macro yields false.
		result = executeAsMacro("应用定额的换算到相同定额",commands).success();
		
		return result;
	}

	/**
	 * Produces rename commands only when the modify-name box is ticked and the project's
	 * quota-name lock is off; otherwise it returns an empty list. Each target gets one name
	 * command plus any material sync commands from setQuotaName.
	 */
	private List<UndoableCommand> getCommands(final List<Quota> quotas,Quota quota) {
		List<UndoableCommand> commands = new ArrayList<UndoableCommand>();
		if(!sameDialog.getBtnModifyName().getSelection()) {
			return commands;
		}
		// The cast requires the source quota's root to be a Project.
		Project project = (Project)quota.getRoot();
		if(project.isQuotaNameLock()) {
			return commands;
		}
		String name = quota.getName();
		for (Quota desQuota : quotas) {
			commands.add(new ModifyQuotaNameCommand(desQuota, name));
			setQuotaName(desQuota, name, commands);
		}
		return commands;
	}

	/**
	 * Queues material-rename commands for a target whose name differs from value. The check runs
	 * while the ModifyQuotaNameCommand is still only queued, so it compares against the old name.
	 * Contents with no material are skipped. Type "Z" is collected when isRenameZC is on and "SB"
	 * when isRenameSB is on. Each list is handled separately, so a quota can get up to two sync
	 * commands.
	 */
	@SuppressWarnings("unchecked")
	private void setQuotaName(Quota quota, String value, List<UndoableCommand> commands) {
		if(StringUtil.sameStr(value, quota.getName())) {
			return;
		}
		List<Content> contents = quota.getChildrenByClass(Content.class);
		if(CollectionUtil.isEmpty(contents)) {
			return;
		}
		List<Content> zcLists = new ArrayList<Content>();
		List<Content> sbLists = new ArrayList<Content>();
		boolean renameZC = CostItemUtil.isRenameZC();
		boolean renameSB= CostItemUtil.isRenameSB();
		for (Content content : contents) {
			Material material = content.getMaterial();
			if(material == null) {
				continue;
			}
			String rcjType = material.getRCJType();
			if("Z".equals(rcjType) && renameZC) {
				zcLists.add(content);
			}else if("SB".equals(rcjType) && renameSB) {
				sbLists.add(content);
			}
		}
		dealRenameMate(zcLists, quota, value, commands);
		dealRenameMate(sbLists, quota, value, commands);
	}

	/**
	 * A single candidate is used directly. Several candidates open a dialog to pick from, and
	 * cancelling it adds nothing. Only the first selected content is synced, located by its index
	 * within the quota.
	 */
	private void dealRenameMate(List<Content> zcLists, Quota quota, String value, List<UndoableCommand> commands) {
		Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
		if(CollectionUtil.isEmpty(zcLists)) {
			return;
		}
		List<Content> selects = null;
		if(zcLists.size() == 1) {
			selects = zcLists;
		}else {
			SelectZCConcentDialog concentDialog = new SelectZCConcentDialog(ShellUtils.getActiveShell(), quota);
			concentDialog.setQuotaName(value);
			concentDialog.setZcContent(zcLists);
			if(concentDialog.open()!= Window.OK) {
				return;
			}
			selects = concentDialog.getSelectData();
		}
		
		Content contentNew = selects.get(0);
		commands.add(new SyncQuotaNameToSysMateCommand(quota,quota.indexOf(contentNew), value));
		project.calc();
	}

	/**
	 * Keeps only the adjustment rows the user ticked, in the dialog's order.
	 */
	private List<QuotaAdjust> getCheckedAdj(Quota quota){
		List<QuotaAdjust> adjList = new ArrayList<QuotaAdjust>(); 
		
		for (CheckAdjust adjust : sameDialog.getCurrentCheckedAdjusts(quota)) {
			if(adjust.isCheck()) {
				adjList.add(adjust.getQuotaAdjust());
			}
		}
		return adjList;
	}
	
	/**
	 * Reapplies the filter rules to ticked rows, since a ticked row can be hidden by the current
	 * filters. A target is dropped if ignore-has-adj is on and it already has adjustments, if
	 * same-name is on and the display names differ, if it is not under the current position, or if
	 * a search key is set and its name lacks it. For example, with key "pipe", "steel pipe" is
	 * kept and "valve" is dropped.
	 */
	@SuppressWarnings("unchecked")
	private List<Quota> getSelectedQuotas(Quota quota) {
		List<Quota> quotas = new ArrayList<Quota>();
		List<CheckQuota> checkQuotas = sameDialog.getCurrentDesQuotas(quota);
		if(CollectionUtil.isEmpty(checkQuotas)) {
			return quotas;
		}
		CostItem currentPosition = sameDialog.getFilter().getCurrentPosition();
		List<Quota> currentPositionQuotas = new ArrayList<Quota>();
		if(currentPosition instanceof Caption) {
			// A Caption with no related quotas leaves the list empty, so every target is dropped.
			if(((Caption)currentPosition).getRelatedQuotaChildren() != null) {
				currentPositionQuotas = ((Caption)currentPosition).getRelatedQuotaChildren();
			}
		}else {
			// Non-caption positions count only their direct Quota children.
			currentPositionQuotas = currentPosition.getChildrenByClass(Quota.class);
		}
		for (CheckQuota checkQuota : checkQuotas) {
			if(checkQuota.isCheck() == false) {
				continue;
			}
			Quota item = checkQuota.getQuota();
			if(sameDialog.isIgnoreHasAdj() && item.hasAdjusts()
					|| sameDialog.isAdjSameName() && !StringUtil.sameStr(item.getDispName(), quota.getDispName())
					|| currentPositionQuotas.indexOf(item) < 0
					|| !StringUtil.isEmpty(sameDialog.getSearchKey()) && !item.getName().contains(sameDialog.getSearchKey())) {
				continue;
			}
			quotas.add(item);
		}
		return quotas;
	}
	
	/**
	 * Mirrors the same-name box into both the dialog and the filter, refreshes the grid, then
	 * stores the choice as a global parameter.
	 */
	private void doSearchByName() {
		boolean flag = sameDialog.getBtnSameName().getSelection();
		sameDialog.setAdjSameName(flag);
		sameDialog.getFilter().setSearchBySameName(flag);
		refreshQuotas();
		GlobalParamsUtils.saveQuotaSameNameCheck(flag);
	}
	/**
	 * Only the filter receives the key; getSelectedQuotas reads it back from the dialog when
	 * applying.
	 */
	public void doSearchText() {
		String text = sameDialog.getSearchKey();
		sameDialog.getFilter().setSearchText(text);
		refreshQuotas();
	}

	/**
	 * Wraps the focus quota's project in a temporary Project so the range dialog shows a tree
	 * rooted above it. On OK the chosen item becomes the position in the dialog, the filter and
	 * the text box. Cancel changes nothing.
	 */
	protected void doSelectionPosition() {
		Project virtualPrj = new Project();
		virtualPrj.add(SameListingUitl.getProject(sameDialog.getFocusQuota()));
		
		SelectListingRangeDialog dialog = new SelectListingRangeDialog(sameDialog.getShell(), virtualPrj);
		int ok = dialog.open();
		if(ok == Window.OK) {
			CostItem selectedItem = dialog.getSelectedItem();
			sameDialog.setCurrentPosition(selectedItem);
			sameDialog.getFilter().setCurrentPosition(selectedItem);
			sameDialog.getTxtPosition().setText(getPosition(selectedItem));
			refreshQuotas();
		}
	}
	
	private void refreshQuotas() {
		GridUtil.refreshGrid(sameDialog.getGridViewerQuotas());
		sameDialog.getGridViewerQuotas().expandAll();
	}
	
	/**
	 * Builds a slash path from the outermost owner down to item; project "P" over unit "U" over
	 * item "I" gives "P/U/I". For unit-cost items, SpecListing owners are left out of the path.
	 * Null gives an empty string.
	 */
	private String getPosition(CostItem item) {
		if(item == null) {
			return "";
		}
		boolean isUnitCost = CostItemUtil.isUnitCost(item);
		String result = item.getDispName();
		CostItem owner = (CostItem) item.getOwner();
		while (owner !=  null) {
			if(owner instanceof SpecListing && isUnitCost) {
				owner = (CostItem) owner.getOwner();
				continue;
			}
			result = new StringBuilder(String.valueOf(owner.getDispName()))
						.append("/").append(result).toString();
			owner = (CostItem) owner.getOwner();
		}
		return result;
	}
	
	/**
	 * Rebuilds one virtual project per source quota, in getSpecQuotas order. The selected flag
	 * marks projects whose tree has been generated. Only the Project-level model is attached,
	 * because genTreeModel has already linked every lower node beneath it.
	 */
	public void initTreeData() {
		sameDialog.getVirProjects().clear();
		for (Quota quota : sameDialog.getSpecQuotas()) {
			Project virPrj = new Project();
			virPrj.setSelected(false);
			sameDialog.getVirProjects().add(virPrj);
			List<CheckQuota> relQuotas = sameDialog.getCurrentDesQuotas(quota);
			if(relQuotas == null) {
				continue;
			}
			virPrj.setSelected(true);
			List<ApplyAdjTreeModel> applyQuotaModels = new ArrayList<ApplyAdjTreeModel>();
			for (CheckQuota applyQuota : relQuotas) {
				genTreeModel(applyQuota, applyQuotaModels, null);
			}
			if(CollectionUtil.isEmpty(applyQuotaModels)) {
				continue;
			}
			for (ApplyAdjTreeModel model : applyQuotaModels) {
				if (model.getBaseItem() instanceof Project) {
					virPrj.add(model);
					break;
				}
			}
		}
	}
	
	/**
	 * Builds the tree for one source quota on demand. The selected flag makes repeat calls return
	 * at once, and it is set before the emptiness checks, so an empty result is not rebuilt.
	 */
	public void addTreeData(Quota quota) {
		Project virPrj = sameDialog.getCurVirProject(quota);
		if(virPrj.isSelected()) {
			return;
		}
		virPrj.setSelected(true);
		List<CheckQuota> relQuotas = sameDialog.getCurrentDesQuotas(quota);
		if(CollectionUtil.isEmpty(relQuotas)) {
			return;
		}
		List<ApplyAdjTreeModel> newApplyQuotaModels = new ArrayList<ApplyAdjTreeModel>();
		for (CheckQuota applyQuota : relQuotas) {
			genTreeModel(applyQuota, newApplyQuotaModels, null);
		}
		if(CollectionUtil.isEmpty(newApplyQuotaModels)) {
			return;
		}
		for (ApplyAdjTreeModel model : newApplyQuotaModels) {
			if (model.getBaseItem() instanceof Project) {
				virPrj.add(model);
				break;
			}
		}
	}
	
	/**
	 * Adds costItem and then its owners to models, linking each new node to the node made for the
	 * level below, which is passed in as children. It stops at the first ancestor already present,
	 * matched by identity, and attaches children there, so shared ancestors are created once.
	 * Example: quotas Q1 and Q2 under caption C in project P; Q1 creates Q1, C and P, then Q2
	 * creates only Q2 and attaches it to C.
	 */
	public void genTreeModel(CostItem costItem, List<ApplyAdjTreeModel> models,ApplyAdjTreeModel children) {
		if(costItem == null) {
			return;
		}
		ApplyAdjTreeModel ownerModel = null;
		if(!CollectionUtil.isEmpty(models)) {
			for (ApplyAdjTreeModel model : models) {
				if(costItem == model.getBaseItem()) {
					ownerModel = model;
					break;
				}
			}
			if(ownerModel != null) {
				if(children != null) {
					ownerModel.add(children);
				}
				return;
			}
		}
		ownerModel = new ApplyAdjTreeModel();
		ownerModel.setBaseItem(costItem);
		models.add(ownerModel);
		ownerModel.setName(costItem.getDispName());
		ownerModel.setCode(costItem.getDispCode());
		if(children != null) {
			ownerModel.add(children);
		}
		CostItem ownerItem = null;
		if(!(costItem instanceof CostItem)) { 
			return;
		}
		// Level providers climb through their logical owner instead; in unit-cost projects a
		// SpecListing parent is skipped in favour of its own owner.
		ownerItem = (CostItem) costItem.getOwner();//父级
		if(costItem instanceof IBaseItemLevelProvider) {
			IBaseItemLevelProvider levProvider = (IBaseItemLevelProvider)costItem;
			ownerItem = (CostItem)levProvider.getLogicOwner();
		}else if(ownerItem instanceof SpecListing){
			IBaseItem root = ownerItem.getRoot();
			if(root instanceof Project) {
				Project project = (Project)root;
				boolean unitCost = project.isUnitCost();
				if(unitCost) {
					ownerItem = (CostItem) ownerItem.getOwner();
				}
			}
		}
		genTreeModel(ownerItem, models, ownerModel);		
	}

	private List<String> getQuotaNames(List<Quota> srcQuotas) {
		List<String> names = new ArrayList<String>();
		for (Quota quota : srcQuotas) {
			names.add(quota.getName());
		}
		return names;
	}
	
	/**
	 * True only when the survey has the item named here and its value equals the constant compared
	 * below; a missing item counts as empty and gives false.
	 */
	public boolean isCalTypeQuota() {
		Project project = (Project)sameDialog.getRoot();
		SurveyItem surveyItem = project.getSurvey().getItemByName("计价方式");
		String calType = surveyItem == null ? "":surveyItem.getValue();
		if("定额计价".equals(calType)) {
			return true;
		}
		return false;
	}
	/**
	 * as Macro
	 */
	public Result executeAsMacro(String description, List<UndoableCommand> commands) {
		// An empty list fails without reaching the history manager; otherwise all commands go to
		// it as one macro under description.
		if (CollectionUtil.isEmpty(commands)) {
			return Result.fail("无可执行的命令");
		}
		return CommandHistoryManager.getInstance().executeAsMacro(description, CollectionUtil.toArray(commands, UndoableCommand.class));
	}

	/**
	 * A source without adjustments gets an empty array so the adjustment grid clears.
	 */
	public void createAdjustDetails(Quota srcQuota) {
		if(!srcQuota.hasAdjusts()) {
			sameDialog.getGridViewerAdj().setInput(new String[0]);
			return;
		}
		sameDialog.getGridViewerAdj().setInput(sameDialog.getCurrentCheckedAdjusts(srcQuota));
	}

	/**
	 * Focuses and selects the first source row, fills the right-hand panel and the adjustment grid
	 * for the first filtered source quota, then applies the same-name box's current state. At
	 * least one source row and one filtered quota must exist.
	 */
	public void initDialogData() {
		GridItem gridItem = sameDialog.getGridQuotas().getGrid().getItem(0);
		sameDialog.getGridQuotas().getGrid().setFocusItem(gridItem);
		sameDialog.getGridQuotas().getGrid().setSelection(0);
		createRightData();
		createAdjustDetails(sameDialog.getsrcQuotasfilter().get(0));
		doSameName();
	}
}
