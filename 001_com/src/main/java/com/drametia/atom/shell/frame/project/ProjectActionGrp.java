/*
 * Builds and keeps the JFace actions offered on a project cost tree, both in its right-click menu
 * and on its toolbar. The constructor creates every action once and registers most of them in
 * actionMap under string ids, so other code can fetch or run them by id. fillContextMenu installs
 * a listener that rebuilds the whole menu each time it opens, from the first selected cost item.
 * While doing so it sets enabled state and labels from that item's type and from the owning
 * project's locks, pricing type and quota edition. fillActionToolBars and buildToolItemPopMenu
 * build the toolbar and then attach drop-down level menus to two of its buttons. The public
 * enablement methods adjust the same shared Action instances, so the last call to touch an action
 * decides its state. dispose drops the view references and clears the registered actions.
 */
package com.drametia.atom.shell.frame.project;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.ComponentQuota;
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
import com.drametia.atom.shell.command.speclisting.BatchSetFeatureShowCommand;
import com.drametia.atom.shell.excel.ui.ExcelImportAction;
import com.drametia.atom.shell.excel.ui.ExcelImportTable1105Dialog;
import com.drametia.atom.shell.frame.CTabItem.GrpListingCTabItem;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.project.action.AddSubItemAction;
import com.drametia.atom.shell.frame.project.action.AutoSetQuotaAction;
import com.drametia.atom.shell.frame.project.action.BatchAdjustRCJAction;
import com.drametia.atom.shell.frame.project.action.BatchConcreateAction;
import com.drametia.atom.shell.frame.project.action.BatchRefreshConcAdjustQuotaNameAction;
import com.drametia.atom.shell.frame.project.action.BatchReplaceQuotaAction;
import com.drametia.atom.shell.frame.project.action.BatchSetAuditTagAction;
import com.drametia.atom.shell.frame.project.action.BatchSetQFLBAction;
import com.drametia.atom.shell.frame.project.action.BatchSetQuotaFeeRateAction;
import com.drametia.atom.shell.frame.project.action.BatchSetQuotaSumAction;
import com.drametia.atom.shell.frame.project.action.CancelReverseAction;
import com.drametia.atom.shell.frame.project.action.ClearLNQQtyAction;
import com.drametia.atom.shell.frame.project.action.ClearProjectAuditAction;
import com.drametia.atom.shell.frame.project.action.ClearRemarkAction;
import com.drametia.atom.shell.frame.project.action.CollapseI2LevelAction;
import com.drametia.atom.shell.frame.project.action.ConsultedToReverseAction;
import com.drametia.atom.shell.frame.project.action.Expand2LevelAction;
import com.drametia.atom.shell.frame.project.action.ExportJJZBAction;
import com.drametia.atom.shell.frame.project.action.HighLightKeyWordAction;
import com.drametia.atom.shell.frame.project.action.ImportTable05Action;
import com.drametia.atom.shell.frame.project.action.ImportTable11Action;
import com.drametia.atom.shell.frame.project.action.ImportZCHSQDJLBAction;
import com.drametia.atom.shell.frame.project.action.ModifyNameAction;
import com.drametia.atom.shell.frame.project.action.PrjBatchRefZJAction;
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
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.listing.batch.ListingBatchReplaceAction;
import com.drametia.atom.shell.listing.batch.ListingReplaceQuestionDialog;
import com.drametia.atom.shell.project.search.CostItemSearchDialog;
import com.drametia.atom.shell.qty.action.ClearQDLAction;
import com.drametia.atom.shell.speclisting.RestoreQuotaQuestionDialog;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.speclisting.remark.SearchAllRemarkDialog;
import com.drametia.atom.shell.util.project.BatchClearCtrlPriceAction;
import com.drametia.atom.shell.util.project.BatchCompactAdjustAction;
import com.drametia.atom.shell.util.project.BatchSetFeatureAction;
import com.drametia.atom.shell.util.project.BatchSetFeatureNumberAction;
import com.drametia.atom.shell.util.project.BatchSetQtyAction;
import com.drametia.atom.shell.util.project.BatchSetQtyToValAction;
import com.drametia.atom.shell.util.project.BatchSetZCExcludeQTFAction;
import com.drametia.atom.shell.util.project.BatchUndoAdjustAction;
import com.drametia.atom.shell.util.project.CancelJXDEAction;
import com.drametia.atom.shell.util.project.ClearListingSubCodeAction;
import com.drametia.atom.shell.util.project.ListingReSortAction;
import com.drametia.atom.shell.util.project.ResetListingSubCodeAction;
import com.drametia.atom.shell.util.project.RestoreJXDEAction;
import com.drametia.atom.shell.util.project.RestoreSysQuotaAction;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.basic.ui.action.HActionGrp;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.tree.TreeAssistant;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.HToolBar;
import com.drametia.basic.ui.workbench.ActionInternalUtil;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.ClassUtil;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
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
import org.eclipse.jface.dialogs.Dialog;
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
 * Each field holds one Action instance that is reused across every menu build, so any text or
 * enabled state set during one build carries over into the next until it is overwritten.
 */
public class ProjectActionGrp extends HActionGrp {
	private Action selectItemAction;
	private Action expandTreeAction;
	private Action collapseTreeAction;
	private Action expandSubPrjAction;
	private Action expandUnitPrjAction;
	private Action expandSpecPrjAction;
	private Action expandCaptionAction;
	private Action expandListingAction;
	private Action expandQuotaAction;

	private Action collapsePrjAction;
	private Action collapseSubPrjAction;
	private Action collapseUnitPrjAction;
	private Action collapseSpecPrjAction;
	private Action collapseCaptionAction;
	private Action collapseListingAction;

	private Action addSubItemAction;

	private Action modifyNameAction;
	protected Action moveUpAction;
	protected Action moveDownAction;

	private Action copyAction;
	protected Action cutAction;
	protected Action pasteAction;
	protected Action pasteInsertAction;
	private Action clearClipAction;
	private Action fallEffectAction;
	private Action batchSetQFLBAction;
	private Action batchConcreateAdjAction;
	private Action batchRefreshConcAdjustQuotaName;
	private Action restoreQFLBAction;

	private Action restoreQuotaDefRateAction;
	private Action batchSetQuotaFeeRateAction;
	private Action resetListingSubCodeAction;
	private Action clearListingSubCodeAction;
	private Action modifyQtyAction;
	private Action modifyQtyCoefAction;
	private Action modifyQtyToValAction;
	private Action replaceTo13ListingAction;
	private Action quotaBathReplaceAction;
	private Action quotaBatchReplaceTo17Action;
	private Action restoreSysQuotaAction;
	private Action restoreMateTypeAction;
	private Action autoSetQuotaAction;

	private Action undoAdjustAction;
	private Action batchCompactAction;
	private Action cancelReverseAction;
	private Action consultedToReverseAction;

	private Action setFeatureAction;
	private Action clearFeatureSpaceAction;
	private Action setFeatureNumberAction;
	private Action setFeatureTableModelAction;
	private Action setFeatureTextModelAction;
	private Action setFeatureTableModelShowAction;
	private Action setFeatureTableModelNotShowAction;
	private Action resortListingAction;
	private Action excelImportAction;
	private Action importTable1105Action;
	private Action importTable11Action;
	private Action zeroSearchAction;
	private Action synErpCodeAction;

	private Action batchSetAutoSumAction;
	private Action batchCustSumAction;
	private Action rebindFallEffectAction;
	private Action addAction;
	protected Action delAction;
	private Action exprotJJZBAction;

	private Action ctrlPriceClearAction;

	private Action clearProjectAuditAction;
	private Action batchSetAuditTagAction;

	private Action searchRemarkAction;
	private Action clearRemarkAction;

	private Action sumFeeAction;

	private ClearQDLAction clearQDLAction;

	protected ProjectTreeComposite projectTreeComposite;
	protected ProjectDetailView projectDetailView;

	/**
	 * Maps string ids such as "CUT" or "MOVEUP" to the actions created in the constructor;
	 * getAction, runAction and dispose work only through it. Lookups must use the exact key
	 * strings registered below. Several actions are kept only in fields and never registered:
	 * restoreJXDEAction, cancelJXDEAction, clearListingSubCodeAction, zcExcludeQTFAction,
	 * restoreRGFContent, restoreAdjustCoef, actHlKey and actBatchRefZJ.
	 */
	private Map<String, Action> actionMap = new HashMap<String, Action>();

	/**
	 * Assigned only inside the context-menu listener, right before each menu is shown. The
	 * expand-current and collapse-current actions and isSelSameLevItem read it, so they depend on
	 * the menu having opened at least once.
	 */
	private GridTreeViewer treeViewer;
	private Action batchAdjustRCJAction;

	private HighLightKeyWordAction actHlKey;

	private Action restoreRGFContent;

	private Action restoreAdjustCoef;

	private Action importZCHSQDJLBAction;

	private Action clearLNQQtyAction;

	private Action zcExcludeQTFAction;

	private Action importTable05Action;

	private Action restoreJXDEAction;

	private Action cancelJXDEAction;

	/**
	 * SWT menu for the toolbar's expand drop-down. A new one is created on each button click; the
	 * previous one is disposed first, and any live one is disposed when the toolbar itself is
	 * disposed.
	 */
	private Menu miExpand;

	private Menu miCollapse;

	/**
	 * Holds the menu managers behind the toolbar drop-downs, rebuilt on each click. createTreeMenu
	 * uses local variables with the same names, which shadow these fields.
	 */
	private MenuManager expandGrp;

	private MenuManager collapseGrp;

	private PrjBatchRefZJAction actBatchRefZJ;

	/**
	 * Returns null for an id that was never registered.
	 */
	public Action getAction(String id) {
		return actionMap.get(id);
	}

