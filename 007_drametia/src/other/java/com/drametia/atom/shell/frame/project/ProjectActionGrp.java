/*
 * Creates and holds the actions that work on the cost-project tree, registers most of them in a
 * map under string command ids, and assembles them into the tree's context menu and a small
 * toolbar. The constructor builds the actions once, and the same objects are reused afterwards;
 * only their text and enabled state change as the selection changes. Each time the context menu is
 * about to show, a listener rebuilds it from scratch for the first selected item, choosing
 * entries, submenus and enabled states from the item's type and its project's flags. The tree
 * viewer reference is captured only inside that listener, so the whole-subtree expand/collapse
 * actions and the same-class selection check rely on the menu having been shown at least once.
 * Most actions read the selection, shell and project from the tree composite, and some also need
 * the detail view passed in through its setter.
 */
package com.drametia.atom.shell.frame.project;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.util.AddJCFeeUtil;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.builder.ListingDBCodeUtil;
import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.command.item.BatchSetFeatureItem;
import com.drametia.atom.shell.command.speclisting.BatchChangeFeatureShowModelCommand;
import com.drametia.atom.shell.command.speclisting.BatchCleanFeatureSpaceCommand;
import com.drametia.atom.shell.command.speclisting.BatchLockLisingPriceAsConstractCommand;
import com.drametia.atom.shell.command.speclisting.BatchLockLisingSetQuotaQtyCommand;
import com.drametia.atom.shell.command.speclisting.BatchSetFeatureShowCommand;
import com.drametia.atom.shell.excel.ui.ExcelImportAction;
import com.drametia.atom.shell.excel.ui.ExcelImportTable1105Dialog;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.project.action.AddSubItemAction;
import com.drametia.atom.shell.frame.project.action.AutoSetQuotaAction;
import com.drametia.atom.shell.frame.project.action.BatchAdjustRCJAction;
import com.drametia.atom.shell.frame.project.action.BatchConcreateAction;
import com.drametia.atom.shell.frame.project.action.BatchReplaceQuotaAction;
import com.drametia.atom.shell.frame.project.action.BatchSetAuditTagAction;
import com.drametia.atom.shell.frame.project.action.BatchSetQFLBAction;
import com.drametia.atom.shell.frame.project.action.BatchSetQuotaFeeRateAction;
import com.drametia.atom.shell.frame.project.action.BatchSetQuotaSumAction;
import com.drametia.atom.shell.frame.project.action.CancelReverseAction;
import com.drametia.atom.shell.frame.project.action.ClearProjectAuditAction;
import com.drametia.atom.shell.frame.project.action.ClearRemarkAction;
import com.drametia.atom.shell.frame.project.action.CollapseI2LevelAction;
import com.drametia.atom.shell.frame.project.action.ConsultedToReverseAction;
import com.drametia.atom.shell.frame.project.action.Expand2LevelAction;
import com.drametia.atom.shell.frame.project.action.ExportJJZBAction;
import com.drametia.atom.shell.frame.project.action.HighLightKeyWordAction;
import com.drametia.atom.shell.frame.project.action.ImportTable11Action;
import com.drametia.atom.shell.frame.project.action.ModifyNameAction;
import com.drametia.atom.shell.frame.project.action.ProjectTreeCopyAction;
import com.drametia.atom.shell.frame.project.action.ProjectTreeCutAction;
import com.drametia.atom.shell.frame.project.action.ProjectTreeExpandAction;
import com.drametia.atom.shell.frame.project.action.ProjectTreeMoveAction;
import com.drametia.atom.shell.frame.project.action.ProjectTreePasteAction;
import com.drametia.atom.shell.frame.project.action.ProjectTreePasteInsertAction;
import com.drametia.atom.shell.frame.project.action.QuotaBatchReplaceAction;
import com.drametia.atom.shell.frame.project.action.RebinFallEffectAction;
import com.drametia.atom.shell.frame.project.action.RestoreQFLBAction;
import com.drametia.atom.shell.frame.project.action.RestoreQuotaDefRateAction;
import com.drametia.atom.shell.frame.project.action.SumFeeTotalAction;
import com.drametia.atom.shell.frame.project.action.SynERPCodeAction;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.listing.batch.ListingBatchReplaceAction;
import com.drametia.atom.shell.listing.batch.ListingReplaceQuestionDialog;
import com.drametia.atom.shell.project.search.CostItemSearchDialog;
import com.drametia.atom.shell.qty.action.ClearQDLAction;
import com.drametia.atom.shell.speclisting.RestoreQuotaQuestionDialog;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.speclisting.remark.SearchAllRemarkDialog;
import com.drametia.atom.shell.ui.action.SettingQtyAction;
import com.drametia.atom.shell.util.project.BatchClearCtrlPriceAction;
import com.drametia.atom.shell.util.project.BatchCompactAdjustAction;
import com.drametia.atom.shell.util.project.BatchModifyCsBaseExpAction;
import com.drametia.atom.shell.util.project.BatchSetFeatureAction;
import com.drametia.atom.shell.util.project.BatchSetFeatureNumberAction;
import com.drametia.atom.shell.util.project.BatchSetQtyAction;
import com.drametia.atom.shell.util.project.BatchSetQtyToValAction;
import com.drametia.atom.shell.util.project.BatchUndoAdjustAction;
import com.drametia.atom.shell.util.project.ListingReSortAction;
import com.drametia.atom.shell.util.project.ResetListingSubCodeAction;
import com.drametia.atom.shell.util.project.RestoreSysQuotaAction;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.action.HActionGrp;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.MacroCommand;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.tree.TreeAssistant;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.NotificationType;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Action group for the project tree: the field actions are created in the constructor, looked up
 * by command id through getAction/runAction, and re-labelled or enabled per selection before each
 * menu is shown.
 */
public class ProjectActionGrp extends HActionGrp {
	
	/**
	 * Registered as "SELECTCOSTITEM"; it forwards the current first selection to the detail view,
	 * or refreshes the visible tab when the detail view does not handle it.
	 */
	private Action selectItemAction;
	
	/**
	 * Expands the subtree under the first selected item by four levels; shown only for items that
	 * are neither Caption nor SpecListing.
	 */
	private Action expandTreeAction;
	
	/**
	 * Collapses the subtree under the first selected item to a depth chosen from the item's type;
	 * it does nothing for a SpecListing.
	 */
	private Action collapseTreeAction;
	
	/**
	 * Numbered expand targets (levels 2 to 5) built on ProjectTreeExpandAction; the listing and
	 * quota targets below are class based instead.
	 */
	private Action expandSubPrjAction;
	
	private Action expandUnitPrjAction;

	/**
	 * Shared between project kinds: fillExpandMenuMgr rewrites its text each time the expand menu
	 * is built, so the label reflects the project type of the most recent build.
	 */
	private Action expandSpecPrjAction;

	private Action expandCaptionAction;

	private Action expandListingAction;

	private Action expandQuotaAction;

	/**
	 * Numbered collapse targets (levels 1 to 4) built on ProjectTreeExpandAction; the caption and
	 * listing targets are class based.
	 */
	private Action collapsePrjAction;
	
	private Action collapseSubPrjAction;
	
	private Action collapseUnitPrjAction;

	private Action collapseSpecPrjAction;

	private Action collapseCaptionAction;

	private Action collapseListingAction;

	/**
	 * Its text is replaced per selection with the name supplied by the view controller and can be
	 * set to an empty string when none is given.
	 */
	private Action addSubItemAction;
	
	private Action modifyNameAction;
	
	/**
	 * Protected so subclasses can add or re-enable it; disabled for multiple selections and for
	 * unit-cost spec nodes.
	 */
	protected Action moveUpAction;
	
	protected Action moveDownAction;
	
	private Action copyAction;
	
	protected Action cutAction;
	
	protected Action pasteAction;
	
	protected Action pasteInsertAction;
	
	/**
	 * Empties the shared clipboard and then disables both paste actions and the workbench paste
	 * contribution, so no paste entry stays enabled over an empty clipboard.
	 */
	private Action clearClipAction;
	
	private Action fallEffectAction;
	
	private Action batchSetQFLBAction;
	
	private Action batchConcreateAdjAction;
	
	private Action restoreQFLBAction;
	
	private Action restoreQuotaDefRateAction ;
	
	private Action batchSetQuotaFeeRateAction ;
	
	private Action resetListingSubCodeAction ;
	
	/** 批量调整工程量 */
	private Action modifyQtyAction;
	
	/** 批量调整工程量系数 */
	private Action modifyQtyCoefAction;
	
	/** 保留计算结果去除计算式 */
	private Action modifyQtyToValAction;
	
	/** 08清单转13清单 */
	private Action replaceTo13ListingAction;

	/** 定额批量替换 */
	private Action quotaBathReplaceAction;
	
	/** 旧定额转17版定额 */
	private Action quotaBatchReplaceTo17Action;

	/** 恢复系统定额 */
	private Action restoreSysQuotaAction;
	
	/** 修复材料类别 */
	private Action restoreMateTypeAction;
	
	/** 自动套定额  */
	private Action autoSetQuotaAction;
	
	/** 批量撤销换算 */
	private Action undoAdjustAction;
	
	/** 批量合并换算步骤 */
	private Action batchCompactAction;
	
	/** 取消反查 */
	private Action cancelReverseAction;
	
	/**
	 * Placed first in the quota batch submenu, ahead of cancelReverseAction.
	 */
	private Action consultedToReverseAction;
	
	/**清单特征批量操作  */
	private Action setFeatureAction;
	/** 清除清单项目特征空格 */
	private Action clearFeatureSpaceAction;
	
	/**
	 * Enabled only when the project has neither a listing lock nor a feature lock;
	 * createListingMenu sets it together with the other feature actions.
	 */
	private Action setFeatureNumberAction;

	/**清单项目特征表格模式编辑  */
	private Action setFeatureTableModelAction;
	
	/**清单项目特征文本模式编辑  */
	private Action setFeatureTextModelAction;
	
	/**清单项目特征表格模式全部显示 */
	private Action setFeatureTableModelShowAction;
	
	/**清单项目特征表格模式全部不显示 */
	private Action setFeatureTableModelNotShowAction;
	
	/** 清单重新排序*/
	private Action resortListingAction;
	
	/** excel导入*/
	private Action excelImportAction;

	/**
	 * Added to the menu only when importTbl11Enable accepts the selected item; its run does
	 * nothing for free users.
	 */
	private Action importTable1105Action;

	/**
	 * Added to every context menu, and also handed to the function switcher under the same label
	 * as the 1105 import.
	 */
	private Action importTable11Action;

	/**
	 * Opens a cost item search dialog; reachable through the "ZEROSEARCHE" command id.
	 */
	private Action zeroSearchAction;
	
	/**
	 * Shown only when the selected item is a Project and GlobalParams reports ERP as enabled.
	 */
	private Action synErpCodeAction;
	
	/*** 批量设置降效定额为 自动汇总/手动汇总*/
	private Action batchSetAutoSumAction,batchCustSumAction;

	/**
	 * Placed last in the quota batch submenu.
	 */
	private Action rebindFallEffectAction;

	/**
	 * Built by the view controller rather than here; its text is replaced before each menu with
	 * the view controller's add-menu name, and it is omitted when that name is null.
	 */
	private Action addAction;

	/**
	 * Built by the view controller; protected so subclasses can change its state, and disabled for
	 * a multi-selection that contains the project root.
	 */
	protected Action delAction;

	/**
	 * Added only for SubProject and Project selections.
	 */
	private Action exprotJJZBAction;
	
	/**清空控制价  */
	private Action ctrlPriceClearAction;
	
	/**  清除项目审核标记  */
	private Action clearProjectAuditAction;
	
	/**  批量设置审核标记  */
	private Action batchSetAuditTagAction;

	/**
	 * Opens a remark search dialog rooted at the first selected item.
	 */
	private Action searchRemarkAction;

	private Action clearRemarkAction;

	/**
	 * Always placed near the end of the menu, between two separators.
	 */
	private Action sumFeeAction;

	/** 清空定额量 **/
	private ClearQDLAction clearQDLAction;
	

	/**
	 * Supplies the selection, project, shell, grid and view controller to nearly every action; it
	 * must already provide a view controller when the constructor runs, since makeTreeActions asks
	 * it for the add and delete actions.
	 */
	protected ProjectTreeComposite projectTreeComposite;
	
	/**
	 * Stays null until setProjectDetailView is called, and is needed by selectItemAction,
	 * doSetListingLockConstract and the Excel import action.
	 */
	protected ProjectDetailView projectDetailView;

	/**
	 * Maps command ids to actions; a later put with the same id replaces the earlier action, so
	 * ids must stay distinct across the create methods.
	 */
	private Map<String,Action> actionMap = new HashMap<String, Action>();

	/**
	 * Assigned only inside the context-menu listener, so it stays null until the tree's menu has
	 * been shown once; collapseTreeAction, expandTreeAction and isSelSameLevItem read it.
	 */
	private GridTreeViewer treeViewer;

	private Action batchAdjustRCJAction;

	/**
	 * Added to the toolbar only, not to the command map or the context menu.
	 */
	private HighLightKeyWordAction actHlKey;

	/**
	 * Recomputes content quantities that currently compute to zero, then recalculates the project.
	 */
	private Action restoreRGFContent;

	/**
	 * Both pattern actions call doSetListingLockConstract, with true for the listing pattern and
	 * false for the quota pattern.
	 */
	private Action setListingPatternAction;

	private Action setQuotaPatternAction;

	/**
	 * Adds fee items to the "ZJHZ" cost tab of every SpecListing in the project; the second action
	 * below adds a single fee item and only for projects where is17XMCostQuota is true.
	 */
	private Action addJCAction;

	private Action addAQWMSGFJCAction;

	/**
	 * Not in the command map; reachable only from the context menu.
	 */
	private Action batchSettingQtyAction;

	/**
	 * Not in the command map; reachable only from the context menu.
	 */
	private Action batchModifyCsBaseExpAction;
	
	/**
	 * Returns null for an id that was never registered.
	 */
	public Action getAction(String cmdID){
		return actionMap.get(cmdID);
	}
	
	/**
	 * Quietly does nothing when the id is unknown or the action is disabled, so callers get no
	 * signal that nothing ran.
	 */
	public void runAction(String cmdId){
		Action action = getAction(cmdId);
		if(action != null && action.isEnabled()){
			action.run();
		}
	}
	