	/**
	 * Does nothing when the id is unknown or the action is disabled. A programmatic run is
	 * therefore gated by the same enabled state the menus show, which comes from whichever
	 * enablement method ran last.
	 */
	public void runAction(String id) {
		Action action = getAction(id);
		if (action != null && action.isEnabled()) {
			action.run();
		}
	}

	/**
	 * Wires the tree's context menu. The listener repopulates the manager on every show, and
	 * setRemoveAllWhenShown(true) empties it beforehand so items from the previous show never pile
	 * up.
	 */
	public void fillContextMenu(IMenuManager menuMgr) {
		final Grid prjTree = projectTreeComposite.getGrid();
		menuMgr.removeAll();
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager menuMgr) {
				// 树菜单
				treeViewer = projectTreeComposite.getGridTreeViewer();

				// The menu is offered only when exactly one node is selected. With no selection,
				// or with several nodes selected, it is left empty and nothing appears.
				if (TreeAssistant.isTreeNoneSelect(prjTree)
						|| TreeAssistant.isTreeMultySelect(prjTree)) {
					menuMgr.removeAll();
					return;
				}
				// Single-selection case: all menu content comes from
				// buildProjectMenu2ShowListener.
				buildProjectMenu2ShowListener(menuMgr);
			}

		});
		menuMgr.setRemoveAllWhenShown(true);
	}

	/**
	 * Adds the listing batch submenu and sets the enabled state of its actions from the project's
	 * locks. Items whose root is not a Project are skipped completely. The submenu is added only
	 * for projects that are not of quota pricing type, but the enablement below runs either way.
	 */
	private void createListingMenu(final CostItem item, IMenuManager menuMgr) {
		IBaseItem root = item.getRoot();
		if (!(root instanceof Project)) {
			return;
		}
		final Project project = (Project) root;
		if (!project.isQuotaPricingType()) {
			MenuManager listingMenuMgr = new MenuManager("清单批量设置");
			listingMenuMgr.add(new Separator());

			listingMenuMgr.add(resortListingAction);
			listingMenuMgr.add(resetListingSubCodeAction);
			listingMenuMgr.add(clearListingSubCodeAction);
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
		// Each lock switches off only the actions it governs. The order lock disables resort, and
		// either the listing lock or the code lock disables sub-code reset. For example,
		// isListingLock false with isListingCodeLock true disables reset while resort still
		// follows only the order lock. clearListingSubCodeAction is not touched, so it keeps its
		// earlier state.
		resortListingAction.setEnabled(!project.isListingOrderLock());
		resetListingSubCodeAction
				.setEnabled(!project.isListingLock() && !project.isListingCodeLock());
		// The eight feature and 08-to-13 actions share one rule: all are enabled only when neither
		// the listing lock nor the feature lock is set. If either lock is set, all eight are
		// disabled together.
		if (!project.isListingLock() && !project.isListingFeatureLock()) {
			setFeatureAction.setEnabled(true);
			setFeatureNumberAction.setEnabled(true);
			clearFeatureSpaceAction.setEnabled(true);
			replaceTo13ListingAction.setEnabled(true);
			setFeatureTableModelAction.setEnabled(true);
			setFeatureTextModelAction.setEnabled(true);
			setFeatureTableModelShowAction.setEnabled(true);
			setFeatureTableModelNotShowAction.setEnabled(true);
		} else {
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
	 * Builds the quota batch submenu. The two QFLB actions are left out when CostQuotaUtil reports
	 * the tree's project as a 16 or 17 cost quota. This test uses
	 * projectTreeComposite.getProject(), not the selected item.
	 */
	private void createQuotaMenu(IMenuManager menuMgr) {
		MenuManager quotaMenuMgr = new MenuManager("定额批量设置");
		quotaMenuMgr.add(new Separator());
		quotaMenuMgr.add(consultedToReverseAction);
		quotaMenuMgr.add(cancelReverseAction);
		quotaMenuMgr.add(new Separator());
		quotaMenuMgr.add(batchCompactAction);
		quotaMenuMgr.add(new Separator());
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
	 * Adds the batch conversion submenu with fixed contents; the local is named quotaMenuMgr but
	 * holds the conversion actions. Its entries carry no enablement logic here.
	 */
	private void createAdjustMenu(IMenuManager menuMgr) {
		MenuManager quotaMenuMgr = new MenuManager("批量换算");
		quotaMenuMgr.add(new Separator());
		quotaMenuMgr.add(fallEffectAction);
		quotaMenuMgr.add(undoAdjustAction);
		quotaMenuMgr.add(batchConcreateAdjAction);
		quotaMenuMgr.add(batchAdjustRCJAction);
		quotaMenuMgr.add(batchRefreshConcAdjustQuotaName);
		quotaMenuMgr.add(zcExcludeQTFAction);
		menuMgr.add(quotaMenuMgr);
	}

	/**
	 * Adds the audit submenu only when the selected node is itself a Project and that project
	 * reports isInAuditing. Every other node gets no audit entries.
	 */
	private void createAuditMenu(CostItem item, IMenuManager menuMgr) {
		if (!(item instanceof Project)) {
			return;
		}
		Project curProject = (Project) item;
		if (!curProject.isInAuditing()) {
			return;
		}
		MenuManager auditMgr = new MenuManager("审核操作(&S)");
		auditMgr.add(new Separator());
		auditMgr.add(clearProjectAuditAction);
		auditMgr.add(batchSetAuditTagAction);
		menuMgr.add(auditMgr);
	}

	/**
	 * The item's root is cast straight to Project, and the control-price submenu appears only
	 * while that project reports isInModel.
	 */
	private void createCtrlPriceMenu(CostItem item, IMenuManager menuMgr) {
		Project curProject = (Project) item.getRoot();
		if (!curProject.isInModel()) {
			return;
		}

		MenuManager ctrlPriceMgr = new MenuManager("控制价操作(&K)");
		ctrlPriceMgr.add(new Separator());
		ctrlPriceMgr.add(ctrlPriceClearAction);
		menuMgr.add(ctrlPriceMgr);
	}

	/**
	 * Groups the quantity actions. clearQDLAction must already have its owner item set by the
	 * caller, which buildProjectMenu2ShowListener does just before calling this.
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
	 * Adds the clipboard group. Its enabled states are computed earlier in
	 * buildProjectMenu2ShowListener, by setPasteActionEnable and setCopyAndCutEnable.
	 */
	private void createCopyNPasteMenu(IMenuManager menuMgr) {
		menuMgr.add(copyAction);
		menuMgr.add(cutAction);
		menuMgr.add(pasteAction);
		menuMgr.add(pasteInsertAction);
		menuMgr.add(clearClipAction);
		menuMgr.add(new Separator());
	}

	/**
	 * Fresh expand and collapse submenus are built on each show, because their contents depend on
	 * whether the current project is unit cost.
	 */
	private void createTreeMenu(CostItem item, IMenuManager menuMgr) {
		MenuManager expandGrp = createExpandMenuMgr();
		menuMgr.add(expandGrp);

		MenuManager collapseGrp = createCollapseMenuMgr();
		menuMgr.add(collapseGrp);

		// Caption and SpecListing nodes do not get the expand-current and collapse-current
		// entries. This matches collapseTreeAction, which returns at once for a SpecListing.
		if (!(item instanceof Caption) && !(item instanceof SpecListing)) {
			menuMgr.add(expandTreeAction);
			menuMgr.add(collapseTreeAction);
		}
		// Unit-cost spec nodes cannot be reordered, so move up and move down are omitted for them.
		// setUnitCostActionEnable disables both actions for the same nodes.
		if (!projectTreeComposite.getViewCtrl().isUnitCostSpecNode(item)) {
			menuMgr.add(moveUpAction);
			menuMgr.add(moveDownAction);
		}

		menuMgr.add(new Separator());
	}

	/**
	 * Builds the toolbar and context-menu collapse submenu with the collapse-all icon. It is
	 * protected so subclasses can change its contents through fillCollapseMenuMgr.
	 */
	protected MenuManager createCollapseMenuMgr() {
		MenuManager collapseGrp = new MenuManager("折叠到",
				ImageDescriptor.createFromImage(ShareIcons.getIcons("collapseall.png")), null);
		fillCollapseMenuMgr(collapseGrp);
		return collapseGrp;
	}

	/**
	 * Levels shown run project, sub-project, unit project, then caption and listing. The spec
	 * level is shown only for unit-cost projects.
	 */
	protected void fillCollapseMenuMgr(MenuManager collapseGrp) {
		collapseGrp.add(collapsePrjAction);
		collapseGrp.add(collapseSubPrjAction);
		collapseGrp.add(collapseUnitPrjAction);
		if (projectTreeComposite.getProject().isUnitCost()) {
			collapseGrp.add(collapseSpecPrjAction);
		}
		collapseGrp.add(collapseCaptionAction);
		collapseGrp.add(collapseListingAction);
	}

	protected MenuManager createExpandMenuMgr() {
		MenuManager expandGrp = new MenuManager("展开到",
				ImageDescriptor.createFromImage(ShareIcons.getIcons("expandall.png")), null);
		fillExpandMenuMgr(expandGrp);
		return expandGrp;
	}

	/**
	 * expandSpecPrjAction's label is rewritten on every fill because the same level-4 action
	 * stands for different tree layers. A unit-cost project shows it as the spec/measures level
	 * and adds a separate level-5 caption entry. Any other project labels level 4 as the caption
	 * level and has no level-5 entry.
	 */
	protected void fillExpandMenuMgr(MenuManager expandGrp) {
		expandGrp.add(expandSubPrjAction);
		expandGrp.add(expandUnitPrjAction);
		if (projectTreeComposite.getProject().isUnitCost()) {
			expandSpecPrjAction.setText("分部分项/措施项目(&F)");
		} else {
			expandSpecPrjAction.setText("专业分部(&Z)");
		}
		expandGrp.add(expandSpecPrjAction);

		if (projectTreeComposite.getProject().isUnitCost()) {
			expandCaptionAction.setText("专业分部(&Z)");
			expandGrp.add(expandCaptionAction);
		}

		expandGrp.add(expandListingAction);
		expandGrp.add(expandQuotaAction);
	}

	/**
	 * Creates the tree toolbar. The two unnamed Actions have empty run methods and exist only as
	 * buttons; buildToolItemPopMenu later finds them by their tool tip text and gives them
	 * drop-down menus.
	 */
	public ToolBar fillActionToolBars(Composite parent, boolean showText, int style) {
		HToolBar toolBar = new HToolBar(parent, style);
		ToolBarManager actionBarManager = new ToolBarManager(toolBar);

		actionBarManager.add(createActionContributionItem(this.addSubItemAction));
		actionBarManager.add(createActionContributionItem(this.delAction));
		actionBarManager.add(createActionContributionItem(this.cutAction));
		actionBarManager.add(createActionContributionItem(this.copyAction));
		actionBarManager.add(createActionContributionItem(this.pasteAction));
		actionBarManager.add(createActionContributionItem(this.moveUpAction));
		actionBarManager.add(createActionContributionItem(this.moveDownAction));
		actionBarManager
				.add(createActionContributionItem(new Action("展开到", ImageDescriptor
						.createFromImage(ShareIcons.getIcons("expandall.png"))) {
				}));
		actionBarManager.add(createActionContributionItem(new Action("折叠到", ImageDescriptor
				.createFromImage(ShareIcons.getIcons("collapseall.png"))) {
		}));
		// The batch ZJ button is added only when the workbench's active project, not necessarily
		// this tree's project, is not of quota pricing type.
		if (!ProjectViewUtils.getActiveProject().isQuotaPricingType()) {
			actionBarManager.add(createActionContributionItem(actBatchRefZJ));
		}
		actionBarManager.add(createActionContributionItem(actHlKey));

		// update(true) forces the tool items to be created now, so buildToolItemPopMenu can find
		// them right after this returns.
		actionBarManager.update(true);

		return toolBar;
	}

	/**
	 * Must be called on a toolbar produced by fillActionToolBars, because it expects both
	 * placeholder items to be present. Each click builds a new menu rather than reusing one, so
	 * level labels reflect the current project.
	 */
	public void buildToolItemPopMenu(final ToolBar toolbar) {
		// Releases whichever level menus are still alive when the toolbar goes away, since they
		// are created outside the toolbar's own item list.
		toolbar.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (miExpand != null && !miExpand.isDisposed()) {
					miExpand.dispose();
				}
				if (miCollapse != null && !miCollapse.isDisposed()) {
					miCollapse.dispose();
				}
			}
		});

		ToolItem tiExpand = getToolItemByToolTip(toolbar, "展开到");
		tiExpand.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				ToolItem item = (ToolItem) event.widget;
				Rectangle bounds = item.getBounds();
				// Anchors the menu under the button by converting the item's bottom-left corner to
				// screen coordinates. For example, bounds x=40, y=2, height=24 gives toolbar point
				// (40,26), which is then mapped to the display.
				Point point = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
				// The previous menu is disposed before a new one replaces it, so at most one
				// expand menu exists at a time.
				if (miExpand != null && !miExpand.isDisposed()) {
					miExpand.dispose();
				}
				expandGrp = ProjectActionGrp.this.createExpandMenuMgr();
				miExpand = expandGrp.createContextMenu(toolbar);
				miExpand.setLocation(point);
				miExpand.setVisible(true);
			}
		});

		ToolItem tiCollapse = getToolItemByToolTip(toolbar, "折叠到");
		tiCollapse.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				ToolItem item = (ToolItem) event.widget;
				Rectangle bounds = item.getBounds();
				Point point = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
				// Same pattern as the expand button: dispose the old menu, rebuild the manager,
				// then pop the new menu below the button.
				if (miCollapse != null && !miCollapse.isDisposed()) {
					miCollapse.dispose();
				}
				collapseGrp = ProjectActionGrp.this.createCollapseMenuMgr();
				miCollapse = collapseGrp.createContextMenu(toolbar);
				miCollapse.setLocation(point);
				miCollapse.setVisible(true);
			}
		});
	}

	/**
	 * Linear scan that returns the first item whose tool tip matches, as compared by
	 * StringUtil.sameStr, and null when none matches.
	 */
	private ToolItem getToolItemByToolTip(ToolBar tb, String text) {
		ToolItem[] items = tb.getItems();
		for (int i = 0, length = items.length; i < length; i++) {
			ToolItem toolItem = items[i];
			if (StringUtil.sameStr(toolItem.getToolTipText(), text)) {
				return toolItem;
			}
		}

		return null;
	}

	@Override
	public ActionContributionItem createActionContributionItem(IAction action) {
		return createIconActionContributionItem(action);
	}

	/**
	 * Builds every action up front. projectDetailView is not set here; setProjectDetailView must
	 * be called before selectItemAction, excelImportAction or afterTreeItemSelect run, because all
	 * three dereference it.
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
	 * Creates the tree actions. The add and delete actions are supplied by the tree's view
	 * controller rather than built here, and are registered as ADD and DEL like the rest.
	 */
	private void makeTreeActions() {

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

		createUndoAdjustAction();
		createCompactAdjustAction();

		createZcExcludeQTFAction();

		createExcelImportAction();

		createAboutListingAction();

		createCtrlPriceClearAction();

		createClearProjectAuditAction();

		addAction = projectTreeComposite.getViewCtrl().buildAddAction();
		actionMap.put("ADD", addAction);
		delAction = projectTreeComposite.getViewCtrl().buildDeleteAction();
		actionMap.put("DEL", delAction);

		createExportJJZBAction();

		createClearLNQQtyAction();

		createImportZCHSQDJLBAction();

		createImportTable1105Action();

		createImportTable11Action();

		createRestoreJXDEAction();

		createCancelJXDEAction();

		createRestoreSysQuotaAction();

		createRestoreMateAction();

		createSynErpCodeAction();

		createReplace13ListingAction();

		createRestoreRGFAction();

		createAdjustCoefAction();

		createImportTable05Action();

		// The keyword highlight and batch ZJ actions are kept only in fields. They are used by the
		// toolbar and by afterTreeItemSelect, not looked up by id.
		actHlKey = new HighLightKeyWordAction(projectTreeComposite);
		actBatchRefZJ = new PrjBatchRefZJAction(projectTreeComposite);
	}

	private void createImportTable05Action() {
		importTable05Action = new ImportTable05Action(projectTreeComposite);
		actionMap.put("IMPORTTABLE05", importTable05Action);
	}

	/**
	 * The repair action finds every Content in the project whose calculated all-quantity is zero
	 * and recomputes it at the project's content quantity precision. It then recalculates the
	 * whole project. Contents with a non-zero value are left unchanged.
	 */
	private void createRestoreRGFAction() {
		restoreRGFContent = new Action() {

			@Override
			public void run() {
				Project project = projectTreeComposite.getProject();
				if (project == null) {
					return;
				}
				List<Content> contents = project.getChildrenByClass(Content.class);
				if (CollectionUtil.isEmpty(contents)) {
					return;
				}
				// The precision key is built from the class's simple name, giving "Content.Qty",
				// so the recalculated quantity uses the project's configured decimal places for
				// content quantities.
				int qtyDec = project.getProjectParam()
						.getPrecision(Content.class.getSimpleName() + '.' + "Qty");
				for (Content content : contents) {
					if (NumberUtil.doubleIsZero(content.getCalcAllQty())) {
						content._intenalRecalAllQty(qtyDec);
					}
				}

				// Notifies dependents downward first, then recalculates, so totals above the
				// repaired contents pick up the new quantities.
				project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
				project.calc();
			}

		};
		restoreRGFContent.setText("修复人工费含量");
	}

	/**
	 * Runs updateAdjustCoef over the whole project, then notifies and recalculates once, instead
	 * of once per repaired content.
	 */
	private void createAdjustCoefAction() {
		restoreAdjustCoef = new Action() {

			@Override
			public void run() {
				Project project = projectTreeComposite.getProject();
				if (project == null) {
					return;
				}
				updateAdjustCoef(project);

				project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
				project.calc();
			}

		};
		restoreAdjustCoef.setText("修复含量调价系数");
	}

	/**
	 * 如果换算系数为空，修复为1
	 * 
	 * @param project
	 */
	private void updateAdjustCoef(Project project) {
		// Project-level contents are repaired first. Material contents are collected separately
		// because the material list is not reached by the project's getChildrenByClass call here.
		List<Content> contents = project.getChildrenByClass(Content.class);
		int qtyDec = project.getProjectParam()
				.getPrecision(Content.class.getSimpleName() + '.' + "Qty");
		updateContentsCoef(contents, qtyDec);
		MaterialList materialList = project.getMaterialList();
		if (materialList == null) {
			return;
		}
		List<Material> mates = materialList.getChildrenByClass(Material.class);
		if (CollectionUtil.isEmpty(mates)) {
			return;
		}
		List<Content> mateContents = new ArrayList<>();
		// A material's contents come from its own Content children when hasContent is true; only
		// otherwise are they gathered from the Content children of its ComponentQuota children. A
		// material that has neither contributes nothing.
		for (Material material : mates) {
			if (material.hasContent()) {
				mateContents
						.addAll(TypeCastUtil.filterAndCastToType(material.getChildren(), Content.class));
			} else if (material.hasQuota()) {
				List<ComponentQuota> quotas = TypeCastUtil
						.filterAndCastToType(material.getQuotaChildren(), ComponentQuota.class);
				for (ComponentQuota quota : quotas) {
					List<Content> children = quota.getChildrenByClass(Content.class);
					if (!CollectionUtil.isEmpty(children)) {
						mateContents.addAll(children);
					}
				}
			}
		}
		updateContentsCoef(mateContents, qtyDec);
	}

	/**
	 * A coefficient of zero is treated as missing and set to 1; for example, a content with
	 * coefficient 0 becomes 1 and its all-quantity is recomputed at qtyDec places.
	 * setAdjustCoefNoCalc avoids triggering a calculation per content, since the caller
	 * recalculates the project once afterwards.
	 */
	private void updateContentsCoef(List<Content> contents, int qtyDec) {
		if (CollectionUtil.isEmpty(contents)) {
			return;
		}

		for (Content content : contents) {
			if (NumberUtil.doubleIsZero(content.getAdjustCoef())) {
				content.setAdjustCoefNoCalc(1d);
				content._intenalRecalAllQty(qtyDec);
			}
		}
	}

	/**
	 * Also creates the clipboard, QDL and fall-effect actions together with the quota batch
	 * actions, because they are created here rather than in makeTreeActions.
	 */
	private void createAboutQuotaAction() {
		clearClipAction = new Action() {
			@Override
			public void run() {
				// Clearing the clipboard disables local paste and paste-insert. It also disables
				// the workbench-wide grpPaste action by id, so no paste entry stays live after the
				// clipboard is empty.
				ClipBoardManager.getInstance().clear();
				if (pasteAction != null) {
					pasteAction.setEnabled(false);
					ActionInternalUtil.setActionEnable("com.drametia.atom.shell.grpPaste", false);
				}
				if (pasteInsertAction != null) {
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

		clearQDLAction = new ClearQDLAction(projectTreeComposite);
		actionMap.put("CLEARQDL", clearQDLAction);

		// Runs the workbench action registered as batchFallEffect rather than doing the work here,
		// so its behaviour lives with that action.
		fallEffectAction = new Action() {
			@Override
			public void run() {
				ActionInternalUtil.runAction("com.drametia.atom.shell.batchFallEffect");
			}
		};
		fallEffectAction.setText("批量降效");
		actionMap.put("DOFALLEFFECT", fallEffectAction);

		createBatchSetQFLBAction();

		createBatchConcreteAdjAction();

		createBatchRefreshConcrAdjustQuotaNameAction();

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

	private void createCutAction() {
		// The copy, cut and paste actions receive this group so they can update each other's
		// enabled state, for example enabling paste after a copy.
		cutAction = new ProjectTreeCutAction(projectTreeComposite, this);
		actionMap.put("CUT", cutAction);
	}

	private void createCopyAction() {
		copyAction = new ProjectTreeCopyAction(projectTreeComposite, this);
		actionMap.put("COPY", copyAction);
	}

	private void createModifyNameAction() {
		modifyNameAction = new ModifyNameAction(projectTreeComposite, this);
		actionMap.put("MODIFYNAME", modifyNameAction);
	}

	private void createAddSubItemAction() {
		addSubItemAction = new AddSubItemAction(projectTreeComposite);
		actionMap.put("ADDSUB", addSubItemAction);
	}

	private void createMoveDownAction() {
		moveDownAction = new ProjectTreeMoveAction(projectTreeComposite, false);
		// The part after the tab is the shortcut text shown in the menu's accelerator column; the
		// tool tip repeats it in parentheses.
		moveDownAction.setText("下移" + '\t' + "Ctrl+I ");
		moveDownAction.setToolTipText("下移(Ctrl+I)");
		moveDownAction.setImageDescriptor(ImageDescriptor.createFromImage(ShareIcons.getIcons("下移.png")));
		actionMap.put("MOVEDOWN", moveDownAction);
	}

	private void createMoveUpAction() {
		moveUpAction = new ProjectTreeMoveAction(projectTreeComposite, true);
		moveUpAction.setText("上移" + '\t' + "Ctrl+U");
		moveUpAction.setToolTipText("上移(Ctrl+U)");
		moveUpAction.setImageDescriptor(ImageDescriptor.createFromImage(ShareIcons.getIcons("上移.png")));
		actionMap.put("MOVEUP", moveUpAction);
	}

	private void createCollapseLevelTreeAction() {
		// Project, sub-project, unit-project and spec collapses use numeric levels 1 to 4. Caption
		// and listing collapses are defined by node class through CollapseI2LevelAction instead of
		// by level number.
		collapsePrjAction = new ProjectTreeExpandAction(projectTreeComposite, "工程(&P)", 1);
		collapseSubPrjAction = new ProjectTreeExpandAction(projectTreeComposite, "单项工程(&X)", 2);
		collapseUnitPrjAction = new ProjectTreeExpandAction(projectTreeComposite, "单位工程(&W)", 3);
		collapseSpecPrjAction = new ProjectTreeExpandAction(projectTreeComposite, "分部分项/措施项目(&F)",
				4);
		collapseCaptionAction = new CollapseI2LevelAction(projectTreeComposite, "专业分部(&Z)",
				Caption.class);
		collapseListingAction = new CollapseI2LevelAction(projectTreeComposite, "清单(&Q)",
				Listing.class);

		actionMap.put("COLLAPSEPRJ", collapsePrjAction);
		actionMap.put("COLLAPSESUB", collapseSubPrjAction);
		actionMap.put("COLLAPSEUNIT", collapseUnitPrjAction);
		actionMap.put("COLLAPSESPEC", collapseSpecPrjAction);
		actionMap.put("COLLAPSELISTING", collapseListingAction);
		actionMap.put("COLLAPSECAPTION", collapseCaptionAction);
	}

	private void createExandLevelTreeAction() {
		// Expand levels run from 2 to 5; there is no project-level expand. The listing and quota
		// entries expand down to nodes of those classes through Expand2LevelAction.
		expandSubPrjAction = new ProjectTreeExpandAction(projectTreeComposite, "单项工程(&X)", 2);
		expandUnitPrjAction = new ProjectTreeExpandAction(projectTreeComposite, "单位工程(&W)", 3);
		expandSpecPrjAction = new ProjectTreeExpandAction(projectTreeComposite, "分部分项/措施项目(&F)",
				4);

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
	 * Collapses beneath the first selected node, with the depth chosen by its type. The first
	 * matching instanceof decides, so UnitProject is tested before SubProject and Project. For
	 * example, a UnitProject selection calls collapseToLevel(item, 2), a Project uses 4, and any
	 * other node uses 1. A SpecListing selection returns without collapsing anything.
	 */
	private void createCollapseTreeAction() {
		collapseTreeAction = new Action("折叠当前子节点") {
			public void run() {
				CostItem object = projectTreeComposite.getFirstSelectItem();
				int level = 1;

				if (object instanceof SpecListing) {
					return;
				} else if (object instanceof UnitProject) {
					level = 2;
				} else if (object instanceof SubProject) {
					level = 3;
				} else if (object instanceof Project) {
					level = 4;
				}
				treeViewer.collapseToLevel(object, level);

			}
		};
		collapseTreeAction.setToolTipText("折叠所有子节点");
		actionMap.put("COLLAPSETREE", collapseTreeAction);
	}

	/**
	 * Expands four levels below the first selected node regardless of its type.
	 */
	private void createExpandTreeAction() {
		expandTreeAction = new Action("展开当前子节点") {
			public void run() {
				CostItem object = projectTreeComposite.getFirstSelectItem();
				int level = 4;
				treeViewer.expandToLevel(object, level);
			}
		};
		expandTreeAction.setToolTipText("展开所有子节点");
		actionMap.put("EXPANDTREE", expandTreeAction);
	}

	/**
	 * Registers the action run when a tree item is selected, which decides what the detail view
	 * shows.
	 */
	private void makeViewActions() {
		selectItemAction = new Action() {
			public void run() {
				CostItem firstSelItem = projectTreeComposite.getFirstSelectItem();
				if (firstSelItem == null) {
					return;
				} else {
					// The view key is the item's simple class name. A Caption is prefixed with its
					// owner's class name and "_", so a Caption owned by a SpecListing gives
					// "SpecListing_Caption". This lets the detail view pick a different page for
					// captions under different parents.
					String simpleName = firstSelItem.getClass().getSimpleName();
					if (firstSelItem instanceof Caption) {
						simpleName = firstSelItem.getOwner().getClass().getSimpleName() + "_"
								+ simpleName;
					}

					// When the detail view reports that it handled the change itself, the generic
					// tab refresh below is skipped.
					if (projectDetailView.doPrjTreeSelectChange(firstSelItem, simpleName)) {
						return;
					}
				}
				projectTreeComposite.refreshCurVisibleTabItem(new StructuredSelection(firstSelItem));
				projectTreeComposite.afterShowOrRefreshView();
			}
		};
		actionMap.put("SELECTCOSTITEM", selectItemAction);
	}

	private void createRestoreQuotaDefRateAction() {
		restoreQuotaDefRateAction = new RestoreQuotaDefRateAction(projectTreeComposite, this);
		actionMap.put("RESTOREQUOTADEFRATE", restoreQuotaDefRateAction);
	}

	private void createBatchSetQuotaFeeRateAction() {
		batchSetQuotaFeeRateAction = new BatchSetQuotaFeeRateAction(projectTreeComposite, this);
		actionMap.put("BATCHSETQUOTAFEERATE", batchSetQuotaFeeRateAction);
	}

	private void createPasteAction() {
		pasteAction = new ProjectTreePasteAction(projectTreeComposite, this);
		actionMap.put("PASTE", pasteAction);
	}

	private void createBatchConcreteAdjAction() {
		batchConcreateAdjAction = new BatchConcreateAction(projectTreeComposite, this);
		actionMap.put("BATCHCONCRETEADJUST", batchConcreateAdjAction);
	}

	private void createBatchRefreshConcrAdjustQuotaNameAction() {
		batchRefreshConcAdjustQuotaName = new BatchRefreshConcAdjustQuotaNameAction(
				projectTreeComposite, this);
		actionMap.put("BATCHREFRESHCONCADJUSTQUOTANAME", batchRefreshConcAdjustQuotaName);
	}

	private void createBatchAdjustRCJAction() {
		batchAdjustRCJAction = new BatchAdjustRCJAction(projectTreeComposite, this);
		actionMap.put("BATCHADJUSTRCJ", batchAdjustRCJAction);
	}

	private void createBatchSetQFLBAction() {
		batchSetQFLBAction = new BatchSetQFLBAction(projectTreeComposite, this);
		actionMap.put("BATCHSETQFLB", batchSetQFLBAction);
	}

	private void createRestoreQFLBAction() {
		restoreQFLBAction = new RestoreQFLBAction(projectTreeComposite, this);
		actionMap.put("RESOTREQFLB", restoreQFLBAction);
	}

	private void createPasteInsertAction() {
		pasteInsertAction = new ProjectTreePasteInsertAction(projectTreeComposite, this);
		actionMap.put("PASTEINSERT", pasteInsertAction);
	}

	private void createSynErpCodeAction() {
		synErpCodeAction = new SynERPCodeAction(projectTreeComposite);
		actionMap.put("SYNERPCODE", synErpCodeAction);
	}

	private void createRebindFallEffectAction() {
		rebindFallEffectAction = new RebinFallEffectAction(projectTreeComposite);
		actionMap.put("REBINDFALLEFFECT", rebindFallEffectAction);
	}

	private void createBatchCustSumAction() {
		// One class serves both directions: false sets fall-effect quotas to manual summing and
		// true to automatic.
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
	 * Opens the quantity coefficient dialog for the selected node within the tree's project, then
	 * refreshes the whole tree.
	 */
	private void createModifyQtyCoefAction() {
		modifyQtyCoefAction = new Action() {

			@Override
			public void run() {
				CostItem item = projectTreeComposite.getFirstSelectItem();
				new BatchSetQtyAction().setQtyCoef(projectTreeComposite.getShell(),
						projectTreeComposite.getProject(), item);
				projectTreeComposite.refresh();
			}

		};
		modifyQtyCoefAction.setText("批量调整工程量系数(&X)");
		actionMap.put("MODIFYQTYCOEF", modifyQtyCoefAction);
	}

	/**
	 * Replaces quantity expressions with their computed values for the selected node, then
	 * refreshes the whole tree.
	 */
	private void createModifyQtyToValAction() {
		modifyQtyToValAction = new Action() {

			@Override
			public void run() {
				CostItem item = projectTreeComposite.getFirstSelectItem();
				new BatchSetQtyToValAction().setQty(projectTreeComposite.getShell(),
						projectTreeComposite.getProject(), item);
				projectTreeComposite.refresh();
			}

		};
		modifyQtyToValAction.setText("保留计算结果去除计算式(&Z)");
		actionMap.put("MODIFYQTYTOVAL", modifyQtyToValAction);
	}

	/**
	 * Needs at least one quota under the selection; otherwise it only informs the user. The
	 * confirmation names the selected node. The dialog's two choices, whether to add a remark and
	 * whether to restore names, are passed to RestoreSysQuotaAction.
	 */
	private void createRestoreSysQuotaAction() {
		restoreSysQuotaAction = new Action() {

			@Override
			public void run() {
				List<Quota> selectQuotas = projectTreeComposite.getSelectQuotas();
				if (CollectionUtil.isEmpty(selectQuotas)) {
					projectTreeComposite.openInformation("当前节点下没有定额数据可恢复");
					return;
				}
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				String message = String.format("即将对【%s】下的定额进行系统定额恢复，是否继续？", costItem.getName());
				RestoreQuotaQuestionDialog dialog = new RestoreQuotaQuestionDialog(
						projectTreeComposite.getShell(), message);
				if (dialog.open() == Dialog.OK) {
					new RestoreSysQuotaAction(dialog.isNeedRemark(), dialog.isRestoreName())
							.restoreSysQuota(projectTreeComposite.getShell(), selectQuotas,
									costItem);
				}
			}

		};
		restoreSysQuotaAction.setText("恢复系统定额");
		actionMap.put("RESTORESYSQUOTA", restoreSysQuotaAction);
	}

	/**
	 * Runs the JXDE restore over the whole tree project, not just the selection; when no project
	 * is open it does nothing.
	 */
	private void createRestoreJXDEAction() {
		restoreJXDEAction = new Action() {

			@Override
			public void run() {
				Project project = projectTreeComposite.getProject();
				if (project == null) {
					return;
				}
				dealRestoreJXDEAction(project);
			}

		};
		restoreJXDEAction.setText("恢复机械定额");
	}

	/**
	 * Runs the restore under a progress dialog with an indeterminate task
	 * (IProgressMonitor.UNKNOWN). Exceptions are printed and not rethrown, and the current tab is
	 * refreshed whether or not the work succeeded.
	 */
	private void dealRestoreJXDEAction(final Project project) {
		try {
			ProgressDialog dialog = new ProgressDialog(null, "恢复机械定额");
			dialog.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在恢复机械定额……", IProgressMonitor.UNKNOWN);
					new RestoreJXDEAction(project).run();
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
	 * Cancels JXDE over the whole tree project; when no project is open it does nothing.
	 */
	private void createCancelJXDEAction() {
		cancelJXDEAction = new Action() {

			@Override
			public void run() {
				Project project = projectTreeComposite.getProject();
				if (project == null) {
					return;
				}
				dealCancelJXDEAction(project);
			}

		};
		cancelJXDEAction.setText("取消机械定额");
	}

	private void dealCancelJXDEAction(final Project project) {
		try {
			ProgressDialog dialog = new ProgressDialog(null, "取消机械定额");
			dialog.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// Wraps the monitor in a JobProgress so CancelJXDEAction can post its own
					// progress messages. The message here is set before the work starts.
					JobProgress jobProgress = new JobProgress(monitor);

					jobProgress.setMessage("正在取消机械定额……");
					new CancelJXDEAction(project, jobProgress).run();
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
	 * Checks only that the material list has children before starting. Each material's type is
	 * then restored from its own code inside dealRestoreMateTypeAction.
	 */
	private void createRestoreMateAction() {
		restoreMateTypeAction = new Action() {

			@Override
			public void run() {
				Project project = projectTreeComposite.getProject();
				if (project == null) {
					return;
				}
				final MaterialList materialList = project.getMaterialList();
				if (!materialList.hasChildren()) {
					projectTreeComposite.openInformation("当前工程没有材料数据可修复");
					return;
				}
				dealRestoreMateTypeAction(project, materialList);
			}

		};
		restoreMateTypeAction.setText("修复材料类别");
		actionMap.put("RESTOREMATETYPE", restoreMateTypeAction);
	}

	/**
	 * Needs at least one listing under the selection. The unit listing database definition is
	 * taken from the selected node, and the dialog's remark flag is passed to the batch replace.
	 */
	private void createReplace13ListingAction() {
		replaceTo13ListingAction = new Action() {

			@Override
			public void run() {
				List<Listing> selectListings = projectTreeComposite.getSelectListings();
				if (CollectionUtil.isEmpty(selectListings)) {
					projectTreeComposite.openInformation("当前工程下没有清单数据可转换");
					return;
				}
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				String message = String.format("即将对当前工程下的08清单转换为13清单，是否继续？");
				message += "\n" + "(注：13清单计量规范部分规则有变化，请手动修改)";
				ListingReplaceQuestionDialog dialog = new ListingReplaceQuestionDialog(
						projectTreeComposite.getShell(), message);
				if (dialog.open() == Dialog.OK) {
					IListingService.ListingDBDef listingDBDef = ListingDBCodeUtil.getUnSLDBDef(costItem);

					new ListingBatchReplaceAction(dialog.isNeedRemark(),
							listingDBDef.getListingDBDef(), costItem).run();
				}
			}

		};
		replaceTo13ListingAction.setText("08清单转13清单");
		actionMap.put("REPLACETO13LISTING", replaceTo13ListingAction);
	}

	/**
	 * Needs at least one quota under the selection. In the menu it is enabled only for projects
	 * that report is17CostQuota.
	 */
	private void createReplace17QuotaAction() {
		quotaBatchReplaceTo17Action = new Action() {

			@Override
			public void run() {
				List<Quota> quotas = projectTreeComposite.getSelectQuotas();
				if (CollectionUtil.isEmpty(quotas)) {
					projectTreeComposite.openInformation("当前工程下没有定额数据可转换");
					return;
				}
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				String message = String.format("即将对当前工程下的旧定额转换为17定额，是否继续？");
				message += "\n" + "(注：17定额规范部分规则有变化，请手动修改)";
				ListingReplaceQuestionDialog dialog = new ListingReplaceQuestionDialog(
						projectTreeComposite.getShell(), message);
				if (dialog.open() == Dialog.OK) {
					new QuotaBatchReplaceAction(dialog.isNeedRemark(), costItem, quotas).run();
				}
			}

		};
		quotaBatchReplaceTo17Action.setText("旧定额转17定额");
		actionMap.put("BATCHQUOTAREPLACETO17", quotaBatchReplaceTo17Action);
	}

	private void createImportTable11Action() {
		importTable11Action = new ImportTable11Action(projectTreeComposite);
		actionMap.put("IMPORT11TABLE", importTable11Action);

		// The same function name is passed to the function switcher for four import and clear
		// actions, so all of them are switched on or off together under that one name.
		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(importTable11Action, "导入单价分析表");
	}

	private void createImportZCHSQDJLBAction() {
		importZCHSQDJLBAction = new ImportZCHSQDJLBAction(projectTreeComposite);
		actionMap.put("IMPORTZCHSQDJLB", importZCHSQDJLBAction);

		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(importZCHSQDJLBAction, "导入单价分析表");
	}

	private void createClearLNQQtyAction() {
		clearLNQQtyAction = new ClearLNQQtyAction(projectTreeComposite);
		actionMap.put("CLEARLNQQTY", clearLNQQtyAction);

		FunctionSwitcherFactory.getFuncSwitch().toggleFunction(clearLNQQtyAction, "导入单价分析表");
	}

	/**
	 * Besides the function switch, this action re-checks at run time and does nothing for free
	 * users. It is registered under the key IMPORT05TABLE, while importTable05Action uses
	 * IMPORTTABLE05.
	 */
	private void createImportTable1105Action() {
		importTable1105Action = new Action() {

			@Override
			public void run() {
				if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) {
					return;
				}
				ExcelImportTable1105Dialog dialog = new ExcelImportTable1105Dialog(
						projectTreeComposite.getShell(),
						projectTreeComposite.getFirstSelectItem());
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

	private void createClearProjectAuditAction() {
		clearProjectAuditAction = new ClearProjectAuditAction(projectTreeComposite);
		actionMap.put("CLEARPROJECTAUDIT", clearProjectAuditAction);
		batchSetAuditTagAction = new BatchSetAuditTagAction(projectTreeComposite);
		actionMap.put("BATCHSETAUDITTAG", batchSetAuditTagAction);
	}

	/**
	 * Clears control prices under the selected node only after the user confirms. It then
	 * refreshes through refreshWhenSpecListing.
	 */
	private void createCtrlPriceClearAction() {
		ctrlPriceClearAction = new Action() {
			@Override
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				if (projectTreeComposite.openConfirm("确定清空控制价？")) {
					new BatchClearCtrlPriceAction()
							.clearCtrlPrice(projectTreeComposite.getShell(), costItem);

					projectTreeComposite.refreshWhenSpecListing(costItem);
				}
			}
		};
		ctrlPriceClearAction.setText("清空控制价(&Q)");
		actionMap.put("CLEARCTRLPRICE", ctrlPriceClearAction);
	}

	/**
	 * Each listing action works on the first selected node and then calls refreshWhenSpecListing
	 * with that node, so the view is refreshed after the change.
	 */
	private void createAboutListingAction() {
		resetListingSubCodeAction = new Action() {
			@Override
			public void run() {
				new ResetListingSubCodeAction().reset(projectTreeComposite.getShell(),
						projectTreeComposite.getFirstSelectItem());
				projectTreeComposite
						.refreshWhenSpecListing(projectTreeComposite.getFirstSelectItem());
			}
		};
		resetListingSubCodeAction.setText("重新设置清单顺序码(&C)");
		actionMap.put("RESETLISTINGSUBCODE", resetListingSubCodeAction);

		clearListingSubCodeAction = new Action() {
			@Override
			public void run() {
				new ClearListingSubCodeAction().clear(projectTreeComposite.getShell(),
						projectTreeComposite.getFirstSelectItem());
				projectTreeComposite
						.refreshWhenSpecListing(projectTreeComposite.getFirstSelectItem());
			}
		};
		clearListingSubCodeAction.setText("清除清单后缀码");

		// Subclasses ListingReSortAction so the sort target is set from the current selection
		// right before the inherited run.
		resortListingAction = new ListingReSortAction() {
			@Override
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				setSortCostItem(costItem);
				super.run();

				projectTreeComposite.refreshWhenSpecListing(costItem);
			}
		};
		resortListingAction.setText("清单按编码重新排序(&B)");
		actionMap.put("RESORTLISTING", resortListingAction);

		setFeatureAction = new Action() {
			@Override
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				new BatchSetFeatureAction().setFeature(projectTreeComposite.getShell(), costItem);

				projectTreeComposite.refreshWhenSpecListing(costItem);
			}
		};
		setFeatureAction.setText("批量设置清单项目特征(&T)");
		actionMap.put("SETFEATURE", setFeatureAction);

		// Collects the listings under the selection and does nothing beyond an information message
		// when there are none. It executes the cleanup through CommandHistoryManager so it joins
		// the command history, then shows a notification.
		clearFeatureSpaceAction = new Action() {
			@Override
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();

				List<Listing> listings = getListings(costItem);
				if (CollectionUtil.isEmpty(listings)) {
					DialogAssistant.openInfomation("当前节点下没有清单，不需要清除清单特征空格。");
					return;
				}

				BatchSetFeatureItem item = new BatchSetFeatureItem();
				item.setListings(listings);
				CommandHistoryManager.getInstance().execute(new BatchCleanFeatureSpaceCommand(item));
				Notifier.notify(ShellUtils.getActiveShell(), NotificationType.INFO, "清除清单项目特征空格",
						"已清除当前选择节点下所有清单项目特征空格。");
			}
		};
		clearFeatureSpaceAction.setText("清除清单项目特征空格");
		actionMap.put("CLEARFEATURESPACE", clearFeatureSpaceAction);

		setFeatureNumberAction = new Action() {
			@Override
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();

				new BatchSetFeatureNumberAction()
						.setFeatureNumber(projectTreeComposite.getShell(), costItem);

				projectTreeComposite.refreshWhenSpecListing(costItem);
			}
		};
		setFeatureNumberAction.setText("设置清单项目特征序号(&X)");
		actionMap.put("SETFEATURENAUMBER", setFeatureNumberAction);

		// The boolean passed to BatchChangeFeatureShowModelCommand picks the mode: true for table
		// mode here, false in the text-mode action below. Both stop early when the selection has
		// no listings.
		setFeatureTableModelAction = new Action() {
			@Override
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				List<Listing> listings = getListings(costItem);
				if (CollectionUtil.isEmpty(listings)) {
					DialogAssistant.openInfomation("当前节点下没有清单，不需要设置清单项目特征编辑模式。");
					return;
				}
				BatchSetFeatureItem item = new BatchSetFeatureItem();
				item.setListings(listings);
				CommandHistoryManager.getInstance()
						.execute(new BatchChangeFeatureShowModelCommand(item, true));
				projectTreeComposite.refreshWhenSpecListing(costItem);
			}
		};
		setFeatureTableModelAction.setText("设置清单项目特征表格模式显示(&M)");
		actionMap.put("SETFEATURETABLEMODEL", setFeatureTableModelAction);

		setFeatureTextModelAction = new Action() {
			@Override
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				List<Listing> listings = getListings(costItem);
				if (CollectionUtil.isEmpty(listings)) {
					DialogAssistant.openInfomation("当前节点下没有清单，不需要清除清单特征空格。");
					return;
				}
				BatchSetFeatureItem item = new BatchSetFeatureItem();
				item.setListings(listings);
				CommandHistoryManager.getInstance()
						.execute(new BatchChangeFeatureShowModelCommand(item, false));
				projectTreeComposite.refreshWhenSpecListing(costItem);
			}
		};
		setFeatureTextModelAction.setText("设置清单项目特征文本模式显示(&N)");
		actionMap.put("SETFEATURETEXTMODEL", setFeatureTextModelAction);

		// BatchSetFeatureShowCommand with true shows all features in table mode; the next action
		// passes false to hide them all.
		setFeatureTableModelShowAction = new Action() {

			@Override
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				List<Listing> listings = getListings(costItem);
				if (CollectionUtil.isEmpty(listings)) {
					DialogAssistant.openInfomation("当前节点下没有清单，,无需设置。");
					return;
				}
				BatchSetFeatureItem item = new BatchSetFeatureItem();
				item.setListings(listings);
				CommandHistoryManager.getInstance()
						.execute(new BatchSetFeatureShowCommand(item, true));
				projectTreeComposite.refreshWhenSpecListing(costItem);

			}
		};
		setFeatureTableModelShowAction.setText("设置清单项目特征表格模式全部显示");
		actionMap.put("SETFEATURETABLEMODELSHOW", setFeatureTableModelShowAction);

		setFeatureTableModelNotShowAction = new Action() {

			@Override
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				List<Listing> listings = getListings(costItem);
				if (CollectionUtil.isEmpty(listings)) {
					DialogAssistant.openInfomation("当前节点下没有清单,无需设置。");
					return;
				}
				BatchSetFeatureItem item = new BatchSetFeatureItem();
				item.setListings(listings);
				CommandHistoryManager.getInstance()
						.execute(new BatchSetFeatureShowCommand(item, false));
				projectTreeComposite.refreshWhenSpecListing(costItem);
			}
		};
		setFeatureTableModelNotShowAction.setText("设置清单项目特征表格模式全部不显示");
		actionMap.put("SETFEATURETABLEMODELNOTSHOW", setFeatureTableModelNotShowAction);

	}

	/**
	 * Spec nodes and captions import into the listing grid of the focused tab when that tab is a
	 * GrpListingCTabItem. Otherwise the target climbs to the owning UnitProject. A UnitProject is
	 * then imported as a whole; any other node type falls through with no effect.
	 */
	private void createExcelImportAction() {
		excelImportAction = new Action() {
			@Override
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				if (projectTreeComposite.getViewCtrl().isUnitCostSpecNode(costItem)
						|| costItem instanceof Caption) {
					CTabItem focusTabItem = projectDetailView.getFocusTabItem();
					if (focusTabItem instanceof GrpListingCTabItem) {
						ListingGridComposite composite = ((GrpListingCTabItem) focusTabItem)
								.getGrpListingComposite().getListingGridComposite();
						new ExcelImportAction().run(composite, costItem);
						return;
					} else {
						costItem = (CostItem) costItem.getOwnerItemByClass(UnitProject.class);
					}
				}
				if (costItem instanceof UnitProject) {
					new ExcelImportAction().run((UnitProject) costItem);
					return;
				}
			}
		};
		excelImportAction.setText("导入Excel");
		excelImportAction.setImageDescriptor(ShareIcons.getImageDesc("r_excel.png"));
		actionMap.put("IMPORTEXCEL", excelImportAction);
	}

	/**
	 * Undoes conversions under the selected node, then refreshes through refreshWhenSpecListing.
	 */
	private void createUndoAdjustAction() {
		undoAdjustAction = new Action() {

			@Override
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				new BatchUndoAdjustAction().undoAdjust(projectTreeComposite.getShell(), costItem);
				projectTreeComposite.refreshWhenSpecListing(costItem);
			}

		};
		undoAdjustAction.setText("批量撤销换算(&Z)");
		actionMap.put("BATCHUNDOADJUST", undoAdjustAction);
	}

	private void createZcExcludeQTFAction() {
		zcExcludeQTFAction = new Action() {

			@Override
			public void run() {
				CostItem costItem = projectTreeComposite.getFirstSelectItem();
				new BatchSetZCExcludeQTFAction().doAdjust(costItem);
				projectTreeComposite.refreshWhenSpecListing(costItem);
			}

		};
		zcExcludeQTFAction.setText("批量设置主材不计取其他材料费");
	}

	/**
	 * Requires quotas under the selection, then compacts their conversion steps and refreshes the
	 * whole tree.
	 */
	private void createCompactAdjustAction() {
		batchCompactAction = new Action() {

			@Override
			public void run() {
				List<Quota> selectQuotas = projectTreeComposite.getSelectQuotas();
				if (CollectionUtil.isEmpty(selectQuotas)) {
					projectTreeComposite.openInformation("当前节点下没有定额。");
					return;
				}
				new BatchCompactAdjustAction().execute(projectTreeComposite.getShell(),
						selectQuotas);
				projectTreeComposite.refresh();
			}

		};
		batchCompactAction.setText("批量合并换算步骤(&H)");
		actionMap.put("BATCHCOMPACTADJUST", batchCompactAction);
	}

	/**
	 * Uses the selected item's root cast to Project, whereas the coefficient action uses the
	 * tree's project.
	 */
	private void createModifyQtyAction() {
		modifyQtyAction = new Action() {

			@Override
			public void run() {
				CostItem item = projectTreeComposite.getFirstSelectItem();
				new BatchSetQtyAction().setQty(projectTreeComposite.getShell(),
						(Project) item.getRoot(), item);
				projectTreeComposite.refresh();
			}

		};
		modifyQtyAction.setText("批量调整工程量(&G)");
		actionMap.put("MODIFYQTY", modifyQtyAction);
	}

	private void createAboutRemarkAction() {
		searchRemarkAction = new Action("搜索批注(&S)") {
			@Override
			public void run() {
				SearchAllRemarkDialog dialog = new SearchAllRemarkDialog(
						projectTreeComposite.getShell(),
						projectTreeComposite.getFirstSelectItem());
				dialog.open();
			}
		};
		actionMap.put("SEARCHEREMARK", searchRemarkAction);

		clearRemarkAction = new ClearRemarkAction(projectTreeComposite);
		actionMap.put("CLEARREMARK", clearRemarkAction);

		// Tab-separated text shows Ctrl+T in the menu's accelerator column.
		sumFeeAction = new SumFeeTotalAction(projectTreeComposite);
		sumFeeAction.setText("费用汇总" + '\t' + "Ctrl+T");
		actionMap.put("SUMFEE", sumFeeAction);
	}

	/**
	 * The search dialog is opened with mode 1, as this action's label describes checking zero
	 * usage content.
	 */
	private void createZeroSearchAction() {
		zeroSearchAction = new Action() {

			@Override
			public void run() {
				CostItemSearchDialog search = new CostItemSearchDialog(1);
				search.open();
			}

		};
		zeroSearchAction.setText("检查零用量含量");
		actionMap.put("ZEROSEARCHE", zeroSearchAction);
	}

	/**
	 * External switch. While it is false, setPasteActionEnable disables paste and paste-insert
	 * whatever the clipboard holds.
	 */
	private boolean isPasteCanUse = true;

	public void setPasteCanUse(boolean isPasteCanUse) {
		this.isPasteCanUse = isPasteCanUse;
	}

	/**
	 * Paste needs the switch on, a non-null target and clipboard content that CopyNPasteHandler
	 * accepts for that target. Paste-insert additionally requires the clipboard content to be of
	 * the same class as the target. Otherwise both are disabled.
	 */
	public void setPasteActionEnable(BaseItem item) {
		if (isPasteCanUse && item != null && CopyNPasteHandler.canPaste(item)) {
			pasteAction.setEnabled(true);
			pasteInsertAction
					.setEnabled(CopyNPasteHandler.sameClassAsTarget(item.getClass()));

		} else {
			pasteAction.setEnabled(false);
			pasteInsertAction.setEnabled(false);
		}
	}

	/**
	 * Copy and cut are allowed only when every selected cost item is of one runtime class.
	 */
	protected void setCopyAndCutEnable() {
		boolean sameLevel = isSelSameLevItem();
		copyAction.setEnabled(sameLevel);
		cutAction.setEnabled(sameLevel);
	}

	/**
	 * Rows whose data is not a CostItem are ignored. An empty selection returns false, and a
	 * selection of only non-CostItem rows returns true. Classes are compared exactly, so Listing
	 * plus Listing gives true while Listing plus Quota gives false.
	 */
	private boolean isSelSameLevItem() {
		Grid prjTree = treeViewer.getGrid();
		GridItem[] selItems = prjTree.getSelection();
		if (CollectionUtil.isEmpty(selItems)) {
			return false;
		}
		Class<?> selCls = null;
		for (GridItem treeItem : selItems) {
			Object treeData = treeItem.getData();
			if (treeData instanceof CostItem) {
				if (selCls == null) {
					selCls = treeData.getClass();
				} else {
					if (selCls != treeData.getClass()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Sets the six structural actions (copy, cut, delete, move up, move down, add child) together;
	 * callers then switch individual ones back.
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
	 * 通用的部分
	 */
	public void setCommonActionEnable() {
		CostItem item = projectTreeComposite.getFirstSelectItem();
		if (item == null) {
			setActionEnable(false);
			return;
		} else if (CostItemUtil.isUnitCost(item)) {
			setUnitCostActionEnable(item);
		} else {
			setSpecCostActionEnable(item);
		}
		setPasteActionEnable(item);
		clearClipAction.setEnabled(ClipBoardManager.getInstance().hasContent());
		// 增加子节点菜单显示控制
		if (!StringUtil.isStringEmptyOrNull(projectTreeComposite.getViewCtrl().getAddSubMenuName(item))) {
			addSubItemAction.setText(projectTreeComposite.getViewCtrl().getAddSubMenuName(item));
		} else {
			// An empty label is set when the controller has no add-child name. The delete label is
			// updated only when a name is returned, otherwise it keeps its previous text.
			addSubItemAction.setText("");
		}
		if (projectTreeComposite.getViewCtrl().getDelMenuName(item) != null) {
			delAction.setText(projectTreeComposite.getViewCtrl().getDelMenuName(item));
		}
	}

	/**
	 * Unit-cost rules, tested in order: Project allows only add-child, GrpListing and StepCost
	 * allow delete and add-child, UnitProject and Caption allow everything except add-child, spec
	 * nodes allow everything except moves, and any other node allows all six.
	 */
	public void setUnitCostActionEnable(CostItem item) {
		if (item instanceof Project) {
			setActionEnable(false);
			addSubItemAction.setEnabled(true);
		} else if (item instanceof GrpListing || item instanceof StepCost) {
			setActionEnable(false);
			delAction.setEnabled(true);
			addSubItemAction.setEnabled(true);
		} else if (item instanceof UnitProject || item instanceof Caption) {
			setActionEnable(true);
			addSubItemAction.setEnabled(false);
		} else if (projectTreeComposite.getViewCtrl().isUnitCostSpecNode(item)) {
			setActionEnable(true);
			moveDownAction.setEnabled(false);
			moveUpAction.setEnabled(false);
		} else {
			setActionEnable(true);
		}
	}

	/**
	 * Non-unit-cost rules: a Project allows only add-child, a SpecListing allows everything except
	 * add-child, and any other node allows all six.
	 */
	public void setSpecCostActionEnable(CostItem item) {
		if (item instanceof Project) {
			setActionEnable(false);
			addSubItemAction.setEnabled(true);
		} else if (item instanceof SpecListing) {
			setActionEnable(true);
			addSubItemAction.setEnabled(false);
		} else {
			setActionEnable(true);
		}
	}

	/**
	 * Only turns actions off, apart from rename, so it narrows whatever state earlier enablement
	 * calls set. With nothing selected, eight actions are disabled. With several selected, moves,
	 * add-child and rename are disabled, and delete too when the root project is included. Mixed
	 * node types disable copy, cut and paste.
	 */
	public void afterTreeItemSelect() {
		Grid prjTree = projectTreeComposite.getGrid();
		if (TreeAssistant.isTreeNoneSelect(prjTree)) {
			addSubItemAction.setEnabled(false);
			delAction.setEnabled(false);
			copyAction.setEnabled(false);
			pasteAction.setEnabled(false);
			cutAction.setEnabled(false);
			moveUpAction.setEnabled(false);
			moveDownAction.setEnabled(false);
			modifyNameAction.setEnabled(false);
			return;
		}
		if (TreeAssistant.isTreeMultySelect(prjTree)) {
			moveUpAction.setEnabled(false);
			moveDownAction.setEnabled(false);
			addSubItemAction.setEnabled(false);
			modifyNameAction.setEnabled(false);
			if (projectTreeComposite.getSelectCostItmes().contains(projectTreeComposite.getProject())) {
				delAction.setEnabled(false);
			}
		} else {
			modifyNameAction.setEnabled(true);
		}
		if (!TreeAssistant.isSelectSameTypeItems(prjTree)) {
			copyAction.setEnabled(false);
			cutAction.setEnabled(false);
			pasteAction.setEnabled(false);
		}
		// Batch ZJ follows the pricing type of the detail view's project and is disabled for quota
		// pricing.
		actBatchRefZJ.setEnabled(!projectDetailView.getProject().isQuotaPricingType());
	}

	/**
	 * Asks the privilege service for the status of the auto-quota feature, passing true as the
	 * second argument; this is queried on each menu build.
	 */
	private boolean enableAutoSetQuota() {
		IPrivilegeService service = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		return service.canUseStatus("自动套定额", true);
	}

	/**
	 * False for quota pricing projects. Otherwise UnitProject and SpecListing qualify, StepCost
	 * nodes and anything owned by a StepCost do not, and of the rest only GrpListing and Caption
	 * qualify. For example, a Caption owned by a StepCost returns false because the owner check
	 * comes first.
	 */
	private boolean importTbl11Enable(CostItem item) {
		boolean enable = !projectTreeComposite.getProject().isQuotaPricingType();
		if (!enable) {
			return false;
		}
		if (item instanceof UnitProject) {
			return enable;
		}
		if (item instanceof SpecListing) {
			return enable;
		}
		if (item instanceof StepCost) {
			return false;
		}
		IBaseItem owner = item.getOwner();
		if (owner instanceof StepCost) {
			return false;
		}
		if (item instanceof GrpListing || item instanceof Caption) {
			return enable;
		} else {
			return false;
		}
	}

	/**
	 * Returns null for a null item. A Caption uses its related children; other nodes use
	 * getChildItemByClass with Listing as both filters. Either way, the result keeps only Listing
	 * instances.
	 */
	public List<Listing> getListings(CostItem item) {
		if (item == null) {
			return null;
		}
		List<BaseItem> children = null;

		if (item instanceof Caption) {
			children = item.getRelatedChildren();
		} else {
			Class<?>[] filterCls = new Class<?>[] { Listing.class };
			children = item.getChildItemByClass(filterCls, filterCls);
		}

		return TypeCastUtil.filterAndCastToType(children, Listing.class);
	}

	/**
	 * Restores each material's type from its own code inside a progress dialog. Exceptions are
	 * printed and swallowed, and the current tab is refreshed afterwards in every case.
	 */
	private void dealRestoreMateTypeAction(final Project project, final MaterialList materialList) {
		try {
			ProgressDialog dialog = new ProgressDialog(null, "修复材料类别");
			dialog.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					monitor.beginTask("正在修复材料类别……", IProgressMonitor.UNKNOWN);
					List<Material> mates = materialList.getChildrenByClass(Material.class);
					for (Material material : mates) {
						MateCodeUtil.restoreMateType(project, material, material.getCode());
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
	 * Builds the single-selection context menu in a fixed order. It starts with the clipboard
	 * state, then structural items, quota, restore and quantity groups, then listing, quota,
	 * conversion, control-price and audit submenus, then tree navigation, remarks and fee summing.
	 * It ends with holder-supplied items and imports. Returns with an empty menu when nothing is
	 * selected.
	 */
	protected void buildProjectMenu2ShowListener(IMenuManager menuMgr) {
		CostItem item = projectTreeComposite.getFirstSelectItem();
		if (item == null) {
			return;
		}
		Project project = projectTreeComposite.getProject();
		// 剪切板
		clearClipAction.setEnabled(ClipBoardManager.getInstance().hasContent());
		setPasteActionEnable(item);
		// Project, GrpListing and StepCost nodes skip the copy and cut check and keep whatever
		// state those actions already had.
		if (!(item instanceof Project) && !(item instanceof GrpListing)
				&& !(item instanceof StepCost)) {
			setCopyAndCutEnable();
		}
		String name = projectTreeComposite.getViewCtrl().getAddSubMenuName(item);
		// The add-child entry needs a name from the view controller and is not shown on a
		// UnitProject in a unit-cost tree.
		if (name != null
				&& !(item instanceof UnitProject && CostItemUtil.isUnitCost(item))) {
			addSubItemAction.setText(name);
			menuMgr.add(addSubItemAction);
		}

		boolean unitCostSpecNode = projectTreeComposite.getViewCtrl().isUnitCostSpecNode(item);
		if (!unitCostSpecNode) {
			menuMgr.add(modifyNameAction);
		}

		if (!(item instanceof Project)) {
			menuMgr.add(delAction);
		}
		Action insertAction = projectTreeComposite.getViewCtrl().buildInsertAction(item);
		if (insertAction != null) {
			menuMgr.add(insertAction);
		}
		String addItem = projectTreeComposite.getViewCtrl().getAddMenuName(item);
		if (addItem != null) {
			addAction.setText(addItem);
			menuMgr.add(addAction);
		}
		menuMgr.add(new Separator());
		createCopyNPasteMenu(menuMgr);

		// Offered only on the Project node. Its label and enabled state reflect the privilege
		// check, so without the privilege it is shown greyed out with the paid-feature label.
		if (item instanceof Project) {
			menuMgr.add(autoSetQuotaAction);
			if (enableAutoSetQuota()) {
				autoSetQuotaAction.setText("自动套定额");
				autoSetQuotaAction.setEnabled(true);
			} else {
				autoSetQuotaAction.setText("自动套定额（会员版付费功能）");
				autoSetQuotaAction.setEnabled(false);
			}
		}

		// Always listed, but enabled only when the tree's project reports is17CostQuota.
		menuMgr.add(quotaBatchReplaceTo17Action);
		quotaBatchReplaceTo17Action.setEnabled(project.is17CostQuota());

		menuMgr.add(quotaBathReplaceAction);

		menuMgr.add(restoreSysQuotaAction);

		// The JXDE submenu appears only on a Project node whose project is a 17 cost quota.
		if (item instanceof Project && ((Project) item).is17CostQuota()) {
			createJXDEMenu(menuMgr);
		}
		createRestoreMenu(menuMgr);

		// The QDL action is told which node to work on before it is added, because it keeps the
		// owner item rather than reading the selection.
		clearQDLAction.setOwnerItem(item);
		qtyMenu(item, menuMgr);
		createListingMenu(item, menuMgr);
		createQuotaMenu(menuMgr);
		createAdjustMenu(menuMgr);
		createCtrlPriceMenu(item, menuMgr);
		createAuditMenu(item, menuMgr);
		if (item instanceof Project && GlobalParams.isErpEnable()) {
			menuMgr.add(synErpCodeAction);
		}
		menuMgr.add(new Separator());
		createTreeMenu(item, menuMgr);

		menuMgr.add(searchRemarkAction);
		menuMgr.add(clearRemarkAction);
		menuMgr.add(new Separator());
		menuMgr.add(sumFeeAction);
		menuMgr.add(new Separator());

		// The tree's action holder adds its own item-specific entries at this point in the menu.
		projectTreeComposite.getActionHolder().buildMenu(item, menuMgr);
		// Excel import is offered for the same node kinds that excelImportAction handles: unit
		// projects, unit-cost spec nodes and captions.
		if (item instanceof UnitProject || projectTreeComposite.getViewCtrl().isUnitCostSpecNode(item)
				|| item instanceof Caption) {
			menuMgr.add(excelImportAction);
		}
		if (importTbl11Enable(item)) {
			menuMgr.add(importTable1105Action);
		}
		// The LNQ clear and ZCHSQDJLB import entries are shown together, only on a
		// non-quota-pricing Project node.
		if (importZCHSQDJLBEnable(item)) {
			menuMgr.add(clearLNQQtyAction);
			menuMgr.add(importZCHSQDJLBAction);
		}
		menuMgr.add(importTable11Action);

		// The JJZB export is offered only on SubProject and Project nodes; the table-11 and
		// table-05 imports are listed for every node.
		if (item instanceof SubProject || item instanceof Project) {
			menuMgr.add(exprotJJZBAction);
		}

		menuMgr.add(importTable05Action);
	}

	/**
	 * Groups the JXDE restore and cancel actions; it is called only for Project nodes with a 17
	 * cost quota.
	 */
	private void createJXDEMenu(IMenuManager menuMgr) {
		MenuManager jxdeMenuMgr = new MenuManager("机械定额");
		jxdeMenuMgr.add(restoreJXDEAction);
		jxdeMenuMgr.add(cancelJXDEAction);
		menuMgr.add(jxdeMenuMgr);
	}

	/**
	 * The three repair actions work on the whole tree project regardless of which node was
	 * right-clicked.
	 */
	private void createRestoreMenu(IMenuManager menuMgr) {
		MenuManager restoreMenuMgr = new MenuManager("修复功能");
		restoreMenuMgr.add(restoreMateTypeAction);
		restoreMenuMgr.add(restoreRGFContent);
		restoreMenuMgr.add(restoreAdjustCoef);
		menuMgr.add(restoreMenuMgr);
	}

	/**
	 * True exactly when the item is a Project and the tree's project is not of quota pricing type.
	 */
	private boolean importZCHSQDJLBEnable(CostItem item) {
		if (!(item instanceof Project)) {
			return false;
		}
		boolean enable = projectTreeComposite.getProject().isQuotaPricingType();
		if (enable) {
			return false;
		}
		return true;
	}

	/**
	 * Calls the base dispose, drops the tree and detail view references, and passes each
	 * registered action to ClassUtil.removeRef. It then empties the map, so getAction returns null
	 * for every id afterwards. Actions kept only in fields are not passed to removeRef.
	 */
	@Override
	public void dispose() {
		super.dispose();
		projectDetailView = null;
		projectTreeComposite = null;
		Iterator<String> iterator = actionMap.keySet().iterator();
		while (iterator.hasNext()) {
			String next = iterator.next();
			Action action = actionMap.get(next);
			ClassUtil.removeRef(action.getClass(), action);
		}
		actionMap.clear();
	}
}