	@Override
	public void fillContextMenu(IMenuManager menuMgr) {
		Grid prjTree = projectTreeComposite.getGrid();
		menuMgr.removeAll();
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager menuMgr) {
				// Re-read on every show so the viewer used by the tree actions is the current one.
				treeViewer = projectTreeComposite.getGridTreeViewer();
				if (TreeAssistant.isTreeNoneSelect(prjTree)||TreeAssistant.isTreeMultySelect(prjTree)) {
					menuMgr.removeAll();
					return;
				}
				// Reached only with exactly one row selected, so the builder can work from the
				// first selected item.
				buildProjectMenu2ShowListener(menuMgr);
			}

		});
		// Makes the manager drop its previous entries before each show, so the listener always
		// builds from an empty menu rather than appending duplicates.
		menuMgr.setRemoveAllWhenShown(true);
	}

	/**
	 * Does nothing unless the item's root is a Project; the submenu appears only for projects that
	 * are not quota-pricing, but the enabled states below are set in either case.
	 */
	private void createListingMenu(CostItem item, IMenuManager menuMgr) {
		IBaseItem root = item.getRoot();
		if(!(root instanceof Project)){
			return;
		}
		Project project = (Project)root;
		if(!project.isQuotaPricingType()){
			MenuManager listingMenuMgr = new MenuManager("清单批量设置");
			listingMenuMgr.add(new Separator());
			listingMenuMgr.add(resortListingAction);
			listingMenuMgr.add(resetListingSubCodeAction);
			listingMenuMgr.add(setFeatureAction);
			listingMenuMgr.add(clearFeatureSpaceAction);
			listingMenuMgr.add(setFeatureNumberAction);
			listingMenuMgr.add(setFeatureTableModelAction);
			listingMenuMgr.add(setFeatureTextModelAction);
			listingMenuMgr.add(setFeatureTableModelShowAction);
			listingMenuMgr.add(setFeatureTableModelNotShowAction);
			listingMenuMgr.add(replaceTo13ListingAction);
			menuMgr.add(listingMenuMgr);
		}
		
		// Re-sorting is blocked by the listing order lock alone.
		resortListingAction.setEnabled(!project.isListingOrderLock());
		// Resetting sub codes needs both the listing lock and the listing code lock to be off.
		resetListingSubCodeAction.setEnabled(!project.isListingLock()&&!project.isListingCodeLock());
		// All eight feature-related actions share one condition: enabled only when neither the
		// listing lock nor the feature lock is set.
		if(!project.isListingLock()&&!project.isListingFeatureLock()){
			setFeatureAction.setEnabled(true);
			setFeatureNumberAction.setEnabled(true);
			clearFeatureSpaceAction.setEnabled(true);
			replaceTo13ListingAction.setEnabled(true);
			setFeatureTableModelAction.setEnabled(true);
			setFeatureTextModelAction.setEnabled(true);
			setFeatureTableModelShowAction.setEnabled(true);
			setFeatureTableModelNotShowAction.setEnabled(true);
		}else{
			setFeatureAction.setEnabled(false);
			setFeatureNumberAction.setEnabled(false);
			clearFeatureSpaceAction.setEnabled(false);
			replaceTo13ListingAction.setEnabled(false);
			setFeatureTableModelAction.setEnabled(false);
			setFeatureTextModelAction.setEnabled(false);
			setFeatureTableModelShowAction.setEnabled(false);
			setFeatureTableModelNotShowAction.setEnabled(false);
		}
	}

	/**
	 * Builds the quota batch submenu on every show; the QFLB pair is left out for 16/17 quota
	 * projects, while the rate pair is always present.
	 */
	private void createQuotaMenu(IMenuManager menuMgr) {
		MenuManager quotaMenuMgr = new MenuManager("定额批量设置");
		quotaMenuMgr.add(new Separator());

		quotaMenuMgr.add(consultedToReverseAction);
		quotaMenuMgr.add(cancelReverseAction);
		quotaMenuMgr.add(new Separator());
		quotaMenuMgr.add(batchCompactAction);
		quotaMenuMgr.add(new Separator());
		// 16、17版定额不提供QFLB的批量设置与恢复
		if (!CostQuotaUtil.is16Or17CostQuota(projectTreeComposite.getProject())) {
			quotaMenuMgr.add(batchSetQFLBAction);
			quotaMenuMgr.add(restoreQFLBAction);
		}
		quotaMenuMgr.add(batchSetQuotaFeeRateAction);
		quotaMenuMgr.add(restoreQuotaDefRateAction);
		
		quotaMenuMgr.add(new Separator());
		quotaMenuMgr.add(batchSetAutoSumAction);
		quotaMenuMgr.add(batchCustSumAction);
		quotaMenuMgr.add(rebindFallEffectAction);
		menuMgr.add(quotaMenuMgr);
	}

	/**
	 * Builds the batch adjustment submenu; the entries carry no per-item enabling here.
	 */
	private void createAdjustMenu(IMenuManager menuMgr) {
		MenuManager quotaMenuMgr = new MenuManager("批量换算");
		quotaMenuMgr.add(new Separator());
		quotaMenuMgr.add(fallEffectAction);
		quotaMenuMgr.add(undoAdjustAction);
		quotaMenuMgr.add(batchConcreateAdjAction);
		quotaMenuMgr.add(batchAdjustRCJAction);
		menuMgr.add(quotaMenuMgr);
	}
	/**
	 * Adds audit actions only when the selected item itself is a Project (not merely its root) and
	 * that project is in auditing.
	 */
	private void createAuditMenu(CostItem item, IMenuManager menuMgr) {
		if(!(item instanceof Project)){
			return;
		}
		Project curProject = (Project)item;
		if(curProject.isInAuditing()){
			MenuManager auditMgr = new MenuManager("审核操作(&S)");
			auditMgr.add(new Separator());
			auditMgr.add(clearProjectAuditAction);
			auditMgr.add(batchSetAuditTagAction);
			menuMgr.add(auditMgr);
		}
	}
	/**
	 * Uses the root of the selected item as the project and shows the control price submenu only
	 * when isInModel is true for it.
	 */
	private void createCtrlPriceMenu(CostItem item, IMenuManager menuMgr) {
		Project curProject = (Project)item.getRoot();
		if(curProject.isInModel()){
			MenuManager ctrlPriceMgr = new MenuManager("控制价操作(&K)");
			ctrlPriceMgr.add(new Separator());
			ctrlPriceMgr.add(ctrlPriceClearAction);
			menuMgr.add(ctrlPriceMgr);
		}
	}
	/**
	 * The clear-quantity entry comes first; its owner item is set by buildProjectMenu2ShowListener
	 * before this method runs.
	 */
	private void qtyMenu(CostItem item, IMenuManager menuMgr) {
		MenuManager qtyMenu = new MenuManager("调整工程量");
		qtyMenu.add(clearQDLAction);
		qtyMenu.add(modifyQtyAction);
		qtyMenu.add(modifyQtyCoefAction);
		qtyMenu.add(modifyQtyToValAction);		
		menuMgr.add(qtyMenu);
	}
	
	/**
	 * Adds the clipboard entries straight to the parent menu; their enabled states are computed
	 * earlier in buildProjectMenu2ShowListener.
	 */
	private void  createCopyNPasteMenu(IMenuManager menuMgr){
		menuMgr.add(copyAction);
		menuMgr.add(cutAction);
		menuMgr.add(pasteAction);
		menuMgr.add(pasteInsertAction);
		menuMgr.add(clearClipAction);
		menuMgr.add(new Separator());
	}
	
	/**
	 * Adds the level-based expand and collapse submenus, the whole-subtree actions and the move
	 * actions, finishing with a separator.
	 */
	private void createTreeMenu(CostItem item, IMenuManager menuMgr) {
		MenuManager expandGrp =  createExpandMenuMgr();
		menuMgr.add(expandGrp);
		
		MenuManager collapseGrp = createCollapseMenuMgr();
		menuMgr.add(collapseGrp);
		
		// Caption and SpecListing rows get no whole-subtree expand/collapse entries.
		if(!(item instanceof Caption)&&!(item instanceof SpecListing) ){
			menuMgr.add(expandTreeAction);
			menuMgr.add(collapseTreeAction);
		}
		

		// Unit-cost spec nodes cannot be moved, matching setUnitCostActionEnable, which disables
		// both move actions for them.
		if (!projectTreeComposite.getViewCtrl().isUnitCostSpecNode(item)) {
			menuMgr.add(moveUpAction);
			menuMgr.add(moveDownAction);
		}
		menuMgr.add(new Separator());
	}
	
	/**
	 * A new manager is built on every call, so its contents always reflect the current project;
	 * subclasses change the entries by overriding fillCollapseMenuMgr.
	 */
	protected MenuManager createCollapseMenuMgr() {
		MenuManager	collapseGrp = new MenuManager("折叠到", 
					ImageDescriptor.createFromImage(ShareIcons.getIcons("collapseall.png")), null);
		fillCollapseMenuMgr(collapseGrp);
		return collapseGrp;
	}

	protected void fillCollapseMenuMgr(MenuManager collapseGrp) {
		collapseGrp.add(collapsePrjAction);
		collapseGrp.add(collapseSubPrjAction);
		collapseGrp.add(collapseUnitPrjAction);
		// The spec level exists only in unit-cost projects, so it is offered only there.
		if(projectTreeComposite.getProject().isUnitCost()){
			collapseGrp.add(collapseSpecPrjAction);
		}
		collapseGrp.add(collapseCaptionAction);
		collapseGrp.add(collapseListingAction);
	}

	protected MenuManager createExpandMenuMgr() {
		MenuManager	expandGrp = new MenuManager("展开到", 
				ImageDescriptor.createFromImage(ShareIcons.getIcons("expandall.png")),null);
		fillExpandMenuMgr(expandGrp);
		return expandGrp;
	}

	/**
	 * Relabels the shared level-4 action for the project type: in a unit-cost project level 4 is
	 * the spec node and level 5 (the caption action) is added; otherwise level 4 carries the
	 * caption label and there is no level-5 entry.
	 */
	protected  void fillExpandMenuMgr(MenuManager expandGrp) {
		expandGrp.add(expandSubPrjAction);
		expandGrp.add(expandUnitPrjAction);
		if(projectTreeComposite.getProject().isUnitCost()){
			expandSpecPrjAction.setText("分部分项/措施项目(&F)");
		}else{
			expandSpecPrjAction.setText("专业分部(&Z)");
			
		}
		expandGrp.add(expandSpecPrjAction);
		if(projectTreeComposite.getProject().isUnitCost()){
			expandCaptionAction.setText("专业分部(&Z)");
			expandGrp.add(expandCaptionAction);
		}
		expandGrp.add(expandListingAction);
		expandGrp.add(expandQuotaAction);
	}
	
	
	/**
	 * Builds a toolbar with the edit actions, two placeholder entries for the expand/collapse
	 * dropdowns and the keyword highlight action.
	 */
	public ToolBar fillActionToolBars(Composite parent,boolean showText,int style){
		HToolBar toolBar = new HToolBar(parent, style);
		ToolBarManager actionBarManager = new ToolBarManager(toolBar);

		actionBarManager.add(createActionContributionItem(addSubItemAction));
		actionBarManager.add(createActionContributionItem(delAction));
		actionBarManager.add(createActionContributionItem(cutAction));
		actionBarManager.add(createActionContributionItem(copyAction));
		actionBarManager.add(createActionContributionItem(pasteAction));
		actionBarManager.add(createActionContributionItem(moveUpAction));
		actionBarManager.add(createActionContributionItem(moveDownAction));

		// Placeholder with no run behaviour; buildToolItemPopMenu later finds its tool item by
		// tooltip and attaches the dropdown, which relies on the tooltip matching this label
		// exactly.
		actionBarManager.add(createActionContributionItem(new Action("展开到",ImageDescriptor.createFromImage(ShareIcons.getIcons("expandall.png"))) {
		}));

		actionBarManager.add(createActionContributionItem(new Action("折叠到",ImageDescriptor.createFromImage(ShareIcons.getIcons("collapseall.png"))) {
		}));
		
		actionBarManager.add(createActionContributionItem(actHlKey));
		
		
		// Forces the contribution items to create their tool items now, so getItems can find the
		// placeholders when buildToolItemPopMenu runs.
		actionBarManager.update(true);
		return toolBar;
	}
	
	/**
	 * Dropdown menus created on each tool item click; the previous one is disposed before a new
	 * one is made, and the last one is disposed with the toolbar.
	 */
	private Menu miExpand,miCollapse;
	private MenuManager expandGrp,collapseGrp;
	/**
	 * Must be given the toolbar returned by fillActionToolBars, since it looks up the two
	 * placeholder items there by tooltip.
	 */
	public void buildToolItemPopMenu(final ToolBar toolbar) {
		
		// Disposes any dropdown still open when the toolbar goes away, because menus created with
		// the toolbar as parent are held in fields here.
		toolbar.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if(miExpand != null && !miExpand.isDisposed()){
					miExpand.dispose();
				}
				if(miCollapse != null && !miCollapse.isDisposed()){
					miCollapse.dispose();
				}
			}
		});
		
		
		ToolItem tiExpand = getToolItemByToolTip(toolbar,"展开到");
		tiExpand.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				ToolItem item = (ToolItem) event.widget;
				Rectangle bounds = item.getBounds();
				// The dropdown opens under the item: for bounds x=40, y=2, height=22 the
				// parent-relative point (40, 24) is converted to display coordinates.
				Point point = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
				// The previous menu is thrown away so each click builds a fresh menu that reflects
				// the current project type.
				if(miExpand != null && !miExpand.isDisposed()){
					miExpand.dispose();
				}
				expandGrp = createExpandMenuMgr();
				miExpand = expandGrp.createContextMenu(toolbar);
				miExpand.setLocation(point);
				miExpand.setVisible(true);
			}
		});
		
		ToolItem tiCollapse = getToolItemByToolTip(toolbar,"折叠到");
		tiCollapse.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				ToolItem item = (ToolItem) event.widget;
				Rectangle bounds = item.getBounds();
				Point point = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
				if(miCollapse != null && !miCollapse.isDisposed()){
					miCollapse.dispose();
				}
				collapseGrp = createCollapseMenuMgr();
				miCollapse = collapseGrp.createContextMenu(toolbar);
				miCollapse.setLocation(point);
				miCollapse.setVisible(true);
				
			}
		});
		
	}
	
	/**
	 * Returns the first item whose tooltip matches text according to StringUtil.sameStr, or null
	 * when none does.
	 */
	private ToolItem getToolItemByToolTip(ToolBar tb, String text) {
		ToolItem[] items = tb.getItems();
		for(ToolItem toolItem:items){
			if(StringUtil.sameStr(toolItem.getToolTipText(), text)){
				return toolItem;
			}
		}
		return null;
	}
	
	/**
	 * Delegates to the inherited icon contribution factory so toolbar items are built the way
	 * HActionGrp builds them.
	 */
	public ActionContributionItem createActionContributionItem(IAction action) {
		return createIconActionContributionItem(action);
	}
	

	/**
	 * Builds all tree actions first and then the view action; the detail view is attached
	 * separately later.
	 */
	public ProjectActionGrp(ProjectTreeComposite projectTreeComposite) {
		this.projectTreeComposite = projectTreeComposite;
		makeTreeActions();
		makeViewActions();
	}
	
	
	
	public void setProjectDetailView(ProjectDetailView projectDetailView) {
		this.projectDetailView = projectDetailView;
	}

	/**
	 * Order matters only where one action reads another: clearClipAction checks the paste actions
	 * for null at run time, so it works even though the paste actions are created earlier in this
	 * sequence.
	 */
	private void makeTreeActions(){
		createExpandTreeAction();
		createCollapseTreeAction();
		createExandLevelTreeAction();
		createCollapseLevelTreeAction();
		
		createMoveUpAction();
		createMoveDownAction();
		createAddSubItemAction();
		createModifyNameAction();
		createCopyAction();
		createCutAction();
		createPasteAction();
		createPasteInsertAction();
		createAboutQuotaAction();
		createZeroSearchAction();
		createAboutRemarkAction();
		createModifyQtyAction();
		createModifyQtyCoefAction();
		createModifyQtyToValAction();
		createModifyCsBaseExpAction();
		createUndoAdjustAction();
		createCompactAdjustAction();
		createExcelImportAction();
		
		createAboutListingAction();
		createCtrlPriceClearAction();
		createClearProjectAuditAction();
		
		// The add and delete actions come from the view controller, so their behaviour is defined
		// there; they are still registered here under "ADD" and "DEL".
		addAction = projectTreeComposite.getViewCtrl().buildAddAction();
		actionMap.put("ADD", addAction);
		delAction = projectTreeComposite.getViewCtrl().buildDeleteAction();
		actionMap.put("DEL", delAction);
		
		createExportJJZBAction();
		
		createImportTable1105Action();
		createImportTable11Action();
		createRestoreSysQuotaAction();
		createRestoreMateAction();
		createSynErpCodeAction();
		createReplace13ListingAction();
		createRestoreRGFAction() ;
		
		actHlKey = new HighLightKeyWordAction(projectTreeComposite);
		
		createSetListingLockConstractAction();
		createAddJCAction();

		createSettingQtyAction();
	}
	
	/**
	 * Opens the quantity setting for the project and first selection, then refreshes using the
	 * selection as read again after the dialog.
	 */
	private void createSettingQtyAction() {
		batchSettingQtyAction = new Action() {
			public void run() {
				Project project = projectTreeComposite.getProject();
				if(project == null){
					return;
				}
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				SettingQtyAction settingQtyAction = new SettingQtyAction();
				settingQtyAction.setQty(ShellUtils.getActiveShell(),project, costItem);
				projectTreeComposite.refreshWhenSpecListing(projectTreeComposite.getFirstSelectItem());
			}
		};
		batchSettingQtyAction.setText("批量调整工程量");
		
		
	}

	/**
	 * Builds the two fee actions, which visit every SpecListing in the project, skip those without
	 * a "ZJHZ" cost tab and recalculate the project once after the loop.
	 */
	private void createAddJCAction() {
		addJCAction = new Action() {
			public void run() {
				Project project = projectTreeComposite.getProject();
				if(project == null){
					return;
				}
				List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
				if(CollectionUtil.isEmpty(speclistings)){
					return;
				}
				for (SpecListing specListing : speclistings) {
					CostTab costTab = specListing.getCostTabByCode("ZJHZ");
					if(costTab == null){
						continue;
					}
					AddJCFeeUtil.addJCFees(costTab);
				}
				// A single recalculation after all tabs are changed, rather than one per
				// SpecListing.
				project.calc();
				projectTreeComposite.refreshWhenSpecListing(projectTreeComposite.getFirstSelectItem());
			}
		};
		addJCAction.setText("添加人工材料价差费用项");
		
		addAQWMSGFJCAction = new Action() {
			public void run() {
				Project project = projectTreeComposite.getProject();
				if(project == null){
					return;
				}
				// The second fee action does nothing unless is17XMCostQuota is true for the
				// project.
				if(!project.is17XMCostQuota()){
					return;
				}
				List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
				if(CollectionUtil.isEmpty(speclistings)){
					return;
				}
				for (SpecListing specListing : speclistings) {
					CostTab costTab = specListing.getCostTabByCode("ZJHZ");
					if(costTab == null){
						continue;
					}
					// The name, code and expression strings are passed to AddJCFeeUtil.addFee
					// unchanged.
					AddJCFeeUtil.addFee(costTab, "安全文明施工费价差", "AQWMSGFJCHZ","CS.AQWMSGF*0.2");
				}
				project.calc();
				projectTreeComposite.refreshWhenSpecListing(projectTreeComposite.getFirstSelectItem());
			}
		};
		addAQWMSGFJCAction.setText("添加厦建筑[2020]7号文价差费用项");
		
	}

	/**
	 * Only contents whose calculated total quantity is zero are recomputed; others keep their
	 * value.
	 */
	private void createRestoreRGFAction() {
		restoreRGFContent = new Action() {
			public void run() {
				Project project = projectTreeComposite.getProject();
				if(project == null){
					return;
				}
				List<Content> contents = project.getChildrenByClass(Content.class);
				if(CollectionUtil.isEmpty(contents)){
					return;
				}
				// The precision key is the class simple name plus ".Qty", which gives
				// "Content.Qty".
				int qtyDec = project.getProjectParam().getPrecision(Content.class.getSimpleName()+"."+"Qty");
				for (Content content : contents) {
					if(NumberUtil.doubleIsZero(content.getCalcAllQty())){
						content._intenalRecalAllQty(qtyDec);
					}
				}
				// Notifies the project downwards before recalculating, so dependants see the
				// changed contents before the totals are recomputed.
				project.calcNotify(project,IMessage.MsgType.DOWNMSG_TYPE);
				project.calc();
			}
		};
		restoreRGFContent.setText("修复人工费含量");
	}
	
	/**
	 * The two actions differ only in the flag passed to doSetListingLockConstract.
	 */
	private void createSetListingLockConstractAction() {
		setListingPatternAction = new Action(){
			public void run() {
				doSetListingLockConstract(true);
			};
		};
		setListingPatternAction.setText("清单模式");
		
		setQuotaPatternAction = new Action(){
			public void run() {
				doSetListingLockConstract(false);
			};
		};
		setQuotaPatternAction.setText("定额模式");
	}
	
	/**
	 * Collects listings under the first selection (a Caption's related listings, otherwise
	 * descendant Listing items), drops those already in the target mode, and runs the change as
	 * one undoable macro before recalculating and refreshing the detail view.
	 */
	protected void doSetListingLockConstract(boolean isListingPattern) {
		CostItem costItem = projectTreeComposite.getFirstSelectItem();
		List<Listing> listings = null;
		if (costItem instanceof Caption) {
			Caption caption = (Caption) costItem;
			listings = caption.getRelatedListing();
		} else {
			listings = costItem.getChildrenByClass(Listing.class);
		}
		// After filtering, an empty list ends the action with no command and no recalculation.
		listings = doFilter(listings,isListingPattern);
		if (CollectionUtil.isEmpty(listings)) {
			return;
		}
		MacroCommand command = new MacroCommand("批量设置结算模式为"+(isListingPattern?"定额模式->清单模式":"清单模式->定额模式"));
		// Switching to the listing pattern first runs the quota-quantity command, then the price
		// command, all in one macro so a single undo reverts every step.
		if(isListingPattern){
			BatchLockLisingSetQuotaQtyCommand batchLockLisingSetQuotaQtyCommand = new BatchLockLisingSetQuotaQtyCommand(listings);
			command.addCommands(new UndoableCommand[]{batchLockLisingSetQuotaQtyCommand});
		}
		BatchLockLisingPriceAsConstractCommand batchLockLisingPriceAsConstractCommand = new BatchLockLisingPriceAsConstractCommand(listings,isListingPattern);
		command.addCommands(new UndoableCommand[]{batchLockLisingPriceAsConstractCommand});
		// Executed through the command history so the change can be undone.
		CommandHistoryManager.getInstance().execute(command);
		Project project = projectTreeComposite.getProject();
		if(project != null){
			project.calcNotify(project,IMessage.MsgType.DOWNMSG_TYPE);
			project.calc();
		}
		// projectDetailView must have been set, since this call is not guarded.
		projectDetailView.refreshAllTabItems();
	}
	
	/**
	 * Removes in place every listing whose current lock state already equals the target, so the
	 * list passed in must be modifiable; for the listing pattern a locked listing is removed and
	 * an unlocked one kept.
	 */
	private List<Listing> doFilter(List<Listing> listings,boolean isListingPattern){
		if(CollectionUtil.isEmpty(listings)){
			return listings;
		}
		IProgressSettlementService service = (IProgressSettlementService) ServiceFactory.createService(IProgressSettlementService.class);
		Iterator<Listing> iterator = listings.iterator();
		while(iterator.hasNext()){
			Listing listing = iterator.next();
			if(isListingPattern==service.isListingLockConstract(listing)){
				iterator.remove();
			}
		}
		return listings;
	}

	/**
	 * Creates the clipboard clearing action and the quota-related actions, registering each under
	 * its command id.
	 */
	private void createAboutQuotaAction(){
		clearClipAction = new Action() {
			public void run() {
				ClipBoardManager.getInstance().clear();
				if(pasteAction != null){
					pasteAction.setEnabled(false);
					// Also disables the workbench-level paste contribution with this id, not only
					// the local action.
					ActionInternalUtil.setActionEnable("com.drametia.atom.shell.grpPaste", false);
				}
				if(pasteInsertAction != null){
					pasteInsertAction.setEnabled(false);
				}
			}
		};
		clearClipAction.setText("清空剪贴板(&Q)");
		actionMap.put("CLEARCLIPBOARD", clearClipAction);
		
		autoSetQuotaAction = new AutoSetQuotaAction(projectTreeComposite);
		actionMap.put("AUTOSETQUOTA", autoSetQuotaAction);
		
		quotaBathReplaceAction = new BatchReplaceQuotaAction(projectTreeComposite);
		quotaBathReplaceAction.setText("定额批量替换");
		actionMap.put("BATCHQUOTAREPLACE", quotaBathReplaceAction);
		
		createReplace17QuotaAction();
		
		// Stored through a raw Map view, which skips the compile-time check that the value is an
		// Action.
		clearQDLAction  = new ClearQDLAction(projectTreeComposite);
		((Map) actionMap).put("CLEARQDL", clearQDLAction);
		
		// Delegates to the workbench action with this id instead of running logic here.
		fallEffectAction = new Action() {
			public void run() {
				ActionInternalUtil.runAction("com.drametia.atom.shell.batchFallEffect");
			}
		};
		fallEffectAction.setText("批量降效");
		actionMap.put("DOFALLEFFECT", fallEffectAction);
		
		createBatchSetQFLBAction();
		createBatchConcreteAdjAction();
		createBatchAdjustRCJAction();
		createRestoreQFLBAction();
		createBatchSetQuotaFeeRateAction(); 
		createRestoreQuotaDefRateAction();
		createCancelReverseAction();
		createConsultedToReverseAction();
		createBatchSetAutoSumAction();
		createBatchCustSumAction();
		createRebindFallEffectAction();
	}

	private void createConsultedToReverseAction() {
		consultedToReverseAction = new ConsultedToReverseAction(projectTreeComposite);
		actionMap.put("CONSULTED2REVERSE", consultedToReverseAction);
	}

	private void createCancelReverseAction() {
		cancelReverseAction = new CancelReverseAction(projectTreeComposite);
		actionMap.put("CANCELREVERSE", cancelReverseAction);
	}

	private void createCutAction(){
		cutAction = new ProjectTreeCutAction(projectTreeComposite,this);
		actionMap.put("CUT", cutAction);
	}
	
	private void createCopyAction(){
		copyAction = new ProjectTreeCopyAction(projectTreeComposite,this);
		actionMap.put("COPY", copyAction);
	}
	
	private void createModifyNameAction(){
		modifyNameAction = new ModifyNameAction(projectTreeComposite, this);
		actionMap.put("MODIFYNAME", modifyNameAction);
	}
	

	private void createAddSubItemAction(){
		addSubItemAction = new AddSubItemAction(projectTreeComposite);
		actionMap.put("ADDSUB", addSubItemAction);
	}
	
	private void createMoveDownAction(){
		moveDownAction = new ProjectTreeMoveAction(projectTreeComposite,false);
		moveDownAction.setText("下移\tCtrl+I ");
		moveDownAction.setToolTipText("下移(Ctrl+I)");
		moveDownAction.setImageDescriptor(ImageDescriptor.createFromImage(ShareIcons.getIcons("下移.png")));
		actionMap.put("MOVEDOWN", moveDownAction);
		
		
	}
	
	
	private void createMoveUpAction(){
		moveUpAction = new ProjectTreeMoveAction(projectTreeComposite,true);
		moveUpAction.setText("上移\tCtrl+U");
		moveUpAction.setToolTipText("上移(Ctrl+U)");
		moveUpAction.setImageDescriptor(ImageDescriptor.createFromImage(ShareIcons.getIcons("上移.png")));
		actionMap.put("MOVEUP", moveUpAction);
		
	}
	
	/**
	 * Numbered levels 1 to 4 use ProjectTreeExpandAction; caption and listing collapse by class
	 * through CollapseI2LevelAction.
	 */
	private void createCollapseLevelTreeAction() {
		collapsePrjAction = new ProjectTreeExpandAction(projectTreeComposite, "工程(&P)", 1);
		collapseSubPrjAction = new ProjectTreeExpandAction(projectTreeComposite, "单项工程(&X)", 2);
		collapseUnitPrjAction = new ProjectTreeExpandAction(projectTreeComposite, "单位工程(&W)", 3);
		collapseSpecPrjAction = new ProjectTreeExpandAction(projectTreeComposite, "分部分项/措施项目(&F)", 4);
		collapseCaptionAction = new CollapseI2LevelAction(projectTreeComposite, "专业分部(&Z)", Caption.class);
		collapseListingAction = new CollapseI2LevelAction(projectTreeComposite, "清单(&Q)", Listing.class);
		
		actionMap.put("COLLAPSEPRJ", collapsePrjAction);
		actionMap.put("COLLAPSESUB", collapseSubPrjAction);
		actionMap.put("COLLAPSEUNIT", collapseUnitPrjAction);
		actionMap.put("COLLAPSESPEC", collapseSpecPrjAction);
		actionMap.put("COLLAPSELISTING", collapseListingAction);
		actionMap.put("COLLAPSECAPTION", collapseCaptionAction);
		
	}
	
	/**
	 * Numbered levels 2 to 5 use ProjectTreeExpandAction; listing and quota expand by class
	 * through Expand2LevelAction.
	 */
	private void createExandLevelTreeAction() {
		expandSubPrjAction = new ProjectTreeExpandAction(projectTreeComposite, "单项工程(&X)", 2);
		expandUnitPrjAction = new ProjectTreeExpandAction(projectTreeComposite, "单位工程(&W)", 3);
		expandSpecPrjAction = new ProjectTreeExpandAction(projectTreeComposite, "分部分项/措施项目(&F)", 4);
		expandCaptionAction = new ProjectTreeExpandAction(projectTreeComposite, "专业分部(&Z)", 5);
		expandListingAction = new Expand2LevelAction(projectTreeComposite, "清单(&Q)", Listing.class);
		expandQuotaAction = new Expand2LevelAction(projectTreeComposite, "定额(&D)", Quota.class);
		
		actionMap.put("EXPANDSUB", expandSubPrjAction);
		actionMap.put("EXPANDUNIT", expandUnitPrjAction);
		actionMap.put("EXPANDSPEC", expandSpecPrjAction);
		actionMap.put("EXPANDCAPTION", expandCaptionAction);
		actionMap.put("EXPANDLISTING", expandListingAction);
		actionMap.put("EXPANDQUOTA", expandQuotaAction);
		
	}
	

	/**
	 * Depth depends on the selection: UnitProject 2, SubProject 3, Project 4, any other item 1,
	 * while a SpecListing returns at once; for example a selected SubProject collapses three
	 * levels below it.
	 */
	private void createCollapseTreeAction(){
		collapseTreeAction = new Action("折叠当前子节点") {
			public void run() {
				CostItem object = projectTreeComposite.getFirstSelectItem();
				int level = 1;
				if(object instanceof SpecListing){
					return;
				}
				if(object instanceof UnitProject){
					level = 2;
				}else if(object instanceof SubProject){
					level = 3;
				}else if(object instanceof Project){
					level = 4;
				}
				// Uses the viewer captured by the menu listener, so the context menu must have
				// been shown before this runs.
				treeViewer.collapseToLevel(object, level);
			}
			
		};
		collapseTreeAction.setToolTipText("折叠所有子节点");
		
		actionMap.put("COLLAPSETREE", collapseTreeAction);
	}
	
	private void createExpandTreeAction() {
		expandTreeAction = new Action("展开当前子节点") {
			public void run() {
				CostItem object = projectTreeComposite.getFirstSelectItem();
				int level = 4;
				// Always four levels, whatever the selected item's type.
				treeViewer.expandToLevel(object, level);
			}
			
		};
		expandTreeAction.setToolTipText("展开所有子节点");
		
		actionMap.put("EXPANDTREE", expandTreeAction);
	}

	
	
	/**
	 * Creates the selection action that connects tree selection to the detail view.
	 */
	private void makeViewActions(){
		selectItemAction = new Action() {

			public void run() {
				CostItem firstSelItem = projectTreeComposite.getFirstSelectItem();
				if(firstSelItem == null){
					return;
				}
				String simpleName = firstSelItem.getClass().getSimpleName();
				if(firstSelItem instanceof Caption){
					// A Caption gets a key prefixed with its owner's class name, so a Caption
					// owned by a UnitProject yields "UnitProject_Caption" and can be handled
					// differently from other captions.
					simpleName = firstSelItem.getOwner().getClass().getSimpleName()+"_"+simpleName;
				}
				// A true result means the detail view handled the selection itself, and the tab
				// refresh below is skipped.
				if(projectDetailView.doPrjTreeSelectChange(firstSelItem,simpleName)){
					return;
				}
				projectTreeComposite.refreshCurVisibleTabItem(new StructuredSelection(firstSelItem));
				projectTreeComposite.afterShowOrRefreshView();
			}

		};
		actionMap.put("SELECTCOSTITEM", selectItemAction);
	}
	
	private void createRestoreQuotaDefRateAction() {
		restoreQuotaDefRateAction = new RestoreQuotaDefRateAction(projectTreeComposite,this);
		actionMap.put("RESTOREQUOTADEFRATE", restoreQuotaDefRateAction);
	}
	private void createBatchSetQuotaFeeRateAction() {
		batchSetQuotaFeeRateAction = new BatchSetQuotaFeeRateAction(projectTreeComposite,this);
		actionMap.put("BATCHSETQUOTAFEERATE", batchSetQuotaFeeRateAction);
	}
	
	private void createPasteAction(){
		pasteAction = new ProjectTreePasteAction(projectTreeComposite,this);
		actionMap.put("PASTE", pasteAction);
	}
	private void createBatchConcreteAdjAction() {
		batchConcreateAdjAction = new BatchConcreateAction(projectTreeComposite,this);
		actionMap.put("BATCHCONCRETEADJUST", batchConcreateAdjAction);
	}
	
	private void createBatchAdjustRCJAction() {
		batchAdjustRCJAction = new BatchAdjustRCJAction(projectTreeComposite,this);
		actionMap.put("BATCHADJUSTRCJ", batchAdjustRCJAction);
	}
	
	private void createBatchSetQFLBAction() {
		batchSetQFLBAction = new BatchSetQFLBAction(projectTreeComposite,this);
		actionMap.put("BATCHSETQFLB", batchSetQFLBAction);
	}
	
	private void createRestoreQFLBAction() {
		restoreQFLBAction = new RestoreQFLBAction(projectTreeComposite,this);
		// Callers must use the key exactly as spelled here.
		actionMap.put("RESOTREQFLB", restoreQFLBAction);
	}
	private void createPasteInsertAction(){
		pasteInsertAction = new ProjectTreePasteInsertAction(projectTreeComposite,this);
		actionMap.put("PASTEINSERT", pasteInsertAction);
	}
	
	private void createSynErpCodeAction(){
		synErpCodeAction = new SynERPCodeAction(projectTreeComposite);
		actionMap.put("SYNERPCODE", synErpCodeAction);
	}
	
	private void createRebindFallEffectAction(){
		rebindFallEffectAction = new RebinFallEffectAction(projectTreeComposite);
		actionMap.put("REBINDFALLEFFECT", rebindFallEffectAction);
	}
	
	/**
	 * Both sum actions share BatchSetQuotaSumAction; false selects manual summing and true (below)
	 * automatic summing.
	 */
	private void createBatchCustSumAction() {
		batchCustSumAction = new BatchSetQuotaSumAction(projectTreeComposite, false);
		batchCustSumAction.setText("批量设置降效定额为手动汇总");
		actionMap.put("BATCHCUSTSUM", batchCustSumAction);
	}
	
	private void createBatchSetAutoSumAction() {
		batchSetAutoSumAction = new BatchSetQuotaSumAction(projectTreeComposite, true);
		batchSetAutoSumAction.setText("批量设置降效定额为自动汇总");
		actionMap.put("BATCHSETAUTOSUM", batchSetAutoSumAction);
	}
	
	/**
	 * Uses the composite's project, whereas the plain quantity action uses the selected item's
	 * root cast to Project.
	 */
	private void createModifyQtyCoefAction(){
		modifyQtyCoefAction = new Action() {
			public void run() {
				CostItem item = projectTreeComposite.getFirstSelectItem();
				BatchSetQtyAction batchSetQtyAction = new BatchSetQtyAction();
				batchSetQtyAction.setQtyCoef(projectTreeComposite.getShell(),projectTreeComposite.getProject(), item);
				projectTreeComposite.refresh();
			}
		};
		modifyQtyCoefAction.setText("批量调整工程量系数(&X)");
		
		actionMap.put("MODIFYQTYCOEF", modifyQtyCoefAction);
	}
	
	private void createModifyQtyToValAction(){
		modifyQtyToValAction = new Action() {
			public void run() {
				CostItem item = projectTreeComposite.getFirstSelectItem();
				BatchSetQtyToValAction batchSetQtyToValAction = new BatchSetQtyToValAction();
				batchSetQtyToValAction.setQty(projectTreeComposite.getShell(),projectTreeComposite.getProject(), item);
				projectTreeComposite.refresh();
			}
		};
		modifyQtyToValAction.setText("保留计算结果去除计算式(&Z)");

		actionMap.put("MODIFYQTYTOVAL", modifyQtyToValAction);
	}
	
	/**
	 * Requires at least one selected quota; otherwise it shows a message and stops.
	 */
	private void createRestoreSysQuotaAction(){
		restoreSysQuotaAction = new Action() {
			public void run() {
				List<Quota> selectQuotas = projectTreeComposite.getSelectQuotas();
				if(CollectionUtil.isEmpty(selectQuotas)){
					projectTreeComposite.openInformation("当前节点下没有定额数据可恢复");
					return;
				}
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				
				String message = String.format("即将对【%s】下的定额进行系统定额恢复，是否继续？", costItem.getName());
				RestoreQuotaQuestionDialog dialog = new RestoreQuotaQuestionDialog(projectTreeComposite.getShell(), message);
				// The dialog's remark and name options are read after OK and passed to the restore
				// action; cancelling changes nothing.
				if(dialog.open() == IDialogConstants.OK_ID){
					RestoreSysQuotaAction action = new RestoreSysQuotaAction(dialog.isNeedRemark(),dialog.isRestoreName());
					action.restoreSysQuota(projectTreeComposite.getShell(),selectQuotas,costItem);
					
				}
			}
		};
		restoreSysQuotaAction.setText("恢复系统定额");

		actionMap.put("RESTORESYSQUOTA", restoreSysQuotaAction);
	}

	/**
	 * Stops with a message when the material list has no children; otherwise restores each
	 * material's type under a progress dialog.
	 */
	private void createRestoreMateAction() {
		restoreMateTypeAction = new Action() {
			public void run() {
				Project project = projectTreeComposite.getProject();
				if(project == null){
					return;
				}
				MaterialList materialList = project.getMaterialList();
				if(!materialList.hasChildren()){
					projectTreeComposite.openInformation("当前工程没有材料数据可修复");
					return;
				}
				dealRestoreMateTypeAction(project,materialList);

			}

		};
		restoreMateTypeAction.setText("修复材料类别");

		actionMap.put("RESTOREMATETYPE", restoreMateTypeAction);
	}

	/**
	 * Requires selected listings; after confirmation it takes the listing database definition for
	 * the first selected item from ListingDBCodeUtil and runs the batch replace at once.
	 */
	private void createReplace13ListingAction(){
		replaceTo13ListingAction = new Action() {
			public void run() {
				List<Listing> selectListings = projectTreeComposite.getSelectListings();
				if(CollectionUtil.isEmpty(selectListings)){
					projectTreeComposite.openInformation("当前工程下没有清单数据可转换");
					return;
				}
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				
				String message = String.format("即将对当前工程下的08清单转换为13清单，是否继续？");
				message = message+"\n"+"(注：13清单计量规范部分规则有变化，请手动修改)";
				ListingReplaceQuestionDialog dialog = new ListingReplaceQuestionDialog(projectTreeComposite.getShell(), message);
				if(dialog.open() == IDialogConstants.OK_ID){
					IListingService.ListingDBDef listingDBDef = ListingDBCodeUtil.getUnSLDBDef(costItem);
					ListingBatchReplaceAction action = new ListingBatchReplaceAction(dialog.isNeedRemark(),listingDBDef.getListingDBDef(),costItem);
					action.run();
				}
			}
		};
		replaceTo13ListingAction.setText("08清单转13清单");

		actionMap.put("REPLACETO13LISTING", replaceTo13ListingAction);
	}
	

	/**
	 * Requires selected quotas; after confirmation the replace action receives the remark option,
	 * the first selected item and the quota list.
	 */
	private void createReplace17QuotaAction() {
		quotaBatchReplaceTo17Action = new Action() {
			public void run() {
				List<Quota> quotas = projectTreeComposite.getSelectQuotas();
				if(CollectionUtil.isEmpty(quotas)){
					projectTreeComposite.openInformation("当前工程下没有定额数据可转换");
					return;
				}
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				
				String message = String.format("即将对当前工程下的旧定额转换为17定额，是否继续？");
				message = message+"\n"+"(注：17定额规范部分规则有变化，请手动修改)";
				ListingReplaceQuestionDialog dialog = new ListingReplaceQuestionDialog(projectTreeComposite.getShell(), message);
				if(dialog.open() == IDialogConstants.OK_ID){
					QuotaBatchReplaceAction action = new QuotaBatchReplaceAction(dialog.isNeedRemark(), costItem , quotas);
					action.run();
				}
			}
		};
		quotaBatchReplaceTo17Action.setText("旧定额转17定额");
		
		actionMap.put("BATCHQUOTAREPLACETO17", quotaBatchReplaceTo17Action);
	}
	private void createImportTable11Action(){
		importTable11Action = new ImportTable11Action(projectTreeComposite);
		actionMap.put("IMPORT11TABLE", importTable11Action);
		// Handed to the function switcher under the same label as the 1105 import, so both imports
		// are switched by one name.
		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(importTable11Action, "导入单价分析表");
	}

	private void createImportTable1105Action(){
		importTable1105Action = new Action() {
			public void run() {
				// Free users get no dialog and no message; the action just returns.
				if(FunctionSwitcherFactory.getFuncSwitch().isFreeUser( )){
					return;
				}
				ExcelImportTable1105Dialog dialog = new ExcelImportTable1105Dialog(projectTreeComposite.getShell(),projectTreeComposite.getFirstSelectItem());
				dialog.open();
			}
		};
		importTable1105Action.setText("导入08清单表11单价分析表(新建清单)");
		actionMap.put("IMPORT05TABLE", importTable1105Action);
		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(importTable1105Action, "导入单价分析表");
	}

	private void createExportJJZBAction() {
		exprotJJZBAction = new ExportJJZBAction(projectTreeComposite);
		actionMap.put("EXPORTJJZB", exprotJJZBAction);
	}
	
	/**
	 * Both audit actions are built here and shown only through createAuditMenu.
	 */
	private void createClearProjectAuditAction() {
		clearProjectAuditAction = new ClearProjectAuditAction(projectTreeComposite);
		actionMap.put("CLEARPROJECTAUDIT",clearProjectAuditAction);
		batchSetAuditTagAction = new BatchSetAuditTagAction(projectTreeComposite);
		actionMap.put("BATCHSETAUDITTAG",batchSetAuditTagAction);
	}

	private void createCtrlPriceClearAction(){
		ctrlPriceClearAction = new Action() {
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				// Nothing is cleared unless the user confirms.
				if(projectTreeComposite.openConfirm("确定清空控制价？")){
					BatchClearCtrlPriceAction action = new BatchClearCtrlPriceAction();
					action.clearCtrlPrice(projectTreeComposite.getShell(),costItem);
					projectTreeComposite.refreshWhenSpecListing(costItem);
				}
			}
		};
		ctrlPriceClearAction.setText("清空控制价(&Q)");
		
		actionMap.put("CLEARCTRLPRICE", ctrlPriceClearAction);
	}
	
	/**
	 * Creates the listing batch actions; most operate on the first selected item and refresh the
	 * spec-listing view afterwards.
	 */
	private void createAboutListingAction(){
		resetListingSubCodeAction  = new Action(){
			public void run() {
				ResetListingSubCodeAction action = new ResetListingSubCodeAction();
				action.reset(projectTreeComposite.getShell(),projectTreeComposite.getFirstSelectItem());
				projectTreeComposite.refreshWhenSpecListing(projectTreeComposite.getFirstSelectItem());
			};
		};
		resetListingSubCodeAction.setText("重新设置清单顺序码(&C)");
		actionMap.put("RESETLISTINGSUBCODE", resetListingSubCodeAction);
		
		resortListingAction = new ListingReSortAction(){
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				// The item to sort must be set before super.run, which performs the sort.
				setSortCostItem(costItem);
				super.run();
				projectTreeComposite.refreshWhenSpecListing(costItem);
			};
		};
		resortListingAction.setText("清单按编码重新排序(&B)");
		actionMap.put("RESORTLISTING", resortListingAction);
		
		setFeatureAction  = new Action(){
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				BatchSetFeatureAction action = new BatchSetFeatureAction();
				action.setFeature(projectTreeComposite.getShell(),costItem);
				projectTreeComposite.refreshWhenSpecListing(costItem);
			};
		};
		setFeatureAction.setText("批量设置清单项目特征(&T)");
		actionMap.put("SETFEATURE", setFeatureAction);
		
		// Runs as an undoable command over the listings under the selection and then shows a
		// pop-up notification.
		clearFeatureSpaceAction = new Action() {
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				List<Listing> listings = getListings(costItem);
				if(CollectionUtil.isEmpty(listings)){
					DialogAssistant.openInfomation("当前节点下没有清单，不需要清除清单特征空格。");
					return;
				}
				BatchSetFeatureItem item = new BatchSetFeatureItem();
				item.setListings(listings);
				CommandHistoryManager.getInstance().execute(new BatchCleanFeatureSpaceCommand(item));
				Notifier.notify(ShellUtils.getActiveShell(), NotificationType.INFO, "清除清单项目特征空格", "已清除当前选择节点下所有清单项目特征空格。");
			}
		};
		clearFeatureSpaceAction.setText("清除清单项目特征空格");
		actionMap.put("CLEARFEATURESPACE", clearFeatureSpaceAction);
		
		
		setFeatureNumberAction  = new Action(){
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				BatchSetFeatureNumberAction action = new BatchSetFeatureNumberAction();
				action.setFeatureNumber(projectTreeComposite.getShell(),costItem);
				projectTreeComposite.refreshWhenSpecListing(costItem);
			};
		};
		setFeatureNumberAction.setText("设置清单项目特征序号(&X)");
		actionMap.put("SETFEATURENAUMBER",setFeatureNumberAction);
		
		// The true flag selects table mode; the text-mode action below passes false to the same
		// command.
		setFeatureTableModelAction  = new Action(){
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				List<Listing> listings = getListings(costItem);
				if(CollectionUtil.isEmpty(listings)){
					DialogAssistant.openInfomation("当前节点下没有清单，不需要设置清单项目特征编辑模式。");
					return;
				}
				BatchSetFeatureItem item = new BatchSetFeatureItem();
				item.setListings(listings);
				CommandHistoryManager.getInstance().execute(new BatchChangeFeatureShowModelCommand(item, true));
				projectTreeComposite.refreshWhenSpecListing(costItem);
			};
		};
		setFeatureTableModelAction.setText("设置清单项目特征表格模式显示(&M)");
		actionMap.put("SETFEATURETABLEMODEL",setFeatureTableModelAction);
		
		setFeatureTextModelAction  = new Action(){
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				List<Listing> listings = getListings(costItem);
				if(CollectionUtil.isEmpty(listings)){
					DialogAssistant.openInfomation("当前节点下没有清单，不需要清除清单特征空格。");
					return;
				}
				BatchSetFeatureItem item = new BatchSetFeatureItem();
				item.setListings(listings);
				CommandHistoryManager.getInstance().execute(new BatchChangeFeatureShowModelCommand(item, false));
				projectTreeComposite.refreshWhenSpecListing(costItem);
			};
		};
		setFeatureTextModelAction.setText("设置清单项目特征文本模式显示(&N)");
		actionMap.put("SETFEATURETEXTMODEL",setFeatureTextModelAction);
		
		
		// The show/hide-all pair differs only in the flag passed to BatchSetFeatureShowCommand.
		setFeatureTableModelShowAction  = new Action(){

			@Override
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				List<Listing> listings = getListings(costItem);
				if(CollectionUtil.isEmpty(listings)){
					DialogAssistant.openInfomation("当前节点下没有清单，,无需设置。");
					return;
				}
				BatchSetFeatureItem item = new BatchSetFeatureItem();
				item.setListings(listings);
				CommandHistoryManager.getInstance().execute(new BatchSetFeatureShowCommand(item,true));
				projectTreeComposite.refreshWhenSpecListing(costItem);
				
			}
			
		};
		setFeatureTableModelShowAction.setText("设置清单项目特征表格模式全部显示");
		
		actionMap.put("SETFEATURETABLEMODELSHOW", setFeatureTableModelShowAction);
		
		
		setFeatureTableModelNotShowAction  = new Action(){

			@Override
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				List<Listing> listings = getListings(costItem);
				if(CollectionUtil.isEmpty(listings)){
					DialogAssistant.openInfomation("当前节点下没有清单,无需设置。");
					return;
				}
				BatchSetFeatureItem item = new BatchSetFeatureItem();
				item.setListings(listings);
				CommandHistoryManager.getInstance().execute(new BatchSetFeatureShowCommand(item,false));
				projectTreeComposite.refreshWhenSpecListing(costItem);
				
			}
			
		};
		setFeatureTableModelNotShowAction.setText("设置清单项目特征表格模式全部不显示");
		
		actionMap.put("SETFEATURETABLEMODELNOTSHOW", setFeatureTableModelNotShowAction);
	}

	/**
	 * For a unit-cost spec node or a Caption, imports into the listing grid when the focused tab
	 * is a grouped listing tab; otherwise it climbs to the owning UnitProject and imports there,
	 * and any other item imports nothing.
	 */
	private void createExcelImportAction(){
		excelImportAction = new Action() {
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				if(projectTreeComposite.getViewCtrl().isUnitCostSpecNode(costItem)||costItem instanceof Caption){
					CTabItem focusTabItem = projectDetailView.getFocusTabItem();
					if(focusTabItem instanceof GrpListingCTabItem){
						ListingGridComposite composite = ((GrpListingCTabItem)focusTabItem).getGrpListingComposite().getListingGridComposite();
						new ExcelImportAction().run(composite,costItem);
						return;
					}
					costItem= (CostItem) costItem.getOwnerItemByClass(UnitProject.class);
				}
				if(costItem instanceof UnitProject){
					new ExcelImportAction().run((UnitProject)costItem);
				}
			}
		};
		
		excelImportAction.setText("导入Excel");
		excelImportAction.setImageDescriptor(ShareIcons.getImageDesc("r_excel.png"));
		actionMap.put("IMPORTEXCEL", excelImportAction);
	}
	
	/**
	 * Undoes adjustments under the first selected item, then refreshes the spec-listing view.
	 */
	private void createUndoAdjustAction(){
		undoAdjustAction = new Action() {
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				BatchUndoAdjustAction action = new BatchUndoAdjustAction();
				action.undoAdjust(projectTreeComposite.getShell(),costItem);
				projectTreeComposite.refreshWhenSpecListing(costItem);
			}
			
		};
		undoAdjustAction.setText("批量撤销换算(&Z)");
		
		actionMap.put("BATCHUNDOADJUST", undoAdjustAction);
	}
	
	/**
	 * Requires at least one selected quota before merging adjustment steps.
	 */
	private void createCompactAdjustAction(){
		batchCompactAction = new Action() {
			public void run() {
				List<Quota> selectQuotas = projectTreeComposite.getSelectQuotas();
				if(CollectionUtil.isEmpty(selectQuotas)){
					projectTreeComposite.openInformation("当前节点下没有定额。");
					return;
				}
				BatchCompactAdjustAction action = new BatchCompactAdjustAction();
				action.execute(projectTreeComposite.getShell(),selectQuotas);
				projectTreeComposite.refresh();
			}
			
		};
		batchCompactAction.setText("批量合并换算步骤(&H)");
		
		actionMap.put("BATCHCOMPACTADJUST", batchCompactAction);
	}

	
	
	/**
	 * Takes the project from the selected item's root, so the first selection must be set.
	 */
	private void createModifyQtyAction(){
		modifyQtyAction = new Action() {
		public void run() {
			CostItem item = projectTreeComposite.getFirstSelectItem();
			BatchSetQtyAction batchSetQtyAction = new BatchSetQtyAction();
			batchSetQtyAction.setQty(projectTreeComposite.getShell(),(Project)item.getRoot(), item);
			projectTreeComposite.refresh();
		}
	};
	modifyQtyAction.setText("批量调整工程量(&G)");
	
	actionMap.put("MODIFYQTY", modifyQtyAction);
	}

	/**
	 * Creates the remark search and clear actions plus the fee total action.
	 */
	private void createAboutRemarkAction() {
		searchRemarkAction = new Action("搜索批注(&S)") {
			public void run() {
				SearchAllRemarkDialog dialog = new SearchAllRemarkDialog(projectTreeComposite.getShell(), 
						projectTreeComposite.getFirstSelectItem());
				dialog.open();
			}
		};
		actionMap.put("SEARCHEREMARK", searchRemarkAction);
		
		clearRemarkAction = new ClearRemarkAction(projectTreeComposite);
		actionMap.put("CLEARREMARK", clearRemarkAction);
		
		sumFeeAction  = new SumFeeTotalAction(projectTreeComposite);
		actionMap.put("SUMFEE", sumFeeAction);

	}
	
	/**
	 * Opens a search dialog each time it runs.
	 */
	private void createZeroSearchAction() {
		zeroSearchAction = new Action() {
			public void run() {
				new CostItemSearchDialog(1).open();
			}
		};
		zeroSearchAction.setText("检查零用量含量");
		
		actionMap.put("ZEROSEARCHE", zeroSearchAction);
	}
	
	
	/**
	 * Acts as a veto: while false, setPasteActionEnable disables both paste actions regardless of
	 * the clipboard.
	 */
	private boolean isPasteCanUse = true;
	public void setPasteCanUse(boolean isPasteCanUse){
		this.isPasteCanUse = isPasteCanUse;
	}
	/**
	 * Paste is enabled when pasting onto the item is possible; paste-insert additionally needs the
	 * item's class to match the clipboard content; a null item disables both.
	 */
	public void setPasteActionEnable(BaseItem item) {
		if(isPasteCanUse&&item != null&&CopyNPasteHandler.canPaste(item)){
			pasteAction.setEnabled(true);
			pasteInsertAction.setEnabled(CopyNPasteHandler.sameClassAsTarget(item.getClass()));
		}else{
			pasteAction.setEnabled(false);
			pasteInsertAction.setEnabled(false);
		}
	}

	/**
	 * Copy and cut are allowed only when every selected cost item has the same runtime class.
	 */
	protected void setCopyAndCutEnable() {
		boolean sameLevel = isSelSameLevItem();
		copyAction.setEnabled(sameLevel);
		cutAction.setEnabled(sameLevel);
	}

	
	/**
	 * Compares exact runtime classes of the CostItem rows, ignoring other row data: two Listings
	 * give true, a Listing with a Quota gives false, and an empty selection gives false.
	 */
	private boolean isSelSameLevItem() {
		Grid prjTree = treeViewer.getGrid();
		GridItem[] selItems = prjTree.getSelection();
		if(CollectionUtil.isEmpty(selItems)){
			return false;
		}
		Class<?> selCls = null;
		for (GridItem treeItem : selItems) {
			Object treeData = treeItem.getData();
			if(treeData instanceof CostItem){
				if(selCls == null){
					selCls = treeData.getClass();
				}else if(selCls!=treeData.getClass()){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sets the six structural edit actions together; callers then override single actions.
	 */
	public void setActionEnable(boolean enabled) {
		copyAction.setEnabled(enabled);
		cutAction.setEnabled(enabled);
		delAction.setEnabled(enabled);
		moveUpAction.setEnabled(enabled);
		moveDownAction.setEnabled(enabled);
		addSubItemAction.setEnabled(enabled);
		
	}
	
	/**
	 * With no selection, disables the edit actions; otherwise picks the unit-cost or spec-cost
	 * rules, updates paste and clipboard states and re-labels add/delete from the view controller.
	 */
	public void setCommonActionEnable(){
		CostItem item = projectTreeComposite.getFirstSelectItem();
		if(item == null){
			setActionEnable(false);
		}else{
			if(CostItemUtil.isUnitCost(item)){
				setUnitCostActionEnable(item);
			}else{
				setSpecCostActionEnable(item);
			}
			setPasteActionEnable(item);
			clearClipAction.setEnabled(ClipBoardManager.getInstance().hasContent());
			if(!StringUtil.isStringEmptyOrNull(projectTreeComposite.getViewCtrl().getAddSubMenuName(item))){
				addSubItemAction.setText(projectTreeComposite.getViewCtrl().getAddSubMenuName(item));
			}else{
				// An empty name clears the label, while a null delete name below keeps the
				// previous label.
				addSubItemAction.setText("");
			}
			if(projectTreeComposite.getViewCtrl().getDelMenuName(item) != null){
				delAction.setText(projectTreeComposite.getViewCtrl().getDelMenuName(item));
			}
		}
	}
	
	/**
	 * Project roots allow only add-sub; GrpListing and StepCost allow only delete and add-sub;
	 * UnitProject and Caption allow all but add-sub; unit-cost spec nodes allow all but moving.
	 */
	public void setUnitCostActionEnable(CostItem item){
		if(item instanceof Project){
			setActionEnable(false);
			addSubItemAction.setEnabled(true);
		}else if(item instanceof GrpListing||item instanceof StepCost){
			setActionEnable(false);
			delAction.setEnabled(true);
			addSubItemAction.setEnabled(true);
		}else if(item instanceof UnitProject||item instanceof Caption){
			setActionEnable(true);
			addSubItemAction.setEnabled(false);
		}else if(projectTreeComposite.getViewCtrl().isUnitCostSpecNode(item)){
			setActionEnable(true);
			moveDownAction.setEnabled(false);
			moveUpAction.setEnabled(false);
		}else{
			setActionEnable(true);
		}
	}
	
	/**
	 * Project roots allow only add-sub, SpecListing allows all but add-sub, and any other item
	 * allows all.
	 */
	public void setSpecCostActionEnable(CostItem item){
		if(item instanceof Project){
			setActionEnable(false);
			addSubItemAction.setEnabled(true);
		}else if(item instanceof SpecListing){
			setActionEnable(true);
			addSubItemAction.setEnabled(false);
		}else{
			setActionEnable(true);
		}
		
	}

	/**
	 * Only disables: no selection turns off every edit action, multiple selection turns off
	 * single-item actions and delete when the root is included, and a single row re-enables
	 * renaming; mixed types then disable clipboard actions.
	 */
	public void afterTreeItemSelect(){
		Grid prjTree = projectTreeComposite.getGrid();
		if(TreeAssistant.isTreeNoneSelect(prjTree)){
			addSubItemAction.setEnabled(false);
			delAction.setEnabled(false);
			copyAction.setEnabled(false);
			pasteAction.setEnabled(false);
			cutAction.setEnabled(false);
			moveUpAction.setEnabled(false);
			moveDownAction.setEnabled(false);
			modifyNameAction.setEnabled(false);
			return;
		}else if(TreeAssistant.isTreeMultySelect(prjTree)){
			moveUpAction.setEnabled(false);
			moveDownAction.setEnabled(false);
			addSubItemAction.setEnabled(false);
			modifyNameAction.setEnabled(false);
			if(projectTreeComposite.getSelectCostItmes().contains(projectTreeComposite.getProject())){
				delAction.setEnabled(false);
			}
		}else{
			modifyNameAction.setEnabled(true);
		}
		if(!TreeAssistant.isSelectSameTypeItems(prjTree)){
			copyAction.setEnabled(false);
			cutAction.setEnabled(false);
			pasteAction.setEnabled(false);
		}
	}
	
	/**
	 * Asks the privilege service whether the auto quota feature may be used; the answer decides
	 * both the label and the enabled state in the menu.
	 */
	private boolean enableAutoSetQuota(){
		IPrivilegeService service = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		return service.canUseStatus("自动套定额", true);
	}
	
	/**
	 * False whenever the project is quota-pricing; otherwise true for UnitProject, SpecListing,
	 * GrpListing and Caption, and false for StepCost, items owned by a StepCost and anything else.
	 */
	private boolean importTbl11Enable(CostItem item){
		boolean enable = !projectTreeComposite.getProject().isQuotaPricingType();
		if(!enable)return false;
		if(item instanceof UnitProject){
			return enable;
		}else if(item instanceof SpecListing){
			return enable;
		}else if(item instanceof StepCost){
			return false;
		}else{
			IBaseItem owner = item.getOwner();
			if(owner instanceof StepCost){
				return false;
			}
			if(item instanceof GrpListing||item instanceof  Caption){
				return enable;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns null for a null item; a Caption yields its related children, other items their
	 * Listing descendants, and both are filtered to Listing.
	 */
	public List<Listing> getListings(CostItem item){
		if(item == null){
			return null;
		}
		List<BaseItem> children = null;
		if(item instanceof Caption){
			children = item.getRelatedChildren();
		}else{
			Class<?>[] types = {Listing.class};
			children = item.getChildItemByClass(types, types);
		}
		return TypeCastUtil.filterAndCastToType(children, Listing.class);
	}


	/**
	 * Restores each material's type under a progress dialog with an unknown total; exceptions are
	 * printed and the tab is refreshed in either case.
	 */
	private void dealRestoreMateTypeAction(Project project, MaterialList materialList) {
		try {
			ProgressDialog dialog = new ProgressDialog(null,"修复材料类别");
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在修复材料类别……",IProgressMonitor.UNKNOWN);
					List<Material> mates = materialList.getChildrenByClass(Material.class);
					for (Material material : mates) {
						MateCodeUtil.restoreMateType(project,material,material.getCode());
					}
					monitor.done();
				}
				
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		projectTreeComposite.refreshCurTabItem();
	}
	
	/**
	 * Rebuilds the context menu for the first selected item: states are set first, then entries
	 * are added in a fixed order from edit actions through batch submenus to imports and exports.
	 */
	protected void buildProjectMenu2ShowListener(IMenuManager menuMgr) {
		
		CostItem item = projectTreeComposite.getFirstSelectItem();
		if (item == null) {
			return;
		}
		
		Project project = projectTreeComposite.getProject();
		clearClipAction.setEnabled(ClipBoardManager.getInstance().hasContent());
		setPasteActionEnable(item);
		// Copy/cut states are recomputed only for items that are not Project, GrpListing or
		// StepCost; for those three they keep their earlier state.
		if (!(item instanceof Project) && !(item instanceof GrpListing) && !(item instanceof StepCost)) {
			setCopyAndCutEnable();
		}
		String name = projectTreeComposite
				.getViewCtrl().getAddSubMenuName(item);
		if(name != null){
			// The add-sub entry is left out for a UnitProject in a unit-cost project.
			if(!(item instanceof UnitProject) || !CostItemUtil.isUnitCost(item)){
				addSubItemAction.setText(name);
				menuMgr.add(addSubItemAction);
			}
		}
		
		boolean unitCostSpecNode = projectTreeComposite
				.getViewCtrl().isUnitCostSpecNode(item);
		
		if (!unitCostSpecNode) {
			menuMgr.add(modifyNameAction);
		}
		
		if (!(item instanceof Project)) { // 工程根节点不能删除
			menuMgr.add(delAction);
		}
		
		menuMgr.add(new Separator());
		Action insertAction = projectTreeComposite.getViewCtrl().buildInsertAction(item);
		if(insertAction != null){
			menuMgr.add(insertAction);
		}
		
		String addItem = projectTreeComposite.getViewCtrl().getAddMenuName(item);
		if (addItem != null) {
			addAction.setText(addItem);
			menuMgr.add(addAction);
		}
		createCopyNPasteMenu(menuMgr);
		if(item instanceof Project){
			menuMgr.add(autoSetQuotaAction);
			if(enableAutoSetQuota()){
				autoSetQuotaAction.setText("自动套定额");
				autoSetQuotaAction.setEnabled(true);
			}else{
				autoSetQuotaAction.setText("自动套定额（会员版付费功能）");
				autoSetQuotaAction.setEnabled(false);
			}
		}
		menuMgr.add(quotaBatchReplaceTo17Action);
		// The 17 replacement entry is always shown but enabled only when is17CostQuota is true for
		// the project.
		quotaBatchReplaceTo17Action.setEnabled(project.is17CostQuota());
		menuMgr.add(quotaBathReplaceAction);
		menuMgr.add(restoreSysQuotaAction);
		menuMgr.add(restoreMateTypeAction);
		menuMgr.add(restoreRGFContent);
		// The owner must be set before the quantity submenu is built, so clearing acts on the
		// current selection.
		clearQDLAction.setOwnerItem(item);
		qtyMenu(item, menuMgr);
		createListingMenu(item, menuMgr);
		createQuotaMenu(menuMgr);
		createAdjustMenu(menuMgr);
		createCtrlPriceMenu(item, menuMgr);
		createAuditMenu(item, menuMgr);
		if(projectTreeComposite.getFirstSelectItem() instanceof Project
				&& GlobalParams.isErpEnable()){
			menuMgr.add(synErpCodeAction);
		}
		createSetListingLockConstractMenu(menuMgr);
		menuMgr.add(batchSettingQtyAction);
		menuMgr.add(batchModifyCsBaseExpAction);
		menuMgr.add(addJCAction);
		menuMgr.add(addAQWMSGFJCAction);
		menuMgr.add(new Separator());
		createTreeMenu(item, menuMgr);
		
		menuMgr.add(searchRemarkAction);
		menuMgr.add(clearRemarkAction);
		menuMgr.add(new Separator());
		menuMgr.add(sumFeeAction);
		menuMgr.add(new Separator());
		// Lets the composite's action holder contribute item-specific entries at this position.
		projectTreeComposite.getActionHolder().buildMenu(item, menuMgr);
		if (item instanceof UnitProject || projectTreeComposite.getViewCtrl().isUnitCostSpecNode(item)||item instanceof Caption) {
			menuMgr.add(excelImportAction);
		}
		if(importTbl11Enable(item)){
			menuMgr.add(importTable1105Action);
		}
		menuMgr.add(importTable11Action);
		if (item instanceof SubProject
				|| item instanceof Project) {
			menuMgr.add(exprotJJZBAction);
		}
	}
	
	/**
	 * 构建批量设置工程结算模式
	 * 用于支持部分清单以清单模式计算，部分清单以定额模式计算
	 * 
	 * @param iMenuMgr
	 */
	private void createSetListingLockConstractMenu(IMenuManager iMenuMgr){
		MenuManager menuMgr = new MenuManager("批量设置结算模式");
		menuMgr.add(setListingPatternAction);
		menuMgr.add(setQuotaPatternAction);
		iMenuMgr.add(menuMgr);
	}
	
	/**
	 * Not registered in the command map, so it is reachable only from the context menu; it
	 * refreshes the whole tree afterwards.
	 */
	private void createModifyCsBaseExpAction(){
		batchModifyCsBaseExpAction = new Action() {
			public void run() {
				CostItem item = projectTreeComposite.getFirstSelectItem();
				BatchModifyCsBaseExpAction modifyCsBaseExpAction = new BatchModifyCsBaseExpAction();
				modifyCsBaseExpAction.setQtyCoef(projectTreeComposite.getShell(),projectTreeComposite.getProject(), item);
				projectTreeComposite.refresh();
			}
		};

		batchModifyCsBaseExpAction.setText("批量设置措施项目费基数表达式");

	}
	
}
