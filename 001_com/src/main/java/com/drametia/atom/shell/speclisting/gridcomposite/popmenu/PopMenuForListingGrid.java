/*
 * Builds the right-click menu of the listing grid and connects each entry to an operation on the
 * grid's current selection. The constructor builds the whole menu tree once, attaches it to the
 * grid and then lets an extension utility add further entries. Menu-shown listeners on the main
 * menu and on three submenus recompute enablement and some labels on every open, using the root
 * Project's pricing type and lock flags and the focused row. Most handlers collect the selection
 * through getSelectedBaseItems, getSelectQuotas or getSelectedListings, pass it to a dialog,
 * action or undoable command run through the composite, and then refresh the viewer and notify
 * observers. switchMenuStatus is the public hook that re-gates items when the grid's cost item
 * changes.
 */
package com.drametia.atom.shell.speclisting.gridcomposite.popmenu;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.BGJType;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.ConcreteAdjustUtil;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.IBaseItemLevelProvider;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.audit.AuditAnalizer;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MaterialTypeUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.adjust.BatchStdAdjustDialog;
import com.drametia.atom.shell.command.grplisting.LockProjectListingCommand;
import com.drametia.atom.shell.command.grplisting.RegroupListingCommand;
import com.drametia.atom.shell.command.quota.QuotaSetAutoSumCommand;
import com.drametia.atom.shell.command.quota.RestoreFallEffectLinkCommand;
import com.drametia.atom.shell.command.quotaconv.CancelReverseContentCommand;
import com.drametia.atom.shell.command.quotaconv.ConsultedToReverseCommand;
import com.drametia.atom.shell.command.speclisting.BatchChangeFeatureShowModelCommand;
import com.drametia.atom.shell.command.speclisting.BatchSetBGJTypeCommand;
import com.drametia.atom.shell.command.speclisting.BatchSetFeatureShowCommand;
import com.drametia.atom.shell.command.speclisting.BatchSetItemCalcTypeCommand;
import com.drametia.atom.shell.command.speclisting.BatchSetMainCtrlItemCommand;
import com.drametia.atom.shell.command.speclisting.ClearAuditCommand;
import com.drametia.atom.shell.command.speclisting.ConvertAudit2BudgetCommand;
import com.drametia.atom.shell.command.speclisting.ConvertBudget2AuditCommand;
import com.drametia.atom.shell.command.speclisting.UpAndDownPriCommand;
import com.drametia.atom.shell.concrete.composite.BatchConcreteAdjustDialog;
import com.drametia.atom.shell.custquota.MaterialToSave;
import com.drametia.atom.shell.dialog.BaseItemRemarkDialog;
import com.drametia.atom.shell.excel.ui.ExcelImportAction;
import com.drametia.atom.shell.extensionpoint.BaseUIFuncExtendUtil;
import com.drametia.atom.shell.frame.helper.ToolbarStatusHelper;
import com.drametia.atom.shell.frame.project.action.BatchSetAuditTagAction;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.qty.action.ClearQDLAction;
import com.drametia.atom.shell.quota.combine.CombineToCurrentQuotaUtil;
import com.drametia.atom.shell.quota.combine.QuotaCombineUtil;
import com.drametia.atom.shell.quota.combine.like08.CombineToCurrentQuotaDialog;
import com.drametia.atom.shell.quota.qflb.BatchRestoreQFLBDialog;
import com.drametia.atom.shell.quota.qflb.BatchRestoreQFLBUtil;
import com.drametia.atom.shell.quota.rate.RestoreQuotaDefRateDialog;
import com.drametia.atom.shell.quota.rate.RestoreQuotaDefRateUtil;
import com.drametia.atom.shell.quota.util.QuotaAssistantUtil;
import com.drametia.atom.shell.quotaconv.AdjustRCJDialog;
import com.drametia.atom.shell.quotaconv.ModifyContentHandler;
import com.drametia.atom.shell.quotaconv.StandardAdjustDialog;
import com.drametia.atom.shell.speclisting.BatchApplySameListingDialog;
import com.drametia.atom.shell.speclisting.BatchSetRateOfCostDialog;
import com.drametia.atom.shell.speclisting.CoefAdjustDialog;
import com.drametia.atom.shell.speclisting.CombinAsCustQuotasDialog;
import com.drametia.atom.shell.speclisting.GJMBAssistantUtil;
import com.drametia.atom.shell.speclisting.GJMBEstimateDialog;
import com.drametia.atom.shell.speclisting.GJMBTreeNode;
import com.drametia.atom.shell.speclisting.ListingGridCommonUtil;
import com.drametia.atom.shell.speclisting.ListingGridCompositeUtil;
import com.drametia.atom.shell.speclisting.ModifyZCOrSBUtil;
import com.drametia.atom.shell.speclisting.QuotaRenameAfterCharacterDialog;
import com.drametia.atom.shell.speclisting.SelectZCConcentDialog;
import com.drametia.atom.shell.speclisting.SetListingCtrlRatioDialog;
import com.drametia.atom.shell.speclisting.UseQuotaNameToContentsDialog;
import com.drametia.atom.shell.speclisting.gridcomposite.CRUDForListingGrid;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridSettingAction;
import com.drametia.atom.shell.speclisting.gridcomposite.action.BatchRefZJAction;
import com.drametia.atom.shell.speclisting.remark.SearchAllRemarkDialog;
import com.drametia.atom.shell.util.grid.MultiSelectBaseItemGridBuilder;
import com.drametia.atom.shell.util.project.BatchClearCtrlPriceAction;
import com.drametia.atom.shell.util.project.BatchCompactAdjustAction;
import com.drametia.atom.shell.util.project.BatchSetFeatureAction;
import com.drametia.atom.shell.util.project.BatchSetFeatureNumberAction;
import com.drametia.atom.shell.util.project.BatchSetQtyAction;
import com.drametia.atom.shell.util.project.BatchSetQtyToValAction;
import com.drametia.atom.shell.util.project.BatchUndoAdjustAction;
import com.drametia.atom.shell.util.project.ListingReSortAction;
import com.drametia.atom.shell.util.project.QuotaReSortAction;
import com.drametia.atom.shell.util.project.ResetListingSubCodeAction;
import com.drametia.atom.shell.util.speclisting.ApplyAdjToSameQuotaAction;
import com.drametia.atom.shell.util.speclisting.ApplyPriceoSameQuotaAction;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.ICommand;
import com.drametia.basic.ui.command.Result;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonMessageDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.OperationType;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.project.util.ProjectHandleInfo;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.progress.JobProgress;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.opal.notifier.Notifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Holds no model data of its own. Every field is the composite it serves, the grid taken from that
 * composite's viewer, a service, or a menu or item kept so that a menu-shown listener or
 * switchMenuStatus can enable, disable or relabel it later.
 */
public class PopMenuForListingGrid {

    /**
     * Supplies nearly everything the handlers need: the current cost item and project, the
     * selection and focus data, execute for commands, openInformation and openConfirm, and the
     * refreshData and updateObservers calls that follow an edit.
     */
    private ListingGridComposite listingGridComposite;

    /**
     * The grid behind the composite's tree viewer. The menu is attached to it,
     * getSelectedBaseItems reads the multi-selection from it, and several handlers use it for
     * focus lookups and deselectAll.
     */
    private Grid grid;

    /**
     * Submenus kept as fields. insertSetMenu, listingBatchSetMenu and quotaBatchSetMenu carry
     * their own menu-shown listeners. ctrlPriceOperation must exist before
     * createBatchSetMainItemMenuItem and createSetCtrlRatioMenuItem run, because both add their
     * items to it.
     */
    private Menu insertSetMenu;
    private Menu listingBatchSetMenu;
    private Menu quotaBatchSetMenu;
    private Menu ctrlPriceOperation;
    private Menu remarkSetMenu;
    private Menu batchAdjustMenu;
    private Menu auditMenu;
    private Menu combineQuotaMenu;

    /**
     * 展开到清单
     */
    private MenuItem miExpandListing;

    /**
     * Disabled by switchMenuStatus in quota-pricing projects, the same as miExpandListing.
     */
    private MenuItem miCollpaseListing;

    /**
     * 更改工程量子菜单
     */
    private Menu qtyMenu;
    /**
     * Cascade item in the main menu that opens qtyMenu.
     */
    private MenuItem qtyItm;

    /**
     * Holds the reuse-pricing entries. The cascade item below it is disabled by switchMenuStatus
     * in quota-pricing projects.
     */
    private Menu sameListingMenu;
    private MenuItem sameListingItm;

    /**
     * Kept as a field, but nothing in this class changes its state after creation.
     */
    private MenuItem miCollpaseCaption;
    /**
     * Cascade item for the listing batch submenu. switchMenuStatus enables it only when the
     * project is neither quota-priced nor listing-locked.
     */
    private MenuItem batchSetListingitem;

    /*** 自动分分部 */
    private MenuItem autoGenCaptionMenu;

    /**
     * Created once for each instance. combinAsCustQuota uses it to write the merged supplementary
     * quota and its content rows.
     */
    private IQuotaService quotaService = ServiceFactory
            .createService(IQuotaService.class);
    
    /**
     * The three listing calc-type items. judgeListingRefPopMenu enables them only while the
     * listing is not locked.
     */
    private MenuItem setListingCalcTypeTotalPriceMenu;
    private MenuItem setListingCalcTypeUnitPriceMenu;
    private MenuItem setListingCalcTypeConsultedPriceMenu;
    /**
     * resortListingSubMenu and resetListingSubCodeMenu are gated by judgeListingRefPopMenu, the
     * latter also on the code lock. resortListingByAddSubMenu is not gated there.
     * setListingFeatureMenu also depends on the feature lock.
     */
    private MenuItem resortListingSubMenu;
    private MenuItem resortListingByAddSubMenu;
    private MenuItem resetListingSubCodeMenu;
    private MenuItem setListingFeatureMenu;

    /**
     * The table- and text-model items follow the feature lock in judgeListingRefPopMenu.
     */
    private MenuItem setListingFeatureTableModelMenu;
    private MenuItem setListingFeatureTextModelMenu;
    /**
     * Unlike the two items above, these show/hide items are not touched by judgeListingRefPopMenu,
     * so they stay enabled whatever the lock state.
     */
    private MenuItem setFeatureTableModelShowMenu;
    private MenuItem setFeatureTableModelNotShowMenu;
    /**
     * Gated on both the listing lock and the feature lock.
     */
    private MenuItem setListingFeatureNumberMenu;
    
    /**
     * Each time the main menu opens, iniListingLockMenuItem sets its label to lock or unlock.
     * switchMenuStatus disables it in quota-pricing projects.
     */
    private MenuItem listingLockMenuItem;
    
    /**
     * Both chapter level items are enabled in the main menu listener only when the focus data is a
     * Caption. They are matched there by identity rather than by label.
     */
    private MenuItem upPriCaption;
    private MenuItem downPriCaption;

    /**
     * The five insert items are re-enabled on every open of insertSetMenu, based on the focused
     * row's type and on the project.
     */
    private MenuItem insertCaptionMenuItem;
    private MenuItem insertSubCaptionMenuItem;
    private MenuItem insertListingQuotaItem;
    private MenuItem insertListingMenuItem;
    private MenuItem insertQuotaMenuItem;
    /**
     * switchMenuStatus disables it in quota-pricing projects, because it works on listings.
     */
    private MenuItem quotaRenameItem;

    /**
     * switchMenuStatus disables it whenever CostQuotaUtil.isXMCostQuota reports true for the
     * current cost item.
     */
    private MenuItem coefAdjustItem;

    /**
     * Exposed through getters, so code outside this class can reach these items directly.
     */
    private MenuItem quoteSameLstItem;

    private MenuItem applyQuotaToSameLstItem;

    /**
     * Cascade item plus the three merge entries. Each entry's listener comes from a build method
     * further down.
     */
    private MenuItem combineQuotaMenuItem;
    private MenuItem combineSameQuotaMenuItem;
    private MenuItem combineToCurrentQuotaMenuItem;
    private MenuItem combineToBCQuotaMenuItem;

    /**
     * Shared instance from CRUDForListingGrid.getInstance. It inserts captions, saves
     * supplementary quotas and saves user materials during a combine.
     */
    private CRUDForListingGrid CRUDUtil;
    /**
     * adjustQFLBItem and resumeQFLBItem are disabled by the quota batch listener whenever
     * CostQuotaUtil.is16Or17CostQuota is true.
     */
    private MenuItem adjustQFLBItem;

    /**
     * Both reorder items share buildReorderQuota and differ only in the sort type they pass.
     */
    private MenuItem reoderQuotaByCodeItem;
    private MenuItem reoderQuotaByIDItem;
    private MenuItem resumeQFLBItem;
    /**
     * The quota batch listener enables this cascade item only when the project parameter
     * INSERT_BGJ is true.
     */
    private MenuItem bgjMenuitem;
    /**
     * The last of the three lump-sum type items. It is the only one kept as a field.
     */
    private MenuItem bjfbjsMenuitem;
    /**
     * Reachable through getApplySameNameQuota.
     */
    private MenuItem applySameNameQuota;

    /**
     * The getters return items built in the constructor, so after construction they are non-null
     * until the menu is disposed.
     */
    public MenuItem getApplyQuotaToSameLstItem() {
        return applyQuotaToSameLstItem;
    }

    public MenuItem getQuoteSameLstItem() {
        return quoteSameLstItem;
    }

    public MenuItem getListingLockMenuItem() {
        return listingLockMenuItem;
    }

    public MenuItem getInsertListingMenuItem() {
        return insertListingMenuItem;
    }


    /**
     * Construction order matters. The grid is resolved before buildPopupMenu because that method
     * creates its Menu on the grid and attaches it. The extension call comes last so that
     * grid.getMenu() returns the menu just built and extra entries are appended after the built-in
     * ones.
     */
    public PopMenuForListingGrid(ListingGridComposite listingGridComposite) {
        this.listingGridComposite = listingGridComposite;

        // The viewer is passed on to buildPopupMenu, and many handlers capture it to refresh after
        // edits.
        GridTreeViewer gridTreeViewer = listingGridComposite.getGridTreeViewer();
        this.grid = gridTreeViewer.getGrid();

        // 初始化数据增删改查工具类
        this.CRUDUtil = CRUDForListingGrid.getInstance();

        // Must run before the extension call below, which reads grid.getMenu().
        buildPopupMenu(gridTreeViewer);
        // 扩展快捷菜单项
        BaseUIFuncExtendUtil.buildGridPopMenu(grid.getMenu(), listingGridComposite,
                ListingGridComposite.class.getName());
    }

    /**
     * Builds the main menu from top to bottom, so creation order is display order. Items whose
     * state changes later are stored in fields and the rest stay local. The main menu listener
     * finds paste, insert-paste, cost analysis, save-as-supplementary, audit and control-price
     * items by comparing their label text, and switchMenuStatus finds the Excel import item the
     * same way. Any change to those setText strings must be matched in the comparison literals.
     */
    private void buildPopupMenu(GridTreeViewer gridTreeViewer) {
        Menu menu = new Menu(grid);

        // Copy, cut and paste hand off entirely to the composite. In SWT the text after the tab is
        // only shown as accelerator text; this item does not install a key binding.
        MenuItem copyItem = new MenuItem(menu, SWT.NONE);
        copyItem.setText("复制(&C)\tCtrl+C");
        copyItem.setImage(ShareIcons.getIcons("复制.png"));
        copyItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.doCopy();
            }
        });
        // Cut follows the same pattern as copy, delegating to doCut.
        MenuItem cutItem = new MenuItem(menu, SWT.NONE);
        cutItem.setText("剪切(&X)\tCtrl+X");
        cutItem.setImage(ShareIcons.getIcons("剪切.png"));
        cutItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.doCut();
            }
        });
        // Each time the main menu opens, this item is enabled through CopyNPasteHandler.canPaste
        // on the grid focus data. The listener finds it by this exact label.
        MenuItem pasteItem = new MenuItem(menu, SWT.NONE);
        pasteItem.setText("粘贴(&V)\tCtrl+V");
        pasteItem.setImage(ShareIcons.getIcons("粘贴.png"));
        pasteItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.doPaste();
            }
        });
        // Has no image. Its enablement comes from CopyNPasteHandler.canInsert, and the main
        // listener matches it by this exact label.
        MenuItem pasteItem1 = new MenuItem(menu, SWT.NONE);
        pasteItem1.setText("插入复制/剪切");
        pasteItem1.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.doInsertPaste();
            }
        });
        // Separator between the clipboard group and the delete and insert group.
        new MenuItem(menu, SWT.SEPARATOR);
        // Deletion goes through the composite's observer container rather than the composite
        // itself, so the delete logic in that manager applies.
        MenuItem deleteItem = new MenuItem(menu, SWT.NONE);
        deleteItem.setText("删除\tDel");
        deleteItem.setImage(ShareIcons.getIcons("delete.gif"));
        deleteItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.getObserverContainer().listingGridDeleteMgr();
            }
        });

        // The insert cascade. Its submenu items are enabled by the insertSetMenu listener below.
        MenuItem insertItem = new MenuItem(menu, SWT.CASCADE);
        insertItem.setText("插入(&I)");
        insertSetMenu = new Menu(menu);
        insertItem.setMenu(insertSetMenu);
        // This separator is added to the main menu, not the submenu, because the submenu items are
        // created after it.
        new MenuItem(menu, SWT.SEPARATOR);
        // Inserts a chapter relative to the composite's current cost item, through the shared CRUD
        // helper.
        insertCaptionMenuItem = new MenuItem(insertSetMenu, SWT.NONE);
        insertCaptionMenuItem.setText("插入章节(&C)");
        insertCaptionMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                CRUDUtil.doInsertCaption(gridTreeViewer, costItem, listingGridComposite);
            }
        });

        // Adds a sub-chapter under the focused chapter. The insertSetMenu listener enables it only
        // when the selection is a Caption.
        insertSubCaptionMenuItem = new MenuItem(insertSetMenu, SWT.NONE);
        insertSubCaptionMenuItem.setText("插入子章节(&Z)");
        insertSubCaptionMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                CRUDUtil.doAddSubCaption(listingGridComposite, gridTreeViewer, costItem);
            }
        });

        // Opens the listing and quota picker through opendialog. Its label is rewritten on each
        // submenu open depending on the pricing type.
        insertListingQuotaItem = new MenuItem(insertSetMenu, SWT.NONE);
        insertListingQuotaItem.setText("插入清单/定额(&I)");
        insertListingQuotaItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                opendialog();
            }
        });
        
        // The argument to insertEmpty picks the row kind: 1 inserts a blank listing and 2 a blank
        // quota, as the labels of this item and the next show.
        insertListingMenuItem = new MenuItem(insertSetMenu, SWT.NONE);
        insertListingMenuItem.setText("插入空白清单(&Q)\tF7");
        insertListingMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.insertEmpty(1);
            }
        });
        // Inserts a blank quota row, with the same shortcut hint convention as the blank listing
        // item.
        insertQuotaMenuItem = new MenuItem(insertSetMenu, SWT.NONE);
        insertQuotaMenuItem.setText("插入空白定额(&D)\tF8");
        insertQuotaMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.insertEmpty(2);
            }
        });

        // Recomputes the insert items every time the submenu opens. The blank-listing state
        // depends only on the project; the rest start from defaults and are then adjusted by the
        // selection type. Example: a Caption selected in an unlocked listing project enables
        // chapter and sub-chapter and disables blank listing, blank quota and listing/quota
        // insert. A selected Listing matches none of the branches and keeps the defaults, so
        // chapter insert stays off.
        insertSetMenu.addMenuListener(new MenuListener() {
            public void menuShown(MenuEvent e) {
                // Without a Project root the listener returns at once, leaving the items in
                // whatever state the last open set.
                CostItem costItem = listingGridComposite.getCostItem();
                if (!(costItem.getRoot() instanceof Project)) {
                    return;
                }
                // The blank-listing item is off in quota-pricing or listing-locked projects, and
                // later branches can only turn it further off.
                Project project = (Project) costItem.getRoot();
                setMenuItemEnable(insertListingMenuItem, !project.isQuotaPricingType() && !project.isListingLock());
                // Quota-pricing projects have no listings, so the label drops the listing part.
                String textDescript = project.isQuotaPricingType() ? "插入定额" : "插入清单/定额";
                insertListingQuotaItem.setText(textDescript);
                // Defaults applied before the type checks: both chapter items off, quota and
                // listing/quota insert on.
                Object selectData = listingGridComposite.getSelectData(null);
                setMenuItemEnable(insertSubCaptionMenuItem, false);
                setMenuItemEnable(insertCaptionMenuItem, false);
                setMenuItemEnable(insertQuotaMenuItem, true);
                setMenuItemEnable(insertListingQuotaItem, true);
                // Level providers such as chapters allow chapter insertion. The early return keeps
                // the GridItemCreator and Quota branches from running.
                if (selectData instanceof IBaseItemLevelProvider) {

                    setMenuItemEnable(insertCaptionMenuItem, true);


                    // Inside a chapter row only chapter-level inserts make sense, so every row
                    // insert is switched off.
                    if (selectData instanceof Caption) {
                        setMenuItemEnable(insertSubCaptionMenuItem, true);
                        setMenuItemEnable(insertListingMenuItem, false);
                        setMenuItemEnable(insertQuotaMenuItem, false);
                        setMenuItemEnable(insertListingQuotaItem, false);
                    } else {
                        setMenuItemEnable(insertListingQuotaItem, true);
                    }
                    return;
                } else if (selectData instanceof GridItemCreator) {
                    Class<?> createType = ((GridItemCreator) selectData).getCreateType();
                    // For any non-quota creator a chapter may be inserted. For a quota creator,
                    // chapters are allowed only in quota-pricing projects.
                    if (createType != Quota.class) {
                        setMenuItemEnable(insertCaptionMenuItem, true);
                    } else {
                        setMenuItemEnable(insertCaptionMenuItem, project.isQuotaPricingType());
                        setMenuItemEnable(insertQuotaMenuItem, true);
                    }
                } else if (selectData instanceof Quota) {
                    setMenuItemEnable(insertCaptionMenuItem, project.isQuotaPricingType());
                    setMenuItemEnable(insertQuotaMenuItem, true);
                }

            }

            public void menuHidden(MenuEvent e) {
            }
        });

        // Quantity submenu. Its three entries run batch quantity actions on the current selection.
        qtyMenu = new Menu(menu);
        qtyItm = new MenuItem(menu, SWT.CASCADE);
        qtyItm.setMenu(qtyMenu);
        qtyItm.setText("调整工程量(&G)");
        // Converts QDL formulas of the selected quotas into listing quantities.
        MenuItem qdlConvertItem = new MenuItem(qtyMenu, SWT.NONE);
        qdlConvertItem.setText("计算式QDL转换为清单量(&Q)");
        qdlConvertItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The action runs on the composite's selected quotas. Only the focused quota's
                // dependent observers are then updated before the grid refresh.
                ClearQDLAction clearQDLAction = new ClearQDLAction(
                        listingGridComposite.getSelectQuotas());
                clearQDLAction.run();
                Quota focusQuota = listingGridComposite.getFocusQuota();
                // With no focused quota, nothing is refreshed after the action.
                if (focusQuota == null){ return;}
                listingGridComposite.getObserverContainer().getQuotaRelativeObservers().updateObservers(focusQuota);
                listingGridComposite.getObserverContainer().getListingGridComposite().refreshData();
            }
        });
        // Batch quantity edit on every selected base item. The action gets the shell and the root
        // project for its dialog.
        MenuItem batchQtyItem = new MenuItem(qtyMenu, SWT.NONE);
        batchQtyItem.setText("批量调整工程量(&G)");
        batchQtyItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // setQty returns nothing, so the viewer and observers are refreshed whether or not
                // the user confirmed.
                List<BaseItem> list = getSelectedBaseItems();
                Shell shell = listingGridComposite.getShell();
                CostItem costItem = listingGridComposite.getCostItem();
                new BatchSetQtyAction().setQty(shell, (Project) costItem.getRoot(), list);
                gridTreeViewer.refresh();
                listingGridComposite.updateObservers();
            }
        });

        // Same flow as the batch quantity item, but sets a quantity coefficient through
        // setQtyCoef.
        MenuItem batchQtyCoefItem = new MenuItem(qtyMenu, SWT.NONE);
        batchQtyCoefItem.setText("批量调整工程量系数(&X)");
        batchQtyCoefItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                List<BaseItem> list = getSelectedBaseItems();
                new BatchSetQtyAction().setQtyCoef(listingGridComposite.getShell(),
                        (Project) costItem.getRoot(), list);
                gridTreeViewer.refresh();
                listingGridComposite.updateObservers();
            }
        });

        // Keeps each selected item's computed quantity as a value and drops its formula, through
        // BatchSetQtyToValAction.
        MenuItem keepResultItem = new MenuItem(qtyMenu, SWT.NONE);
        keepResultItem.setText("保留计算结果去除计算式(&Z)");
        keepResultItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                List<BaseItem> list = getSelectedBaseItems();
                new BatchSetQtyToValAction().setQty(listingGridComposite.getShell(),
                        (Project) costItem.getRoot(), list);
                gridTreeViewer.refresh();
                listingGridComposite.updateObservers();
            }
        });

        // Reuse-pricing submenu. Its entries copy or apply listing and quota pricing between
        // matching items.
        sameListingMenu = new Menu(menu);
        sameListingItm = new MenuItem(menu, SWT.CASCADE);
        sameListingItm.setMenu(sameListingMenu);
        sameListingItm.setText("复用组价(&Z)");
        // Pulls pricing from an identical listing into the current one, through the composite.
        quoteSameLstItem = new MenuItem(sameListingMenu, SWT.NONE);
        quoteSameLstItem.setText("引用相同清单组价(&G)");
        quoteSameLstItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.quoteSameListing();
            }
        });
        // WidgetFactory creates the item and attaches the listener in one call. This item and the
        // next are kept for their getters.
        applyQuotaToSameLstItem = WidgetFactory.createMenuItem(sameListingMenu,
                "应用组价到相同清单(&T)",
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        listingGridComposite.applyQuotaToSameListing();
                    }
                });
        applySameNameQuota = WidgetFactory.createMenuItem(sameListingMenu,
                "应用定额到相同名称单位的定额(&D)",
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        listingGridComposite.applyToSameNameQuota();
                    }
                });
        
        // Not kept in a field, so no code in this class changes its state after creation.
        WidgetFactory.createMenuItem(sameListingMenu, "批量应用组价", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                batchApplyToSameListing();
            }
        });
        
        // The action is created once when the menu is built and reused on every click. Its getText
        // supplies the item label.
        BatchRefZJAction actBRefZJ = new BatchRefZJAction(listingGridComposite);
        MenuItem batchRefZJItem = new MenuItem(sameListingMenu, SWT.NONE);
        batchRefZJItem.setText(actBRefZJ.getText());
        batchRefZJItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                actBRefZJ.run();
            }
        });
        
        // Copies listing feature values into the names of the quotas under the chosen listings,
        // through QuotaRenameAfterCharacterDialog.
        quotaRenameItem = new MenuItem(menu, SWT.NONE);
        quotaRenameItem.setText("设置清单特征值作为定额名称");
        quotaRenameItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // While the quota name column is locked the item only shows a message. A null
                // project skips this check.
                Project curProject = listingGridComposite.getCurProject();
                if (curProject != null && curProject.isQuotaNameLock()) {
                    DialogAssistant.openInfomation("定额名称列被锁定,请先解锁再进行修改");
                    return;
                }
                // Collects listings from the selection. Directly selected listings are added once.
                // Listings reached through a selected Caption are appended with addAll, without
                // the contains check.
                List<Listing> listings = new ArrayList<>();
                List<BaseItem> items = getSelectedBaseItems();
                for (BaseItem data : items) {
                    if (data instanceof Listing && !listings.contains(data)) {
                        listings.add((Listing) data);
                    }
                    if (data instanceof Caption
                            && !CollectionUtil.isEmpty(((Caption) data).getRelatedListing())) {
                        List<Listing> captionListing = ((Caption) data).getRelatedListing();
                        listings.addAll(captionListing);
                    }
                }
                // Covers a selection with no listings and no chapters that contain listings.
                if (CollectionUtil.isEmpty(listings)) {
                    DialogAssistant.openInfomation("请选择需要设置的清单");
                    return;
                }

                // This quota list only checks that at least one chosen listing has quota children.
                // The dialog receives the listings, not these quotas.
                List<BaseItem> quotas = new ArrayList<>();
                for (Listing listing : listings) {
                    List<BaseItem> children = listing
                            .getChildItemByClass(new Class<?>[]{Quota.class});
                    if (CollectionUtil.isEmpty(children)) {
                        continue;
                    }
                    quotas.addAll(children);
                }
                if (CollectionUtil.isEmpty(quotas)) {
                    DialogAssistant.openInfomation("选中清单下没有定额，请添加定额");
                    return;
                }
                // The viewer is refreshed only when the dialog returns OK.
                QuotaRenameAfterCharacterDialog dialog = new QuotaRenameAfterCharacterDialog(
                        listingGridComposite.getShell(), listings);
                if (dialog.open() == Dialog.OK) {
                    gridTreeViewer.refresh();
                }
            }
        });
        // Coefficient adjustment for the selected quotas. switchMenuStatus gates it on
        // CostQuotaUtil.isXMCostQuota.
        coefAdjustItem = new MenuItem(menu, SWT.NONE);
        coefAdjustItem.setText("调整系数");
        coefAdjustItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Nothing selected gives a prompt. After OK the grid and observers are refreshed.
                List<Quota> quotas = listingGridComposite.getSelectQuotas();
                if (CollectionUtil.isEmpty(quotas)) {
                    DialogAssistant.openInfomation("请选择需要调整系数的定额");
                    return;
                }
                CoefAdjustDialog dialog = new CoefAdjustDialog(listingGridComposite.getShell(),
                        quotas);
                if (dialog.open() == Dialog.OK) {
                    GridUtil.refreshGrid(gridTreeViewer);
                    listingGridComposite.updateObservers();
                }
            }
        });
        // Starts disabled. switchAutoGenMenu enables it when the listing batch submenu opens or
        // when switchMenuStatus runs.
        autoGenCaptionMenu = new MenuItem(menu, SWT.NONE);
        autoGenCaptionMenu.setText("自动分分部(&F)");
        // Disabled at build time so it stays off until the project and cost item have been
        // checked.
        setMenuItemEnable(autoGenCaptionMenu, false);
        autoGenCaptionMenu.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doInsertSpecCaption();
            }
        });
        // The chapter upgrade and downgrade items share upAnddownPrivilege, and the boolean picks
        // the direction.
        upPriCaption = new MenuItem(menu, SWT.NONE);
        upPriCaption.setText("章节升级");
        upPriCaption.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                upAnddownPrivilege(true);
            }
        });
        downPriCaption = new MenuItem(menu, SWT.NONE);
        downPriCaption.setText("章节降级");
        downPriCaption.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                upAnddownPrivilege(false);
            }
        });
        
        // Cascade for listing-wide batch settings. switchMenuStatus enables it only in unlocked
        // listing-pricing projects.
        batchSetListingitem = new MenuItem(menu, SWT.CASCADE);
        batchSetListingitem.setText("清单批量设置(&Q)");
        listingBatchSetMenu = new Menu(menu);
        batchSetListingitem.setMenu(listingBatchSetMenu);

        // On each submenu open, gates its items on the current lock flags and re-evaluates the
        // auto-grouping item in the main menu.
        listingBatchSetMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuShown(MenuEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                if (!(costItem.getRoot() instanceof Project)) {
                    return;
                }
                Project prj = (Project) costItem.getRoot();
                // Reads three separate locks: the whole listing, its features and its codes.
                judgeListingRefPopMenu(prj.isListingLock(), prj.isListingFeatureLock(),
                        prj.isListingCodeLock());
                // The auto-grouping item sits in the main menu but is refreshed here too, so it
                // follows the current lock state.
                switchAutoGenMenu(prj);
            }

            @Override
            public void menuHidden(MenuEvent e) {

            }
        });
        
        // All three listing calc-type items use one listener factory. The first argument makes it
        // act on selected listings only.
        setListingCalcTypeTotalPriceMenu = new MenuItem(listingBatchSetMenu, SWT.NONE);
        setListingCalcTypeTotalPriceMenu.setText("清单->合价模式(&H)");
        setListingCalcTypeTotalPriceMenu.addSelectionListener(
                buildBatchSetCalcTypeListener("清单", CalcType.TOTAL_PRICE));
        
        setListingCalcTypeUnitPriceMenu = new MenuItem(listingBatchSetMenu, SWT.NONE);
        setListingCalcTypeUnitPriceMenu.setText("清单->单价模式(&D)");
        setListingCalcTypeUnitPriceMenu.addSelectionListener(
                buildBatchSetCalcTypeListener("清单", CalcType.UNIT_PRICE));
        
        setListingCalcTypeConsultedPriceMenu = new MenuItem(listingBatchSetMenu, SWT.NONE);
        setListingCalcTypeConsultedPriceMenu.setText("清单->议价模式(&Y)");
        setListingCalcTypeConsultedPriceMenu.addSelectionListener(
                buildBatchSetCalcTypeListener("清单", CalcType.CONSULTED_PRICE));
        
        new MenuItem(listingBatchSetMenu, SWT.SEPARATOR);
        
        // Reorders the listings under the current cost item by code.
        resortListingSubMenu = new MenuItem(listingBatchSetMenu, SWT.NONE);
        resortListingSubMenu.setText("清单按编码重新排序(&B)");
        resortListingSubMenu.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                ListingReSortAction resortAction = new ListingReSortAction();
                // The action sorts under the grid's current cost item, not under the selection.
                resortAction.setSortCostItem(costItem);
                resortAction.run();
                // Refreshes the undo and redo toolbar state after the reorder, then re-sets the
                // input so the grid rebuilds its rows in the new order.
                refreshUndoActions();
                listingGridComposite.setInput(costItem);
            }
        });
        
        // Same as the code sort, but with the LITING_ID sort type, giving the order in which
        // listings were entered.
        resortListingByAddSubMenu = new MenuItem(listingBatchSetMenu, SWT.NONE);
        resortListingByAddSubMenu.setText("清单按输入顺序排序(&S)");
        resortListingByAddSubMenu.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                ListingReSortAction resortAction = new ListingReSortAction();
                resortAction.setSortCostItem(costItem);
                resortAction.setSortType(ListingReSortAction.LISTING_SORT_TYPE.LITING_ID);
                resortAction.run();
                refreshUndoActions();
                listingGridComposite.setInput(costItem);
            }
        });
        
        // Recomputes listing sequence codes under the current cost item through
        // ResetListingSubCodeAction.
        resetListingSubCodeMenu = new MenuItem(listingBatchSetMenu,
                SWT.NONE);
        resetListingSubCodeMenu.setText("重新设置清单顺序码(&C)");
        resetListingSubCodeMenu.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                // Works on the whole cost item. Afterwards only the viewer and the undo toolbar
                // are refreshed, with no observer update.
                new ResetListingSubCodeAction().reset(getShell(), costItem);
                refreshUndoActions();
                gridTreeViewer.refresh();
            }
        });
        
        // Batch feature edit that receives the raw selection, chapters and quotas included. The
        // action decides what it applies to.
        setListingFeatureMenu = new MenuItem(listingBatchSetMenu, SWT.NONE);
        setListingFeatureMenu.setText("批量设置清单项目特征(&T)");
        setListingFeatureMenu.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<BaseItem> list = getSelectedBaseItems();
                // The viewer and observers are refreshed whether or not the action changed
                // anything.
                new BatchSetFeatureAction().setFeature(getShell(), list);
                gridTreeViewer.refresh();
                updateObservers();
            }
        });
        
        // Same pattern as the feature item, for feature numbering through
        // BatchSetFeatureNumberAction.
        setListingFeatureNumberMenu = new MenuItem(listingBatchSetMenu, SWT.NONE);
        setListingFeatureNumberMenu.setText("设置清单项目特征序号(&X)");
        setListingFeatureNumberMenu.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<BaseItem> list = getSelectedBaseItems();
                new BatchSetFeatureNumberAction().setFeatureNumber(getShell(), list);
                gridTreeViewer.refresh();
                updateObservers();
            }
        });

        // The table- and text-model items use getSelectedListings. That expands selected chapters
        // into their listings and maps selected quotas to their owning listings before the command
        // runs.
        setListingFeatureTableModelMenu = new MenuItem(listingBatchSetMenu, SWT.NONE);
        setListingFeatureTableModelMenu.setText("设置清单项目特征表格模式显示(&M)");
        setListingFeatureTableModelMenu.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // getSelectedListings returns null for an empty selection.
                // batchSetItemFeatureModel returns early on it.
                List<Listing> list = getSelectedListings();
                batchSetItemFeatureModel(list, true);
                gridTreeViewer.refresh();
                updateObservers();
            }
        });

        setListingFeatureTextModelMenu = new MenuItem(listingBatchSetMenu, SWT.NONE);
        setListingFeatureTextModelMenu.setText("设置清单项目特征文本模式显示(&N)");
        setListingFeatureTextModelMenu.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<Listing> list = getSelectedListings();
                batchSetItemFeatureModel(list, false);
                gridTreeViewer.refresh();
                updateObservers();
            }
        });

        // Shows or hides every feature row in table mode for the expanded listing set, through
        // BatchSetFeatureShowCommand.
        setFeatureTableModelShowMenu = new MenuItem(listingBatchSetMenu, SWT.NONE);
        setFeatureTableModelShowMenu.setText("设置清单项目特征表格模式全部显示");
        setFeatureTableModelShowMenu.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<Listing> list = getSelectedListings();
                // Passing false in the next item hides the same rows again.
                batchSetFeatureShow(list, true);
                gridTreeViewer.refresh();
                updateObservers();
            }
        });

        setFeatureTableModelNotShowMenu = new MenuItem(listingBatchSetMenu, SWT.NONE);
        setFeatureTableModelNotShowMenu.setText("设置清单项目特征表格模式全部不显示");
        setFeatureTableModelNotShowMenu.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<Listing> list = getSelectedListings();
                batchSetFeatureShow(list, false);
                gridTreeViewer.refresh();
                updateObservers();
            }
        });

        // Merge submenu with three strategies: identical quotas, same code into the focused quota,
        // and save as a supplementary quota.
        combineQuotaMenuItem = new MenuItem(menu, SWT.CASCADE);
        combineQuotaMenuItem.setText("合并定额");
        combineQuotaMenu = new Menu(menu);
        combineQuotaMenuItem.setMenu(combineQuotaMenu);

        // Merges identical quotas within the current cost item. The listener picks the grouping
        // scope from the pricing type.
        combineSameQuotaMenuItem = new MenuItem(combineQuotaMenu, SWT.NONE);
        combineSameQuotaMenuItem.setText("合并完全相同定额");
        combineSameQuotaMenuItem.addSelectionListener(buildCombineSameQuotaListener());

        // Merges quotas that share the focused quota's code into it, through
        // CombineToCurrentQuotaDialog.
        combineToCurrentQuotaMenuItem = new MenuItem(combineQuotaMenu, SWT.NONE);
        combineToCurrentQuotaMenuItem.setText("合并同编号定额到当前定额");
        combineToCurrentQuotaMenuItem.addSelectionListener(buildCombineToCurrentQuotaListener());

        // Merges the selected quotas of the focused group into a new supplementary quota, through
        // doCombineSaveAsBCQuota.
        combineToBCQuotaMenuItem = new MenuItem(combineQuotaMenu, SWT.NONE);
        combineToBCQuotaMenuItem.setText("合并保存为补充定额");
        combineToBCQuotaMenuItem.addSelectionListener(buildCombineBCQuotaListener());



        // Cascade for quota-level batch settings, made of six nested submenus and one direct item.
        MenuItem quotaBatchSetItem = new MenuItem(menu, SWT.CASCADE);
        quotaBatchSetItem.setText("定额批量设置(&D)");
        quotaBatchSetMenu = new Menu(menu);
        quotaBatchSetItem.setMenu(quotaBatchSetMenu);
        
        // Calc-type submenu for quotas. createCalcMenuItems also appends the material-cost reverse
        // items.
        MenuItem calcMenuitem = new MenuItem(quotaBatchSetMenu, SWT.CASCADE);
        calcMenuitem.setText("计算方式(&J)");
        Menu calcMenu = new Menu(quotaBatchSetMenu);
        calcMenuitem.setMenu(calcMenu);

        // The calc submenu offers total-price and consulted-price modes only; there is no quota
        // unit-price item.
        createCalcMenuItems(calcMenu);
        
        // The quotaBatchSetMenu listener enables this cascade item from the INSERT_BGJ project
        // parameter.
        bgjMenuitem = new MenuItem(quotaBatchSetMenu,SWT.CASCADE);
        bgjMenuitem.setText("包干类别(&B)");
        Menu bgjMenu =new Menu(quotaBatchSetMenu);
        bgjMenuitem.setMenu(bgjMenu);
        createBgjMenuItems(bgjMenu);
        
        // Fee-class and rate items. Two of them are gated on the cost quota edition.
        MenuItem feeMenuitem = new MenuItem(quotaBatchSetMenu, SWT.CASCADE);
        feeMenuitem.setText("取费费率(&F)");
        Menu feeMenu = new Menu(quotaBatchSetMenu);
        feeMenuitem.setMenu(feeMenu);
        createFeeMenuItems(feeMenu);
        
        // Fall-effect items for auto or manual summing and for restoring the link.
        MenuItem fallEffectMenuitem = new MenuItem(quotaBatchSetMenu, SWT.CASCADE);
        fallEffectMenuitem.setText("降效(&X)");
        Menu fallEffectMenu = new Menu(quotaBatchSetMenu);
        fallEffectMenuitem.setMenu(fallEffectMenu);
        createBatchSetFallEffect(fallEffectMenu);
        
        // Main-material and equipment items that name contents after their quota.
        MenuItem zcsbMenuitem = new MenuItem(quotaBatchSetMenu, SWT.CASCADE);
        zcsbMenuitem.setText("主材设备(&Z)");
        Menu zcsbMenu = new Menu(quotaBatchSetMenu);
        zcsbMenuitem.setMenu(zcsbMenu);
        createZcsbMenuItems(zcsbMenu);
        
        // Quota reorder items by code and by input order.
        MenuItem oderbyMenuitem = new MenuItem(quotaBatchSetMenu, SWT.CASCADE);
        oderbyMenuitem.setText("定额排序(&P)");
        Menu oderbyMenu = new Menu(quotaBatchSetMenu);
        oderbyMenuitem.setMenu(oderbyMenu);
        createOderbyMenuItems(oderbyMenu);

        // Applies the consulted prices of the selected quotas to identical quotas under the
        // current cost item.
        MenuItem applyPriceSameItem = new MenuItem(quotaBatchSetMenu, SWT.NONE);
        applyPriceSameItem.setText("批量应用议价到相同定额");
        applyPriceSameItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<Quota> items = getSelectQuotas();
                // When applyPrice returns false, the handler skips every refresh.
                boolean apply = new ApplyPriceoSameQuotaAction().applyPrice(items,
                        listingGridComposite.getCostItem());
                if (!apply) {return;}
                updateObservers();
                refreshData();
                ProjectViewUtils.refreshFocusTabItem();
            }
        });

        // Recomputes three items on each open of the quota batch submenu.
        quotaBatchSetMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuShown(MenuEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                // The 16/17 cost quota editions disable both fee-class items.
                boolean is16CostQuota =
                        CostQuotaUtil.is16Or17CostQuota(costItem);
                setMenuItemEnable(adjustQFLBItem, !is16CostQuota);
                setMenuItemEnable(resumeQFLBItem, !is16CostQuota);
                // isInsertBGJ returns false for a null cost item or a non-Project root, which
                // disables the lump-sum cascade.
                setMenuItemEnable(bgjMenuitem, isInsertBGJ(costItem));
            }

            @Override
            public void menuHidden(MenuEvent e) {

            }
        });
        
        // 定额批量换算菜单
        MenuItem batchAdjustItem = new MenuItem(menu, SWT.CASCADE);
        // Batch adjustment cascade covering undo, standard, labour and material, concrete, compact
        // and apply-to-same.
        batchAdjustItem.setText("批量换算(&H)");
        batchAdjustMenu = new Menu(menu);
        batchAdjustItem.setMenu(batchAdjustMenu);

        // 批量撤销换算
        MenuItem undoAdjustItem = new MenuItem(batchAdjustMenu, SWT.NONE);
        // Only quotas with adjustments are passed on. The action receives an empty list when none
        // of the selected quotas has any.
        undoAdjustItem.setText("批量撤销换算(&Z)");
        undoAdjustItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<Quota> adjustQuotas = new ArrayList<>();
                List<Quota> items = getSelectQuotas();
                for (Quota quota : items) {
                    if (quota.hasAdjusts()) {
                        adjustQuotas.add(quota);
                    }
                }
                new BatchUndoAdjustAction().undoAdjust(getShell(), adjustQuotas);
                updateObservers();
                refreshData();
            }
        });

        // 批量肯定型换算
        MenuItem stdAdjustItem = new MenuItem(batchAdjustMenu, SWT.NONE);
        // Standard adjustment on the selection. openBatchStdAdjustDialog handles the empty case
        // and the refresh.
        stdAdjustItem.setText("批量肯定型换算(&K)");
        stdAdjustItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openBatchStdAdjustDialog(getSelectQuotas());
            }
        });

        // Labour and material adjustment. The dialog takes the quotas as an array, and observers
        // and data refresh only on OK.
        MenuItem rcjAdjustItem = new MenuItem(batchAdjustMenu, SWT.NONE);
        rcjAdjustItem.setText("批量调整人材机(&R)");
        rcjAdjustItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<Quota> quotas = getSelectQuotas();
                if (CollectionUtil.isEmpty(quotas)) {
                    DialogAssistant.openInfomation("请选择要执行调整人材机的定额。");
                    return;
                }
                AdjustRCJDialog dialog = new AdjustRCJDialog(listingGridComposite.getShell(),
                        quotas.toArray(new Quota[]{}));
                if (dialog.open() == Window.OK) {
                    updateObservers();
                    refreshData();
                }
            }
        });

        // Concrete adjustment. buildBatchConcreateAdjust drops quotas that cannot take a concrete
        // change.
        MenuItem concreteAdjustItem = new MenuItem(batchAdjustMenu, SWT.NONE);
        concreteAdjustItem.setText("批量砼换算(&T)");
        concreteAdjustItem.addSelectionListener(buildBatchConcreateAdjust());

        // Merges the adjustment steps of the selected quotas through BatchCompactAdjustAction.
        MenuItem compactAdjustItem = new MenuItem(batchAdjustMenu, SWT.NONE);
        compactAdjustItem.setText("批量合并换算步骤(&H)");
        compactAdjustItem.addSelectionListener(buildBatchCompactAdjust());

        // Copies the selected quotas' adjustments to identical quotas under the current cost item.
        MenuItem applyAdjSameItem = new MenuItem(batchAdjustMenu, SWT.NONE);
        applyAdjSameItem.setText("应用换算到相同定额(&D)");
        applyAdjSameItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // info stays null unless the selection is empty. A non-null value shows a message
                // and aborts.
                String info = null;
                List<Quota> items = getSelectQuotas();
                if (CollectionUtil.isEmpty(items)) {
                    info = "请选择一条定额";
                }
                if (info != null) {
                    DialogAssistant.openInfomation(info);
                    return;
                }
                new ApplyAdjToSameQuotaAction().applyAdj(getShell(), items,
                        listingGridComposite.getCostItem());
                updateObservers();
                refreshData();
                ProjectViewUtils.refreshFocusTabItem();
            }
        });

        // 控制价操作
        ctrlPriceOperation = new Menu(menu);
        // WidgetFactory builds the cascade item. The main listener finds it by label and enables
        // it only when the project isInModel.
        WidgetFactory.createMenuItem(menu, "控制价操作(&K)", SWT.CASCADE)
                .setMenu(ctrlPriceOperation);

        // 清空选中清单的控制价
        MenuItem clearListingCtrlPrice = WidgetFactory.createMenuItem(ctrlPriceOperation,
                "清空控制价(&Q)",
                SWT.NONE);
        // Clears control prices for selected listings and for the listings under selected
        // chapters.
        clearListingCtrlPrice.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<BaseItem> list = getSelectedBaseItems();
                if (CollectionUtil.isEmpty(list)) {
                    DialogAssistant.openInfomation("请选择需要清空控制价的项目！");
                    return;
                }
                boolean ok = DialogAssistant.openConfirm("确定清空控制价？");
                if (!ok) {return;}
                // Selected quotas and other row types are dropped. Only listings, or the related
                // listings of chapters, reach the action.
                List<BaseItem> processItems = new ArrayList<>();
                for (BaseItem baseItem : list) {
                    if (baseItem instanceof Listing) {
                        processItems.add(baseItem);
                        continue;
                    }
                    if (baseItem instanceof Caption) {
                        List<Listing> relatedListing = ((Caption) baseItem).getRelatedListing();
                        if (!CollectionUtil.isEmpty(relatedListing)) {
                            processItems.addAll(relatedListing);
                        }
                        continue;
                    }
                }
                new BatchClearCtrlPriceAction().clearCtrlPrice(getShell(), processItems);
                gridTreeViewer.refresh();
                // Marks the active project dirty so the change counts as unsaved.
                ProjectViewUtils.getActiveProject().setDirty(true);
                updateObservers();
            }
        });
        // Both calls add items to ctrlPriceOperation, so they must stay after that menu is
        // created.
        createBatchSetMainItemMenuItem();
        createSetCtrlRatioMenuItem();

        // Audit cascade. The main listener enables it only while the current project isInAuditing.
        MenuItem auditItem = new MenuItem(menu, SWT.CASCADE);
        auditItem.setText("审核操作(&S)");
        auditMenu = new Menu(menu);
        auditItem.setMenu(auditMenu);

        // 剪贴板
        MenuItem copyAuditItem = new MenuItem(auditMenu, SWT.NONE);
        // Copies audit analysis text for the selected listings and quotas to the system clipboard,
        // one line per item.
        copyAuditItem.setText("复制审核分析数据到系统剪贴板(&C)");
        copyAuditItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<BaseItem> selectedBaseItems = getSelectedBaseItems();
                if (CollectionUtil.isEmpty(selectedBaseItems)) {
                    DialogAssistant.openInfomation("请选择需要复制审核分析数据的项目！");
                    return;
                }
                // Only non-empty texts are collected. Example: two listings with analysis text,
                // one quota without it, and a chapter give two lines.
                List<String> result = new ArrayList<String>();
                for (BaseItem baseItem : selectedBaseItems) {
                    if (baseItem instanceof Listing) {
                        String info = AuditAnalizer.getListingAuditAnaInfo((Listing) baseItem);
                        if (!StringUtil.isStringEmptyOrNull(info)) {
                            result.add(info);
                        }
                    } else if (baseItem instanceof Quota) {
                        String info = AuditAnalizer.getQuotaAuditAnaInfo((Quota) baseItem);
                        if (!StringUtil.isStringEmptyOrNull(info)) {
                            result.add(info);
                        }
                    }
                }
                if (CollectionUtil.isEmpty(result)) {
                    return;
                }
                // Lines are joined with CRLF. AWT's system clipboard is used here, not the grid's
                // own copy mechanism.
                String join = StringUtil.join(result, "\r\n");
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(new StringSelection(join), null);
                DialogAssistant.openInfomation("审核分析数据已经复制到剪切板。");
            }
        });

        new MenuItem(auditMenu, SWT.SEPARATOR);

        // Copies budget quantities and prices into the pre-audit fields of the selection through
        // ConvertBudget2AuditCommand.
        MenuItem convertBudgetItem = new MenuItem(auditMenu, SWT.NONE);
        convertBudgetItem.setText("预转审(审后转为审前)(&Y)");
        convertBudgetItem.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                List<BaseItem> lstBaseItems = getSelectedBaseItems();
                if (CollectionUtil.isEmpty(lstBaseItems)) {
                    openInformation("请选择需要执行预转审的项目！");
                    return;
                }
                // openInformation and openConfirm are this class's wrappers around the composite.
                if (!openConfirm("确定将所选项目的预算量价转为审前量价？")) {return;}
                // After the command the grid deselects all and refreshes, and the active project
                // is marked dirty.
                execute(new ConvertBudget2AuditCommand(lstBaseItems));
                updateObservers();
                grid.deselectAll();
                gridTreeViewer.refresh();
                ProjectViewUtils.getActiveProject().setDirty(true);
            }
        });

        // The reverse conversion, which copies pre-audit values into budget values through
        // ConvertAudit2BudgetCommand.
        MenuItem convertAuditItem = new MenuItem(auditMenu, SWT.NONE);
        convertAuditItem.setText("审转预(审前转为审后)(&H)");
        convertAuditItem.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                List<BaseItem> lstBaseItems = getSelectedBaseItems();
                if (CollectionUtil.isEmpty(lstBaseItems)) {
                    DialogAssistant.openInfomation("请选择需要执行审转预的项目！");
                    return;
                }
                // This type guard applies only to a single-item selection. A multi-selection goes
                // to the command whatever row types it holds.
                if (lstBaseItems.size() == 1 && !(lstBaseItems.get(0) instanceof Listing)
                        && !(lstBaseItems.get(0) instanceof Quota)) {
                    DialogAssistant.openInfomation("请选择需要执行审转预的清单/定额！");
                    return;
                }
                if (!DialogAssistant.openConfirm("确定将所选项目的审前量转为预算量？")) {return;}
                execute(new ConvertAudit2BudgetCommand(lstBaseItems));
                updateObservers();
                grid.deselectAll();
                gridTreeViewer.refresh();
            }
        });

        // Clears the pre-audit quantities and prices of the selection, with a progress dialog.
        MenuItem clearAuditItem = new MenuItem(auditMenu, SWT.NONE);
        clearAuditItem.setText("清空审前量价(&Q)");
        clearAuditItem.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                List<BaseItem> lstBaseItems = getSelectedBaseItems();
                if (CollectionUtil.isEmpty(lstBaseItems)) {
                    DialogAssistant.openInfomation("请选择需要清空审前量价的项目！");
                    return;
                }
                if (!DialogAssistant.openConfirm("确定清空所选项目的审前量价？")) {return;}
                // clearAudits runs the command inside a progress dialog and swallows exceptions,
                // so the refresh below runs either way.
                clearAudits(getShell(), lstBaseItems);
                grid.deselectAll();
                gridTreeViewer.refresh();
                ProjectViewUtils.getActiveProject().setDirty(true);
            }
        });

        // Sets audit flags in bulk through BatchSetAuditTagAction, built with a null argument and
        // run on the current project.
        MenuItem setAuditTagItem = new MenuItem(auditMenu, SWT.NONE);
        setAuditTagItem.setText("批量设置审核标志(&T)");
        setAuditTagItem.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                List<BaseItem> lstBaseItems = getSelectedBaseItems();
                if (CollectionUtil.isEmpty(lstBaseItems)) {
                    DialogAssistant.openInfomation("请选择需要设置审核标志的项目！");
                    return;
                }
                new BatchSetAuditTagAction(null).run(listingGridComposite.getCurProject(),
                        lstBaseItems);
                grid.deselectAll();
                gridTreeViewer.refresh();
                ProjectViewUtils.getActiveProject().setDirty(true);
            }
        });

        // Remark submenu with add or edit, delete, and search.
        MenuItem remarkItem = new MenuItem(menu, SWT.CASCADE);
        remarkItem.setText("批注(&P)");
        remarkSetMenu = new Menu(menu);
        remarkItem.setMenu(remarkSetMenu);

        MenuItem addRemarkItem = new MenuItem(remarkSetMenu, SWT.NONE);
        addRemarkItem.setText("添加/修改批注(&A)");
        addRemarkItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doAddRemark();
            }
        });

        MenuItem delRemarkItem = new MenuItem(remarkSetMenu, SWT.NONE);
        delRemarkItem.setText("删除选中批注(&D)");
        delRemarkItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doDelRemark();
            }
        });

        MenuItem searchRemarkItem = new MenuItem(remarkSetMenu, SWT.NONE);
        searchRemarkItem.setText("搜索批注(&S)");
        searchRemarkItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doSearchRemark();
            }
        });

        new MenuItem(menu, SWT.SEPARATOR);
        // Its label is toggled on each open by iniListingLockMenuItem. The click calls
        // lockListing.
        listingLockMenuItem = new MenuItem(menu, SWT.NONE);
        listingLockMenuItem.setText("锁定清单");
        listingLockMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                lockListing();
            }
        });

        // Expand submenu. Both entries go through expand2Level, which rebuilds the grid input.
        MenuItem miExpand = new MenuItem(menu, SWT.CASCADE);
        miExpand.setText("展开(&E)");
        miExpand.setImage(ShareIcons.getIcons("expandall.png"));
        Menu mnExpand = new Menu(menu);
        miExpand.setMenu(mnExpand);
        // switchMenuStatus disables this entry in quota-pricing projects.
        miExpandListing = new MenuItem(mnExpand, SWT.NONE);
        miExpandListing.setText("展开到清单(&Q)");
        miExpandListing.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                expand2Level(Listing.class);

            }
        });

        MenuItem miExpandQuota = new MenuItem(mnExpand, SWT.NONE);
        miExpandQuota.setText("展开到定额(&D)");
        miExpandQuota.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                expand2Level(Quota.class);

            }
        });
        miExpand.setMenu(mnExpand);

        // Collapse submenu. Both entries collapse the first-level children and then call
        // expand2Level.
        MenuItem miCollapse = new MenuItem(menu, SWT.CASCADE);
        miCollapse.setText("折叠(&R)");
        miCollapse.setImage(ShareIcons.getIcons("collapseall.png"));
        Menu mnCollapse = new Menu(menu);
        miCollapse.setMenu(mnCollapse);
        // Passing the cost item's own class means expand2Level matches neither the Listing nor the
        // Quota branch, so no descendant is expanded again after the collapse.
        miCollpaseCaption = new MenuItem(mnCollapse, SWT.NONE);
        miCollpaseCaption.setText("折叠所有节点(&A)");
        miCollpaseCaption.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                collapseI2Level(costItem, costItem.getClass());
            }
        });

        // Collapses the first level and then expands back down to listing level.
        miCollpaseListing = new MenuItem(mnCollapse, SWT.NONE);
        miCollpaseListing.setText("折叠到清单(&Q)");
        miCollpaseListing.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                collapseI2Level(costItem, Listing.class);
            }
        });

        new MenuItem(menu, SWT.SEPARATOR);
        // Saves the focused item as a supplementary quota through the CRUD helper. The main
        // listener gates it with judgeFocusElement.
        MenuItem saveCustQuotaItem = new MenuItem(menu, SWT.NONE);
        saveCustQuotaItem.setText("保存为补充定额(&P)\tCtrl+P");
        saveCustQuotaItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CRUDUtil.doSaveAsCustQuota(listingGridComposite);
            }
        });

        // Unit-price analysis of the focused element. Its enablement also comes from
        // judgeFocusElement.
        MenuItem costAnalysisItem = new MenuItem(menu, SWT.NONE);
        costAnalysisItem.setText("综合单价分析(&B)\tCtrl+B");
        costAnalysisItem.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.doCostAnalysis();
            }
        });

        // Fee summary view for the current data.
        MenuItem feeTotalItem = new MenuItem(menu, SWT.NONE);
        feeTotalItem.setText("费用汇总(&T)\tCtrl+T");
        feeTotalItem.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                listingGridComposite.doFeeTotalDisplay();
            }
        });

        // Excel import into the current cost item. switchMenuStatus finds it by label and enables
        // it only for GrpListing, StepCost or Caption cost items.
        MenuItem excelImportItem = new MenuItem(menu, SWT.NONE);
        excelImportItem.setText("导入Excel");
        excelImportItem.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                new ExcelImportAction().run(listingGridComposite, costItem);
            }
        });
        // Image from ResourceManager, unlike the ShareIcons used elsewhere.
        excelImportItem.setImage(ResourceManager.getImage("icons/r_excel.png"));

        // Rebar and formwork estimate. Quota-pricing projects estimate from the selected quotas,
        // others from the selected listings.
        MenuItem steelEstimateItem = new MenuItem(menu, SWT.NONE);
        steelEstimateItem.setText("钢筋模板估算");
        steelEstimateItem.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                Project curProject = listingGridComposite.getCurProject();
                if (curProject == null) {
                    return;
                }
                // inputData comes from GJMBAssistantUtil, and the flag tells the dialog which of
                // the two sources built it.
                List<GJMBTreeNode> inputData;
                boolean isQuotaPricingType = false;
                if (curProject.isQuotaPricingType()) {
                    inputData = GJMBAssistantUtil.initQuotaData(getSelectQuotas());
                    isQuotaPricingType = true;
                } else {
                    inputData = GJMBAssistantUtil.initLisingData(getSelectedListings());
                }
                if (CollectionUtil.isEmpty(inputData)) {
                    DialogAssistant.openInfomation("没有可估算的定额，请重新选择");
                    return;
                }
                CostItem costItem = listingGridComposite.getCostItem();
                GJMBEstimateDialog dialog = new GJMBEstimateDialog(getShell(), inputData,
                        isQuotaPricingType, costItem);
                // After OK the data is refreshed. The project tree is also refreshed when the cost
                // item is a unit cost.
                if (dialog.open() == Dialog.OK) {
                    refreshData();
                    // 单位工程下同步刷新项目树
                    if (CostItemUtil.isUnitCost(costItem)) {
                        ProjectViewUtils.refreshProjectTreeView();
                    }
                }
            }
        });
        // Opens the grid column settings through ListingGridSettingAction.
        MenuItem gridSettingItem = new MenuItem(menu, SWT.NONE);
        gridSettingItem.setText("表格设置");
        gridSettingItem.setImage(ShareIcons.getIcons("GridSetting.png"));
        gridSettingItem.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                new ListingGridSettingAction(listingGridComposite).run();
            }
        });

        // Runs on every open of the main menu. It relabels the lock item and re-enables
        // label-matched items from clipboard, focus and project state. Example: focus on a Listing
        // disables both chapter level items.
        menu.addMenuListener(new MenuListener() {

            @Override
            public void menuShown(MenuEvent e) {
                // The lock label follows the active project from ProjectHelperManager, not the
                // grid's root.
                Project project = ProjectHelperManager.getInstance().getActiveProjectHelper()
                        .getProject();
                iniListingLockMenuItem(project.isListingLock());
                // Only items whose label or identity matches a branch are touched, so the rest
                // keep their state.
                MenuItem[] mitems = menu.getItems();
                for (MenuItem menuItem : mitems) {
                    // These literals must match the setText strings above exactly, tab and
                    // accelerator hint included.
                    if ("粘贴(&V)\tCtrl+V".equals(menuItem.getText())) {
                        boolean isPasteCanUse = CopyNPasteHandler
                                .canPaste(getGridFocusData());
                        setMenuItemEnable(menuItem, isPasteCanUse);
                    } else if ("插入复制/剪切".equals(menuItem.getText())) {
                        boolean isPasteCanUse = CopyNPasteHandler
                                .canInsert(getGridFocusData());
                        setMenuItemEnable(menuItem, isPasteCanUse);
                    } else if ("清空剪贴板(&Q)".equals(menuItem.getText())) {
                        setMenuItemEnable(menuItem, ClipBoardManager.getInstance().hasContent());
                    } else if ("综合单价分析(&B)\tCtrl+B".equals(menuItem.getText())) {
                        setMenuItemEnable(menuItem, judgeFocusElement());
                    } else if ("保存为补充定额(&P)\tCtrl+P".equals(menuItem.getText())) {
                        setMenuItemEnable(menuItem, judgeFocusElement());
                    } else if ("审核操作(&S)".equals(menuItem.getText())) {
                        Project curProject = listingGridComposite.getCurProject();
                        setMenuItemEnable(menuItem, curProject.isInAuditing());
                    } else if ("控制价操作(&K)".equals(menuItem.getText())) {
                        Project curProject = listingGridComposite.getCurProject();
                        setMenuItemEnable(menuItem, curProject.isInModel());
                    } else if (upPriCaption == menuItem) {
                        setMenuItemEnable(upPriCaption,
                                getGridFocusData() instanceof Caption);
                    } else if (downPriCaption == menuItem) {
                        setMenuItemEnable(downPriCaption,
                                getGridFocusData() instanceof Caption);
                    }
                }
            }

            @Override
            public void menuHidden(MenuEvent e) {

            }
        });
        // Attaching the menu last means the constructor's extension step sees the complete menu.
        this.grid.setMenu(menu);
    }

    /**
     * Three lump-sum type items, each bound to one BGJType through a shared listener factory.
     */
    private void createBgjMenuItems(Menu bgjMenu) {
        MenuItem noneItem =new MenuItem(bgjMenu,SWT.NONE);
        noneItem.setText("无(&C)");
        noneItem.addSelectionListener(buildBGJypeListener(BGJType.BGJ_NONE));
        
        MenuItem bjfItem = new MenuItem(bgjMenu,SWT.NONE);
        bjfItem.setText("不计费计税(&F)");
        bjfItem.addSelectionListener(buildBGJypeListener(BGJType.BGJ_BJFJS));
        
        // The only lump-sum item kept in a field, so code in this class can reach it by name
        // later.
        bjfbjsMenuitem =new MenuItem(bgjMenu,SWT.NONE);
        bjfbjsMenuitem.setText("不计费不计税(&S)");
        bjfbjsMenuitem.addSelectionListener(buildBGJypeListener(BGJType.BGF_BJFBJS));
    }

    /**
     * The boolean project parameter INSERT_BGJ, default false. A null cost item or a non-Project
     * root gives false.
     */
    private boolean isInsertBGJ(CostItem costItem) {
        if (costItem == null) {
            return false;
        }
        IBaseItem root = costItem.getRoot();
        if (root instanceof Project) {
            Project activeProject = (Project) root;
            IProjectParam projectParam = activeProject.getProjectParam();
            // A missing key falls back to false through the default argument.
            return projectParam.getBoolParam("INSERT_BGJ", false);
        }
        return false;
    }

    /**
     * Applies one lump-sum type to the selected quotas with an undoable command. An empty
     * selection shows a message.
     */
    private SelectionListener buildBGJypeListener(BGJType type) {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<Quota> qList = getSelectQuotas();
                if (CollectionUtil.isEmpty(qList)) {
                    DialogAssistant.openInfomation("请选择要调整的定额！");
                    return;
                }
                // The command runs through the composite. The grid and observers are refreshed
                // afterwards.
                listingGridComposite.execute(new BatchSetBGJTypeCommand(qList,type));
                GridUtil.refreshGrid(listingGridComposite.getGridTreeViewer());
                updateObservers();
            }
        };
    }

    /**
     * Main-material and equipment entries. The first two copy the quota name into contents.
     */
    private void createZcsbMenuItems(Menu zcsbMenu) {
        MenuItem usedMainItem = new MenuItem(zcsbMenu, SWT.NONE);
        usedMainItem.setText("主材使用定额名称(&Z)");
        usedMainItem.addSelectionListener(buildZCUsedQuotaName());
        
        MenuItem usedDeviceItem = new MenuItem(zcsbMenu, SWT.NONE);
        usedDeviceItem.setText("设备使用定额名称(&S)");
        usedDeviceItem.addSelectionListener(buildSBUsedQuotaName());
        
        // Excludes main materials from the base of other material fees on the selected quotas.
        MenuItem disregardItem = new MenuItem(zcsbMenu,SWT.NONE);
        disregardItem.setText("主材不计入其他材料费基数(&B)");
        disregardItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The label text is passed again as the operation description for
                // ListingGridCommonUtil.
                ListingGridCommonUtil.doBatchDisregardZC(listingGridComposite, getSelectQuotas(),"批量设置主材不计入其他材料费基数");
                updateObservers();
                refreshData();
            }
        });
    }

    /**
     * Both reorder entries use buildReorderQuota. The sort types are display code and input order.
     */
    private void createOderbyMenuItems(Menu oderbyMenu) {
        reoderQuotaByCodeItem =new MenuItem(oderbyMenu,SWT.NONE);
        reoderQuotaByCodeItem.setText("按编码重新排序(&B)");
        reoderQuotaByCodeItem.addSelectionListener(buildReorderQuota(QuotaReSortAction.QUOTA_SORT_TYPE.QUOTA_DISP_CODE));
        
        reoderQuotaByIDItem =new MenuItem(oderbyMenu,SWT.NONE);
        reoderQuotaByIDItem.setText("按输入顺序排序(&S)");
        reoderQuotaByIDItem.addSelectionListener(buildReorderQuota(QuotaReSortAction.QUOTA_SORT_TYPE.QUOTA_ID));
    }

    /**
     * Fee submenu. The two fee-class items are kept so the quota batch listener can gate them.
     */
    private void createFeeMenuItems(Menu feeMenu) {
        // Change the fee class of the selected quotas through the composite's batchSetQFLB.
        adjustQFLBItem = new MenuItem(feeMenu, SWT.NONE);
        adjustQFLBItem.setText("调整定额取费类别(&T)");
        adjustQFLBItem.addSelectionListener(buildBatchSetQFLB());

        resumeQFLBItem = new MenuItem(feeMenu, SWT.NONE);
        resumeQFLBItem.setText("恢复默认取费类别(&H)");
        resumeQFLBItem.addSelectionListener(buildBatchRetoreQFLB());

        // Restores default rates for quotas with independent fees, through
        // RestoreQuotaDefRateUtil.
        MenuItem restoreRateItem = new MenuItem(feeMenu, SWT.NONE);
        restoreRateItem.setText("恢复独立取费默认费率(&D)");
        restoreRateItem.addSelectionListener(buildBatchRetoreQuotaDefRate());

        // Sets sub-item rates through a dialog, see doBatchSetRateAction.
        MenuItem subRateItem = new MenuItem(feeMenu, SWT.NONE);
        subRateItem.setText("设置子目费率(&F)");
        subRateItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doBatchSetRateAction();
            }
        });
        
    }

    /**
     * Quota calc modes. There is no unit-price entry here, unlike the listing submenu.
     */
    private void createCalcMenuItems(Menu calcMenu) {
        MenuItem totalPriceItem = new MenuItem(calcMenu, SWT.NONE);
        totalPriceItem.setText("定额->合价模式(&H)");
        totalPriceItem.addSelectionListener(
                buildBatchSetCalcTypeListener("定额", CalcType.TOTAL_PRICE));
        
        MenuItem consultedPriceItem = new MenuItem(calcMenu, SWT.NONE);
        consultedPriceItem.setText("定额->议价模式(&Y)");
        consultedPriceItem.addSelectionListener(
                buildBatchSetCalcTypeListener("定额", CalcType.CONSULTED_PRICE));

        // Adds the consulted-to-reverse and cancel-reverse items to the same calc submenu.
        createReverseMenuItems(calcMenu);
    }

    /**
     * Restores default fee classes. Empty selection and non-Project roots stop early.
     */
    private SelectionAdapter buildBatchRetoreQFLB() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                List<Quota> qList = getSelectQuotas();
                if (CollectionUtil.isEmpty(qList)) {
                    DialogAssistant.openInfomation("请选择要恢复取费类别的定额！");
                    return;
                }

                // The util needs the Project, so a root of any other type ends the handler
                // silently.
                IBaseItem root = listingGridComposite.getCostItem().getRoot();
                if (!(root instanceof Project)) {
                    return;
                }
                // checkQuotas prepares the util from the selection. A false result shows a message
                // that nothing needs restoring.
                BatchRestoreQFLBUtil util = new BatchRestoreQFLBUtil((Project) root);
                if (util.checkQuotas(qList, ShellUtils.getActiveShell())) {
                    BatchRestoreQFLBDialog dialog = new BatchRestoreQFLBDialog(
                            ShellUtils.getActiveShell(), util);
                    dialog.open();
                    // The refresh runs after the dialog closes, whichever button was pressed.
                    GridUtil.refreshGrid(listingGridComposite.getGridTreeViewer());
                    updateObservers();
                } else {
                    DialogAssistant.openInfomation("没有定额需要恢复取费类别");
                }

            }
        };
    }
    /**
     * Delegates the fee class change to the composite. The grid and observers refresh only when
     * batchSetQFLB returns true.
     */
    private SelectionAdapter buildBatchSetQFLB() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (listingGridComposite.batchSetQFLB(getSelectQuotas(), false)) {
                    GridUtil.refreshGrid(listingGridComposite.getGridTreeViewer());
                    updateObservers();
                }
            }
        };
    }

    /**
     * Reorders quotas under the current cost item by the given sort type, then refreshes the undo
     * toolbar and re-sets the grid input.
     */
    private SelectionAdapter buildReorderQuota(QuotaReSortAction.QUOTA_SORT_TYPE orderType) {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                QuotaReSortAction resortAction = new QuotaReSortAction();
                resortAction.setSortCostItem(costItem);
                resortAction.setSortType(orderType);
                resortAction.run();
                refreshUndoActions();
                listingGridComposite.setInput(costItem);
            }
        };
    }
    /**
     * Same flow as buildBatchRetoreQFLB, with RestoreQuotaDefRateUtil and its dialog. The viewer
     * is refreshed through refreshGridTreeViewer.
     */
    private SelectionAdapter buildBatchRetoreQuotaDefRate() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                List<Quota> qList = getSelectQuotas();
                if (CollectionUtil.isEmpty(qList)) {
                    DialogAssistant.openInfomation("请选择要恢复取默认费费率的定额！");
                    return;
                }
                CostItem costItem = listingGridComposite.getCostItem();
                IBaseItem root = costItem.getRoot();
                if (!(root instanceof Project)) {
                    return;
                }
                // checkQuotas decides whether the dialog opens. The refresh follows any close of
                // the dialog.
                RestoreQuotaDefRateUtil util = new RestoreQuotaDefRateUtil((Project) root);
                if (util.checkQuotas(qList, ShellUtils.getActiveShell())) {
                    RestoreQuotaDefRateDialog dialog = new RestoreQuotaDefRateDialog(
                            ShellUtils.getActiveShell(), util);
                    dialog.open();
                    refreshGridTreeViewer();
                    updateObservers();
                } else {
                    DialogAssistant.openInfomation("没有定额需要恢复默认费率");
                }

            }
        };
    }

    /**
     * Opens BatchSetRateOfCostDialog for the selected quotas. The grid and observers are refreshed
     * only on OK.
     */
    private void doBatchSetRateAction() {
        List<Quota> qList = getSelectQuotas();
        if (CollectionUtil.isEmpty(qList)) {
            DialogAssistant.openInfomation("请选择要调整子目费率的定额！");
            return;
        }
        BatchSetRateOfCostDialog dialog = new BatchSetRateOfCostDialog(getShell(), qList);
        int ok = dialog.open();
        if (ok == Dialog.OK) {
            GridUtil.refreshGrid(listingGridComposite.getGridTreeViewer());
            updateObservers();
        }
    }

    /**
     * Thin listener around doZCUsedQuotaName.
     */
    private SelectionListener buildZCUsedQuotaName() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doZCUsedQuotaName();
            }

        };
    }

    /**
     * Main-material naming. The dialog chooses how names are used, then getMultSBOrZCMap resolves
     * quotas that hold several main materials.
     */
    private void doZCUsedQuotaName() {
        // Uses the composite's filtered quota selection, not getSelectQuotas.
        List<Quota> quotas = listingGridComposite.getFilterSelectQuota();

        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        // Counts quotas with no main-material content for the dialog. Example: five quotas, two
        // without main material, gives a count of 2.
        int count = 0;
        for (Quota quota : quotas) {
            List<BaseItem> contentsByRcjType = ModifyZCOrSBUtil.getContentsByRcjType(quota, "Z");
            if (CollectionUtil.isEmpty(contentsByRcjType)) {
                count++;
            }
        }
        // ADD is only a starting value. On OK it is replaced by the dialog's choice, and cancel
        // ends the method.
        ModifyZCOrSBUtil.UseOption option = ModifyZCOrSBUtil.UseOption.ADD;
        UseQuotaNameToContentsDialog dialog = new UseQuotaNameToContentsDialog(getShell(), count,
                "主材");
        if (dialog.open() == Dialog.OK) {
            option = dialog.getOption();
        } else {
            return;
        }
        // The map is built after the option dialog, so its selection prompts appear only when the
        // user confirmed.
        Map<Quota, Content> map = getMultSBOrZCMap(quotas, "Z");
        ModifyContentHandler handler = new ModifyContentHandler();
        // The handler receives the quotas, the option, the type code and the chosen contents.
        handler.useQuotaNameToContent(quotas, option, "Z", map);
        updateObservers();
        refreshData();
        DialogAssistant.openInfomation("设置完成。");
    }

    /**
     * Maps each quota that has more than one child of the given material type to the content the
     * user picks. Quotas with zero or one match, and quotas whose dialog is cancelled, are left
     * out. Example: a quota with three matches where the user selects two stores the first of
     * them.
     */
    private Map<Quota, Content> getMultSBOrZCMap(List<Quota> quotas, String type) {
        // An empty input returns null, not an empty map.
        if (CollectionUtil.isEmpty(quotas)) {
            return null;
        }
        Map<Quota, Content> map = new HashMap<>();
        for (Quota quota : quotas) {
            // Every child is cast to Content to read its material's RCJ type.
            List<BaseItem> contents = quota.getChildren();
            if (contents == null || contents.size() <= 0) {
                continue;
            }
            List<Content> zcLists = new ArrayList<>();
            for (BaseItem content : contents) {
                // The comparison is an exact string match against the type code passed in, such as
                // "Z" or "SB".
                String rcjType = ((Content) content).getMaterial().getRCJType();
                if (type.equals(rcjType)) {
                    zcLists.add((Content) content);
                }
            }
            // A single match needs no choice, so only quotas with more than one match open the
            // picker.
            if (zcLists.size() > 1) {
                List<Content> selects = null;
                SelectZCConcentDialog concentDialog = new SelectZCConcentDialog(
                        ShellUtils.getActiveShell(), quota);
                concentDialog.setQuotaName(quota.getName());
                concentDialog.setZcContent(zcLists);
                // Only the first selected content goes into the map.
                if (concentDialog.open() == Window.OK) {
                    selects = concentDialog.getSelectData();
                    Content content = selects.get(0);
                    map.put(quota, content);
                }
            }
        }
        // May be empty when no quota needed a choice or every picker was cancelled.
        return map;
    }

    private SelectionListener buildSBUsedQuotaName() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doSBUsedQuotaName();
            }

        };
    }

    /**
     * Equipment counterpart of doZCUsedQuotaName. The dialog gets a count of 0, and its chosen
     * option is not read here.
     */
    private void doSBUsedQuotaName() {
        List<Quota> quotas = listingGridComposite.getFilterSelectQuota();
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        // The dialog only confirms or cancels. The handler below always receives UseOption.ADD.
        UseQuotaNameToContentsDialog dialog = new UseQuotaNameToContentsDialog(getShell(), 0,
                "设备");
        if (dialog.open() != Dialog.OK) {
            return;
        }
        // Quotas that hold several equipment contents are resolved through the same picker flow,
        // using the type code "SB".
        Map<Quota, Content> map = getMultSBOrZCMap(quotas, "SB");
        ModifyContentHandler handler = new ModifyContentHandler();
        // Equipment naming with a fixed ADD option and the contents chosen in the picker.
        handler.useQuotaNameToContent(quotas, ModifyZCOrSBUtil.UseOption.ADD, "SB", map);
        updateObservers();
        refreshData();
        DialogAssistant.openInfomation("设置完成。");
    }

    /**
     * Three fall-effect entries: auto summing, manual summing, and restoring the link.
     */
    private void createBatchSetFallEffect(Menu menu) {
        MenuItem miSetAutoSum = new MenuItem(menu, SWT.NONE);
        miSetAutoSum.setText("设置降效定额为自动汇总(&Z)");
        miSetAutoSum.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                batchSetAutoSum(true);
            }
        });

        MenuItem miSetManualSum = new MenuItem(menu, SWT.NONE);
        miSetManualSum.setText("设置降效定额为手动汇总(&S)");
        miSetManualSum.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                batchSetAutoSum(false);
            }
        });

        // Re-links quotas that have fall-effect options but lost their link, through
        // rebindFallEffect.
        MenuItem miRebindFallEffect = new MenuItem(menu, SWT.NONE);
        miRebindFallEffect.setText("恢复降效关联(&H)");
        miRebindFallEffect.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                rebindFallEffect();
            }
        });
    }

    /**
     * Collects quotas that have fall-effect options but no link and runs one
     * RestoreFallEffectLinkCommand for them. The command's result picks the success or info
     * notification.
     */
    @SuppressWarnings("unchecked")
    private void rebindFallEffect() {
        List<Quota> selectQuotas = getSelectQuotas();
        if (CollectionUtil.isEmpty(selectQuotas)) {
            openInformation("请选择降效关联定额！");
            return;
        }
        // A quota is kept only when its options string is non-empty and getFallEffectLink is null.
        List<Quota> quotas = new ArrayList<Quota>();
        for (Quota quota : selectQuotas){
            String options = quota.getFallEffectOptions();
            if (StringUtil.isStringEmptyOrNull(options) || quota.getFallEffectLink() != null) {
                continue;
            }
            quotas.add(quota);
        }
        if (quotas.isEmpty()) {
            openInformation("无需要恢复降效关联的定额！");
            return;
        }
        // The result decides the outcome. On failure nothing is refreshed and only an info
        // notification appears.
        Result result = null;
        result = listingGridComposite
                .execute(new RestoreFallEffectLinkCommand(quotas));

        // On success the viewer and observers are refreshed before the notification.
        if (result.success()) {
            listingGridComposite.getGridTreeViewer().refresh();
            updateObservers();
            Notifier.notifySuccess(ShellUtils.getActiveShell(), "恢复降效关联成功！");
        } else {
            Notifier.notifyInfo(ShellUtils.getActiveShell(), "没有可恢复的降效关联定额！");
        }
    }

    /**
     * Switches the fall-effect quotas in the selection to auto or manual summing. One command per
     * quota whose state differs is run as a single macro.
     */
    @SuppressWarnings("unchecked")
    private void batchSetAutoSum(boolean autoSum) {
        List<Quota> selectQuotas = getSelectQuotas();
        if (CollectionUtil.isEmpty(selectQuotas)){
            openInformation("请选择降效关联定额！");
            return;
        }
        // Quotas already in the requested mode are skipped.
        List<Quota> quotas = new ArrayList<Quota>();
        // flag records whether any selected quota is a fall-effect reference, so the empty case
        // can show the matching message.
        boolean flag=false;
        for (Quota quota : selectQuotas) {
            // Non-reference quotas are ignored. They do not count towards flag.
            if(!quota.isFallEffectRefQuota()){
                continue;
            }
            flag=true;
            if (quota.isAutoSum() != autoSum) {
                quotas.add(quota);
            }
        }
        if (quotas.isEmpty()) {
            // Example: three selected quotas, two references already auto-summed, a request for
            // auto. The list is empty and flag is true, so the "nothing to set" message appears.
            openInformation(flag ? "没有可设置的降效定额！": "请选择降效关联定额！");
            return;
        }
        // Each command changes one quota. Running them as a macro groups them under one
        // description.
        List<UndoableCommand> commands = new ArrayList<UndoableCommand>();
        for (Quota quota : quotas) {
            commands.add(new QuotaSetAutoSumCommand(quota, autoSum));
        }
        // The description names the mode. It labels the macro and is reused in the success
        // notification.
        String description = new StringBuilder("批量设置降效定额为")
                .append(autoSum ? "自动" : "手动").append("汇总").toString();
        
        // Only the viewer is refreshed on success. Observers are not updated here.
        if (listingGridComposite.executeAsMacro(description, commands).success()) {
            listingGridComposite.getGridTreeViewer().refresh();
            Notifier.notifySuccess(ShellUtils.getActiveShell(), description + "成功！");
        } else {
            Notifier.notifyInfo(ShellUtils.getActiveShell(), "没有可设置的降效定额！");
        }
    }

    /**
     * Public entry for standard adjustment on the given quotas. It groups them with
     * QuotaAssistantUtil, builds the adjustment models, and opens either a single-quota or a batch
     * dialog.
     */
    public void openBatchStdAdjustDialog(List<Quota> selectQuotas) {
        if (CollectionUtil.isEmpty(selectQuotas)) {
            DialogAssistant.openInfomation("请选择要执行肯换的定额。");
            return;
        }
        // 获取可换算定额
        List<Quota> adjustQuotas = new ArrayList<Quota>();
        // adjustQuotas starts empty and is passed to getQuotaMap together with the selection,
        // before its size is read below.
        Map<String, List<Quota>> quotaMap = QuotaAssistantUtil.getQuotaMap(adjustQuotas,
                selectQuotas);
        Map<String, List<StdAdjustDataModel>> initStdAdjustMap = QuotaAssistantUtil
                .initStdAdjustMap(quotaMap);
        // With no standard adjustment models the handler stops with a message and no dialog opens.
        if (initStdAdjustMap.isEmpty()) {
            DialogAssistant.openInfomation("选中定额无肯定型换算！");
            return;
        }

        // Exactly one entry in adjustQuotas opens StandardAdjustDialog for that quota. Any other
        // count opens the batch dialog with the grouped maps.
        if (adjustQuotas.size() == 1) {
            new StandardAdjustDialog(getShell(), adjustQuotas.get(0)).open();
        } else {
            new BatchStdAdjustDialog(listingGridComposite.getShell(), quotaMap, initStdAdjustMap,
                    listingGridComposite).open();
        }
        // The refresh runs after either dialog, whatever the user chose.
        updateObservers();
        refreshData();
    }

    /**
     * Keeps only quotas that accept a concrete change, then opens the batch concrete dialog. The
     * grid and observers refresh only on OK.
     */
    private SelectionAdapter buildBatchConcreateAdjust() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                List<Quota> selectQuotas = getSelectQuotas();
                if (CollectionUtil.isEmpty(selectQuotas)) {
                    DialogAssistant.openInfomation("请选择需要批量砼换算的定额！");
                    return;
                }

                // Removes entries in place from the list returned by getSelectQuotas, using the
                // iterator so the loop stays valid.
                Iterator<Quota> iterator = selectQuotas.iterator();
                while (iterator.hasNext()) {
                    Quota quota = iterator.next();
                    if (!ConcreteAdjustUtil.canConcreteAdj(quota)) {
                        iterator.remove();
                    }
                }
                // If nothing can take a concrete change the user is told and no dialog opens.
                if (CollectionUtil.isEmpty(selectQuotas)) {
                    DialogAssistant.openInfomation("选择的定额不包含砼材料，无法进行砼换算！");
                    return;
                }
                BatchConcreteAdjustDialog dialog = new BatchConcreteAdjustDialog(getShell(),
                        selectQuotas);
                if (dialog.open() == Dialog.OK) {
                    GridUtil.refreshGrid(listingGridComposite.getGridTreeViewer());
                    updateObservers();
                }
            }
        };
    }

    /**
     * Item that opens the control ratio dialog. It returns silently unless the current project
     * isInModel, and the data is refreshed only on OK.
     */
    private void createSetCtrlRatioMenuItem() {
        MenuItem setRatioItem = WidgetFactory.createMenuItem(ctrlPriceOperation, "设置清单项目控制比",
                SWT.NONE);
        setRatioItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Project curProject = listingGridComposite.getCurProject();
                // Repeats the model-mode check that already gates the parent cascade, so the
                // action also holds when reached by other means.
                if (!curProject.isInModel()) {return;}

                SetListingCtrlRatioDialog dialog = new SetListingCtrlRatioDialog(getShell(),
                        curProject);
                if (dialog.open() == Dialog.OK) {
                    refreshData();
                }
            }
        });
    }

    /**
     * 创建“批量设置为主要项目”和“批量取消主要项目”
     */
    private void createBatchSetMainItemMenuItem() {
        // Both items reuse doBatchSetMainItem, and the boolean chooses between setting and
        // clearing.
        MenuItem setMainItem = WidgetFactory.createMenuItem(ctrlPriceOperation, "批量设置为主要项目",
                SWT.NONE);
        setMainItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doBatchSetMainItem(true);
            }
        });

        MenuItem miCancleMainItem = WidgetFactory.createMenuItem(ctrlPriceOperation,
                "批量取消主要项目",
                SWT.NONE);
        miCancleMainItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doBatchSetMainItem(false);
            }
        });

    }

    /**
     * Marks or unmarks the selected listings as main control items through an undoable command. It
     * returns silently unless control prices are editable and listings are unlocked.
     */
    private void doBatchSetMainItem(boolean isMainItem) {
        Project curProject = listingGridComposite.getCurProject();
        // Both conditions must hold. A locked listing blocks the change even when control prices
        // are editable.
        if (!curProject.isControlPriceEditable() || curProject.isListingLock()) {return;}

        List<BaseItem> selects = getSelectedBaseItems();
        // Selected chapters and quotas are dropped. Only Listing rows take part.
        List<Listing> listings = TypeCastUtil.filterAndCastToType(selects, Listing.class);
        String emptyInfo = "";
        String confirmInof = "";
        if (isMainItem) {
            emptyInfo = "请选择需要设置为主要项目的清单！";
            confirmInof = "确定批量设置选中清单为主要项目？";
        } else {
            emptyInfo = "请选择需要取消主要项目的清单！";
            confirmInof = "确定批量取消选中清单为主要项目？";
        }

        // The empty message and the confirm text depend on the direction chosen above.
        if (CollectionUtil.isEmpty(listings)) {
            DialogAssistant.openInfomation(emptyInfo);
            return;
        }
        if (!DialogAssistant.openConfirm(confirmInof)) {
            return;
        }
        // After the command the data is refreshed, the active project is marked dirty and
        // observers are updated.
        listingGridComposite.execute(new BatchSetMainCtrlItemCommand(listings, isMainItem));
        refreshData();
        ProjectViewUtils.getActiveProject().setDirty(true);
        updateObservers();
    }

    /**
     * Runs ClearAuditCommand inside a non-cancelable progress dialog, sized by the number of
     * items.
     */
    private void clearAudits(Shell shell, List<BaseItem> items) {
        if (CollectionUtil.isEmpty(items)) {return;}
        try {
            // setCancelable(false) and the false cancel argument to run keep the user from
            // stopping the clear halfway.
            ProgressDialog progress = new ProgressDialog(shell, "清空审前量价进度");
            progress.setCancelable(false);
            // The JobProgress wraps the dialog's monitor. The command receives it to report
            // progress for each item.
            progress.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    JobProgress jobProgress = new JobProgress(monitor);
                    jobProgress.setMessage("正在清空审前量价，请等待");
                    // The total equals the number of selected items, so the command's progress
                    // steps are counted against it.
                    jobProgress.startProgress(items.size());

                    // The command goes through execute, like the other handlers that call it.
                    execute(new ClearAuditCommand(jobProgress, items));

                    jobProgress.clearProgress();
                }
            });
        } catch (Exception e) {
            // Failures are only printed. The caller refreshes the grid either way.
            e.printStackTrace();
        }
    }

    /**
     * Opens the remark dialog for every selected item. Nothing is refreshed here after it closes.
     */
    private void doAddRemark() {
        List<BaseItem> lstBaseItems = getSelectedBaseItems();
        if (CollectionUtil.isEmpty(lstBaseItems)) {
            DialogAssistant.openInfomation("请选择需要添加批注的项目！");
            return;
        }
        BaseItemRemarkDialog dialog = new BaseItemRemarkDialog(getShell(), lstBaseItems);
        dialog.open();
    }

    /**
     * Clears remarks directly on the model after a confirm, without a command.
     */
    private void doDelRemark() {
        List<BaseItem> lstBaseItems = getSelectedBaseItems();
        if (CollectionUtil.isEmpty(lstBaseItems)) {
            DialogAssistant.openInfomation("请选择需要删除批注的项目！");
            return;
        }
        // Uses JFace MessageDialog rather than the composite's openConfirm, so the title comes
        // from this call.
        if (MessageDialog.openConfirm(getShell(), "删除批注", "确定删除选中对象的批注？")) {
            for (BaseItem bItem : lstBaseItems) {
                // Setting the remark to null removes it. The viewer refresh and dirty flag follow.
                bItem.setRemark(null);
            }
            listingGridComposite.getGridTreeViewer().refresh();
            ProjectViewUtils.getActiveProject().setDirty(true);
        }
    }

    /**
     * Searches remarks under the current cost item.
     */
    private void doSearchRemark() {
        SearchAllRemarkDialog dialog = new SearchAllRemarkDialog(getShell(),
                listingGridComposite.getCostItem());
        dialog.open();
    }

    /**
     * Locks or unlocks listings of the active project through LockProjectListingCommand, which
     * receives the cost item, viewer and composite.
     */
    private void lockListing() {
        Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
        // The project comes from the active project helper, the same source the main listener uses
        // for the lock label.
        execute(new LockProjectListingCommand(project, listingGridComposite.getCostItem(),
                listingGridComposite.getGridTreeViewer(), listingGridComposite));
        // 锁定/解锁清单后更新关联视图
        updateObservers();
    }

    /**
     * 折叠当前costItem的子节点，再展开到指定层级
     *
     * @param costItem  当前CostItem
     * @param collapseCls 折叠终点节点类型
     */
    public <E extends BaseItem> void collapseI2Level(CostItem costItem, Class<E> collapseCls) {
        // A null cost item does nothing, and expand2Level is not reached.
        if (costItem == null) {
            return;
        }
        // 折叠一级 BaseItem
        List<BaseItem> relatedChildren = costItem.getRelatedChildren();
        // Collapses only the direct related children. Deeper levels are handled by the expand pass
        // that follows.
        if (!CollectionUtil.isEmpty(relatedChildren)) {
            for (BaseItem baseItem : relatedChildren) {
                baseItem.collapse(true);
            }
        }
        // 展开到指定层级
        expand2Level(collapseCls);

    }


    /**
     * 展开到指定节点E
     * @param expandCls 展开终点节点类型
     */
    public <E extends BaseItem> void expand2Level(Class<E> expandCls) {
        // Clears the selection before rebuilding, so no stale row stays selected after the input
        // is set again.
        grid.deselectAll();

        CostItem costItem = listingGridComposite.getCostItem();
        // With a null class or cost item the grid stays deselected and is not rebuilt.
        if (expandCls == null ||  costItem == null) {
            return;
        }

        List<BaseItem> expandItems = new ArrayList<>();

        // A Caption cost item uses its own relations. Any other cost item queries its children by
        // class.
        if (costItem instanceof Caption) {
            Caption caption = (Caption) costItem;
            // Expanding a chapter down to listings expands its direct sub-chapters. Listings stay
            // collapsed.
            if (expandCls == Listing.class) {
                // 章节展开到清单

                List<BaseItem> relatedChildren = caption.getRelatedChildren();

                for (BaseItem baseItem : relatedChildren) {
                    if (baseItem instanceof Caption) {
                        expandItems.add(baseItem);
                    }
                }
            } else if (expandCls == Quota.class) {
                // Expanding down to quotas expands the chapter's related listings, cast up to
                // BaseItem.
                expandItems = CollectionUtil.castUp(caption.getRelatedListing(), BaseItem.class);
            }
        } else {
            // Outside a chapter the expand set is all child chapters for listing depth, or
            // chapters and listings for quota depth.
            if (expandCls == Listing.class) {
                expandItems = costItem.getChildItemByClass(Caption.class);
            } else if (expandCls == Quota.class) {
                // Example: under a unit cost holding chapter A with listing L1, this gives A and
                // L1, so the rows reach quota level.
                expandItems = costItem.getChildItemByClass(Caption.class, Listing.class);
            }

        }

        // The cost item itself is expanded with false before the chosen descendants, which go
        // through expand.
        costItem.expand(false);

        // Each item goes through expand, which also walks up its logical owners.
        if (!CollectionUtil.isEmpty(expandItems)) {
            for (BaseItem baseItem : expandItems) {
                expand(baseItem);
            }
        }

        // Setting the input again makes the grid rebuild its rows in the new expand state.
        gridSetInput(costItem);
    }


    /**
     * Single route for rebuilding the grid from a cost item.
     */
    private void gridSetInput(CostItem costItem) {
        listingGridComposite.setInput(costItem);

    }

    /**
     * 展开item
     */
    private void expand(BaseItem item) {
        // Level providers are expanded and then their logical owner is handled the same way, so
        // ancestors are opened up the chain.
        if (item instanceof IBaseItemLevelProvider) {
            item.expand(false);
            // The recursion ends at a GrpListing or StepCost, at null, or at any item that is not
            // a level provider.
            BaseItem logicOwner = ((IBaseItemLevelProvider) item).getLogicOwner();
            expand(logicOwner);

        } else if (item instanceof GrpListing || item instanceof StepCost) {
            return;
        }
    }



    /**
     * Delegates so subclasses can change the refresh.
     */
    protected void refreshData() {
        listingGridComposite.refreshData();
    }



    /**
     * 获取选中清单
     *
     * @return 清单列表，或null
     */
    private List<Listing> getSelectedListings() {
        // Builds an ordered, duplicate-free list of listings from the selection. Chapters give
        // their related listings, quotas give their owner, and listings give themselves. Example:
        // chapter C holding L1 and L2, plus a quota under L1, gives [L1, L2].
        List<BaseItem> selectes = getSelectedBaseItems();
        if (CollectionUtil.isEmpty(selectes)) {
            return null;
        }
        // The list keeps insertion order and the set makes membership checks fast.
        List<Listing> listings = new ArrayList<>();
        Set<Listing> set = new HashSet<>();
        for (BaseItem selecte : selectes) {
            // A chapter contributes its related listings and nothing else.
            if (selecte instanceof Caption) {
                Caption caption = (Caption) selecte;
                List<Listing> relatedListing = caption.getRelatedListing();
                if (CollectionUtil.isEmpty(relatedListing)) {
                    continue;
                }
                for (Listing listing : relatedListing) {
                    addListing(listings, set, listing);
                }
                continue;
            }
            // A selected listing is added directly.
            if (selecte instanceof Listing) {
                addListing(listings, set, (Listing) selecte);
            }
            // A quota maps to its owner, which is cast to Listing.
            if (selecte instanceof Quota) {
                addListing(listings, set, (Listing) selecte.getOwner());
                continue;
            }
        }

        // Returns null only for an empty selection. Otherwise the list may still be empty.
        return listings;
    }

    /**
     * 添加到集合中（去重）
     */
    private void addListing(List<Listing> listings, Set<Listing> set, Listing listing) {
        // Adds the listing to both collections only when it is new, so the first occurrence keeps
        // its place.
        if (!set.contains(listing)) {
            set.add(listing);
            listings.add(listing);
        }
    }

    /**
     * 按清单锁定状态设置锁定菜单文字
     *
     * @param isListingLock 是否锁定
     */
    private void iniListingLockMenuItem(boolean isListingLock) {
        // Skips a null or disposed item, so a late call after disposal does nothing.
        if (listingLockMenuItem == null || listingLockMenuItem.isDisposed()) {
            return;
        }
        if (isListingLock) {
            listingLockMenuItem.setText("解锁清单");
        } else {
            listingLockMenuItem.setText("锁定清单");
        }
    }

    /**
     * Delegates to the composite, which decides whether the focus element supports analysis.
     */
    protected boolean judgeFocusElement() {
        return listingGridComposite.judgeFocusElementCanAnalysis();
    }

    /**
     * Focus data of the grid as reported by the composite. It drives paste and chapter enablement.
     */
    protected Object getGridFocusData() {
        return listingGridComposite.getGridFocusData();
    }

    // 反算材料费菜单
    private void createReverseMenuItems(Menu calcMenu) {

        // Converts consulted-price quotas to reverse material-cost mode, and cancels that mode.
        MenuItem consultedReverseItem = new MenuItem(calcMenu, SWT.NONE);
        consultedReverseItem.setText("议价->反算材料费");
        consultedReverseItem.addSelectionListener(buildConsultedToReverseListener());

        MenuItem cancelReverseItem = new MenuItem(calcMenu, SWT.NONE);
        cancelReverseItem.setText("取消反算材料费");
        cancelReverseItem.addSelectionListener(buildCancelReverseListener());
    }

    /**
     * Cancels reverse material cost on the selected quotas that are in that mode. The confirm
     * shows how many.
     */
    private SelectionListener buildCancelReverseListener() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Filters to quotas whose isReversePrice is true. The result is never null.
                List<Quota> quotas = getReverseQuotas();
                if (CollectionUtil.isEmpty(quotas)) {
                    openInformation("请选择反算材料费模式的定额");
                    return;
                }
                // The count in the prompt is the filtered size. Example: five selected with two in
                // reverse mode prompts for 2.
                if (openConfirm("确定取消【" + quotas.size() + "】条定额反算材料费")) {

                    execute(new CancelReverseContentCommand(quotas));
                    listingGridComposite.getGridTreeViewer().refresh();
                    updateObservers();
                }
            }
        };
    }

    /**
     * Every command in this class that is not sent to the composite directly passes through here.
     */
    protected void execute(ICommand command) {
        listingGridComposite.execute(command);
    }

    /**
     * Confirms through the composite, which returns true when the user accepts.
     */
    protected boolean openConfirm(String message) {
        return listingGridComposite.openConfirm(message);
    }

    /**
     * Reads the composite's selected quotas directly rather than through getSelectQuotas.
     */
    private List<Quota> getReverseQuotas() {
        List<Quota> newQuotas = new ArrayList<Quota>();
        List<Quota> quotas = listingGridComposite.getSelectQuotas();
        // An empty selection returns an empty list, which the caller treats as nothing to do.
        if (CollectionUtil.isEmpty(quotas)) {return newQuotas;}

        for (Quota quota : quotas) {
            if (quota.isReversePrice()) {newQuotas.add(quota);}
        }
        return newQuotas;
    }

    /**
     * Converts the selected consulted-price quotas to reverse material-cost mode.
     */
    private SelectionListener buildConsultedToReverseListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<Quota> quotas = getConsultedQuotas();
                if (CollectionUtil.isEmpty(quotas)) {
                    openInformation("请选择议价模式的定额");
                    return;
                }
                if (openConfirm("确定转换【" + quotas.size() + "】条定额为反算材料费")) {
                    execute(new ConsultedToReverseCommand(quotas));
                    listingGridComposite.getGridTreeViewer().refresh();
                    updateObservers();
                }
            }
        };
    }

    /**
     * Keeps quotas whose calc type is CONSULTED_PRICE. The result is never null.
     */
    private List<Quota> getConsultedQuotas() {
        List<Quota> newQuotas = new ArrayList<Quota>();
        List<Quota> quotas = getSelectQuotas();
        if (CollectionUtil.isEmpty(quotas)) {
            return newQuotas;
        }
        for (Quota quota : quotas) {
            if (quota.getCalcType() == CalcType.CONSULTED_PRICE) {
                newQuotas.add(quota);
            }
        }
        return newQuotas;
    }

    /**
     * Public selection source for most quota handlers. It reads the quotas from the viewer through
     * QuotaAssistantUtil with the flag set to true.
     */
    public List<Quota> getSelectQuotas() {
        return QuotaAssistantUtil.getSelectQuota(listingGridComposite.getGridTreeViewer(), true);
    }

    /**
     * Thin listener around doCombineSaveAsBCQuota.
     */
    private SelectionAdapter buildCombineBCQuotaListener() {
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                doCombineSaveAsBCQuota();
            }
        };
    }

    /**
     * Combines the selected quotas of the focused item's group into a new supplementary quota. The
     * dialog gathers the data, and the service writes run in a progress dialog.
     */
    @SuppressWarnings("unchecked")
    protected void doCombineSaveAsBCQuota() {
        // The scope is the focused row's enclosing GrpListing, or else its enclosing StepCost.
        BaseItem currentFocusItem = getCurrentFocusItemData();
        // A GrpListing ancestor takes precedence. The StepCost lookup runs only when there is
        // none.
        GrpListing grpListing = currentFocusItem.getOwnerByClass(GrpListing.class);
        CostItem costItem = null;
        List<Quota> quotas = new ArrayList<Quota>();
        // costItem stays null when the focused item has neither ancestor, and the quota list stays
        // empty.
        if (grpListing != null) {
            costItem = grpListing;
        } else {
            StepCost stepCost = currentFocusItem.getOwnerByClass(StepCost.class);
            costItem = stepCost;
        }


        // Quotas are taken from the group's children by class.
        if (costItem != null) {
            List<Quota> items = costItem.getChildrenByClass(Quota.class);
            if (!CollectionUtil.isEmpty(items)) {
                for (Quota quota : items) {
                    // isSelected on each quota decides membership, not the grid selection list.
                    if (quota.isSelected()) {
                        quotas.add(quota);
                    }
                }
            }
        }
        if (CollectionUtil.isEmpty(quotas)) {
            openInformation("请选择要合并的定额！");
            return;
        }
        // Cancel ends the method before any data is read.
        CombinAsCustQuotasDialog dialog = new CombinAsCustQuotasDialog(getShell(), quotas);
        if (dialog.open() != Dialog.OK) {return;}
        // Without a quota model there is nothing to create, so the user is told and the method
        // stops.
        QuotaDataModel quotaModel = dialog.getQuotaDataModel();
        if (quotaModel == null) {
            DialogAssistant.openInfomation("对不起，获取不到定额对象。");
            return;
        }
        // Captured as finals for the runnable below.
        final String specCode = dialog.getSpecCode();
        final List<MaterialToSave> materialToSaveList = dialog.getMaterialToSaveList();
        final List<ContentDataModel> models = dialog.getContentModels();
        final ProjectHandleInfo info = new ProjectHandleInfo();
        // Non-cancelable and indeterminate, since the service calls report no step count.
        ProgressDialog progress = new ProgressDialog(getShell(), "合并定额为补充定额");
        progress.setCancelable(false);
        try {
            // Any exception from the runnable reaches the catch below, which reports failure and
            // returns before the result message.
            progress.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException {
                    monitor.beginTask("合并定额为补充定额", IProgressMonitor.UNKNOWN);
                    // Failures are reported through info or by a thrown exception. The success or
                    // error message is shown after the progress dialog closes.
                    combinAsCustQuota(info, specCode, quotaModel, materialToSaveList, models);
                    monitor.done();
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
            DialogAssistant.openInfomation("保存为补充定额失败。");
            return;
        }
        // info carries the outcome. Its error message, or the success message, appears after the
        // dialog closes.
        if (info.hasError()) {
            DialogAssistant.openInfomation(info.getMessage());
        } else {
            DialogAssistant.openInfomation("保存为补充定额成功。");
        }
    }

    /**
     * Saves user materials, rewrites content codes for materials marked for replacement, then
     * creates the quota and one quota content for each model in the given spec.
     */
    private void combinAsCustQuota(ProjectHandleInfo info, String speceCode,
            QuotaDataModel quotaModel, List<MaterialToSave> materialToSaveList,
            List<ContentDataModel> models) {
        // Materials are saved before the codes are rewritten, so the rewrite sees the codes
        // decided there.
        CRUDUtil.trySaveUserMaterial(materialToSaveList, quotaModel);
        // 对model中的材料代码进行替换
        if (!CollectionUtil.isEmpty(materialToSaveList)) {
            // The loop stops at the first entry that is non-conflicting or has an operation other
            // than MaterialTypeUtil.OPERATE[2]. Entries after it are not processed, so list order
            // matters.
            for (MaterialToSave materialToSave : materialToSaveList) {
                // 遇到不重名或非替换操作的材料即停止替换
                if (materialToSave.isNotConflict()
                        || !materialToSave.getOperate().equals(MaterialTypeUtil.OPERATE[2])) {break;}


                // Only the first model whose mate code and material code both match is rewritten
                // for each material.
                for (ContentDataModel model : models) {
                    // 只替换第一条匹配的材料
                    if (StringUtil.sameStr(materialToSave.getMateMaterialCode(),
                            model.getMateMaterialCode())
                            && StringUtil.sameStr(materialToSave.getMaterialCode(),
                            model.getMaterialCode())) {
                        // The new mate code is set, and the material code is regenerated from it
                        // through MateCodeUtil so the two stay consistent.
                        model.setMateMaterialCode(materialToSave.getNewCode());
                        model.setMaterialCode(MateCodeUtil
                                .genCodeByMateCode(materialToSave.getNewCode()));
                        break;
                    }
                }
            }
        }

        // 创建定额
        quotaService.createQuota(speceCode, quotaModel);
        // Every content is created under the new quota's number, after the quota itself exists.
        for (ContentDataModel model : models) {
            // 创建定额材料
            quotaService.createQuotaContent(speceCode, quotaModel.getNumber(), model);
        }
    }

    /**
     * Shows a message through the composite.
     */
    private void openInformation(String message) {
        listingGridComposite.openInformation(message);
    }

    /**
     * Focus row data from the composite. doCombineSaveAsBCQuota starts its group lookup here.
     */
    private BaseItem getCurrentFocusItemData() {
        return listingGridComposite.getCurrentFocusItemData();
    }

    /**
     * 合并同编号定额到当前定额
     *
     * @return
     */
    private SelectionAdapter buildCombineToCurrentQuotaListener() {
        // Merges quotas with the same code into the focused quota. It first checks that a focus
        // quota exists and that same-code quotas are present.
        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                // getFocusQuota returns null without a focused quota, which stops the handler.
                Quota currentQuota = getFocusQuota();

                if (currentQuota == null) {
                    DialogAssistant.openInfomation("请选择定额");
                    return;
                }
                // The util finds the same-code quotas under the current cost item. An empty result
                // means nothing to merge.
                CombineToCurrentQuotaUtil quotaUtil = new CombineToCurrentQuotaUtil(costItem,
                        currentQuota);
                if (CollectionUtil.isEmpty(quotaUtil.getSameCodeQuotas())) {
                    DialogAssistant.openInfomation("没有可合并的定额");
                    return;
                }
                // The dialog uses the display's active shell. Data and observers refresh only on
                // OK.
                int ok = new CombineToCurrentQuotaDialog(Display.getCurrent().getActiveShell(),
                        currentQuota, costItem).open();
                if (ok == Dialog.OK) {
                    refreshData();
                    updateObservers();
                }
            }
        };
    }

    /**
     * Focused quota from the composite, or null.
     */
    protected Quota getFocusQuota() {
        return listingGridComposite.getFocusQuota();
    }

    /**
     * Picks the merge scope text from the pricing type: per chapter in quota pricing, per listing
     * otherwise.
     */
    private SelectionAdapter buildCombineSameQuotaListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CostItem costItem = listingGridComposite.getCostItem();
                String methodType = "";
                // The root is cast to Project without a type check.
                Project project = (Project) costItem.getRoot();
                if (project.isQuotaPricingType()) {
                    methodType = "同一分部";
                } else {
                    methodType = "同一清单";
                }
                combineSameQuotasByUnitCost(methodType);
            }
        };
    }

    /**
     * Builds the merge groups for the cost item. If none exist it stops; otherwise it asks before
     * merging. The merge discards the active project's command history and refreshes the undo
     * toolbar.
     */
    protected void combineSameQuotasByUnitCost(String methodType) {
        CostItem costItem = listingGridComposite.getCostItem();
        // One util instance carries the groups from build to doCombine.
        final QuotaCombineUtil combineUtil = new QuotaCombineUtil(costItem);
        combineUtil.buildCombineItemByUnitCost(methodType);
        // A null or empty combine list both mean nothing to merge.
        if (combineUtil.getCombineList() == null || combineUtil.getCombineList().isEmpty()) {
            DialogAssistant.openInfomation("没有可合并的定额");
            return;
        }

        // The override runs the merge inside buttonPressed, before the dialog closes, so the merge
        // has finished when open returns.
        int ok = new CommonMessageDialog(getShell(), "提示信息", MessageDialog.QUESTION,
                "定额合并操作，将不可撤销重做，是否合并？") {

            @Override
            protected void buttonPressed(int buttonId) {
                // 点击确定按钮
                if (buttonId == 0) {
                    combineUtil.doCombine();
                    disposeCommandHistory();
                    ToolbarStatusHelper.refreshUndoRedoAction();
                }
                // The super call performs the dialog's normal close for the pressed button, after
                // the merge when the first button was pressed.
                super.buttonPressed(buttonId);

            }

        }.open();

        // Data and observers refresh only when open returns OK.
        if (ok == Dialog.OK) {
            refreshData();
            updateObservers();
        }
    }

    /**
     * Reads the grid's multi-selection, restricted to BaseItem rows.
     */
    private List<BaseItem> getSelectedBaseItems() {
        return MultiSelectBaseItemGridBuilder.getSelectedBaseItems(this.grid, BaseItem.class);
    }

    /**
     * Delegates so subclasses can hook observer updates.
     */
    protected void updateObservers() {
        listingGridComposite.updateObservers();
    }

    /**
     * Re-reads undo and redo availability for the toolbar after actions that may change the
     * history.
     */
    private void refreshUndoActions() {
        ToolbarStatusHelper.refreshUndoRedoAction();
    }

    /**
     * 根据当前costItem动态改变菜单状态
     */
    public void switchMenuStatus(CostItem costItem) {
        // Excel import is allowed only when the current cost item is a GrpListing, StepCost or
        // Caption.
        boolean showAction = (costItem instanceof GrpListing || costItem instanceof StepCost || costItem instanceof Caption);
        // Without a menu there is nothing to switch.
        Menu menu = this.grid.getMenu();
        if (menu == null) {return;}

        // Finds the import item by label and stops at the first match.
        for (MenuItem menuItem : menu.getItems()) {
            if ("导入Excel".equals(menuItem.getText())) {
                setMenuItemEnable(menuItem, showAction);
                break;
            }
        }
        // Without a Project root only the import item was updated.
        if (!(costItem.getRoot() instanceof Project)) {
            return;
        }
        Project project = (Project) costItem.getRoot();
        // Listing mode needs listing pricing and no listing lock. Example: an unlocked
        // listing-priced project enables the listing batch cascade; locking it disables the
        // cascade while the lock item stays enabled.
        boolean inListingMode = !project.isQuotaPricingType() && !project.isListingLock();
        if (listingLockMenuItem != null) {
            setMenuItemEnable(listingLockMenuItem, !project.isQuotaPricingType());
        }
        if (miExpandListing != null) {
            setMenuItemEnable(miExpandListing, !project.isQuotaPricingType());
        }
        if (miCollpaseListing != null) {
            setMenuItemEnable(miCollpaseListing, !project.isQuotaPricingType());
        }

        if (batchSetListingitem != null) {
            setMenuItemEnable(batchSetListingitem, inListingMode);
        }
        switchAutoGenMenu(project);
        // Renaming quotas from listing features needs listings, so it is off in quota pricing.
        setMenuItemEnable(quotaRenameItem, !project.isQuotaPricingType());
        // The coefficient item follows CostQuotaUtil.isXMCostQuota rather than the pricing type.
        setMenuItemEnable(coefAdjustItem, !CostQuotaUtil.isXMCostQuota(costItem));

        setMenuItemEnable(sameListingItm, !project.isQuotaPricingType());
    }

    /**
     * Tolerates null and disposed items, so callers do not guard every field.
     */
    private void setMenuItemEnable(MenuItem mi, boolean enable) {
        if (mi == null || mi.isDisposed()) {
            return;
        }
        mi.setEnabled(enable);
    }

    /***
     * 构建批量设置计算方式监听器
     * <p>类型: 清单->合价模式<br>
     * 清单->单价模式<br>
     * 清单->议价模式<br>
     * 定额->合价模式<br>
     * 定额->议价模式<br>
     * <p>
     * 类型判断：清单、定额
     * @param type "清单" 或 "定额"
     * @param calcType 计算方式
     * @return
     */
    private SelectionAdapter buildBatchSetCalcTypeListener(String type, CalcType calcType) {
        // Collects listings or quotas from the selection, drops those already in the target mode,
        // confirms, and runs one BatchSetItemCalcTypeCommand. Example: three listings, one already
        // total price, target total price gives a prompt for two.
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                GridTreeViewer gridTreeViewer = listingGridComposite.getGridTreeViewer();
                List<BaseItem> selectItem = getSelectedBaseItems();
                List<CostItem> costItems = new ArrayList<CostItem>();
                // Listing mode keeps only Listing rows from the raw selection.
                if ("清单".equals(type)) {
                    for (BaseItem item : selectItem) {
                        if (item instanceof Listing) {
                            costItems.add((Listing) item);
                        }
                    }
                } else if ("定额".equals(type)) {
                    List<Quota> items = listingGridComposite.getSelectQuotas();
                    if (items != null) {
                        costItems.addAll(items);
                    }
                }


                // An empty collection gets a message and skips the filter and confirm.
                // batchSetItemCalcType then returns early, and the refresh below still runs.
                if (costItems.isEmpty()) {
                    DialogAssistant.openInfomation(new StringBuilder("请选择要设置计价方式的")
                            .append(type).toString());
                } else {
                    // Filters in place, so costItems holds only the items that would change.
                    filterSameCalcType(costItems, calcType);
                    // The mode text for messages maps each CalcType to its label.
                    String calcTypeText = ((calcType == CalcType.CONSULTED_PRICE) ? "议价" : 
                        ((calcType == CalcType.UNIT_PRICE) ? "单价" : "合价"));
                    // All selected items were already in the target mode, so nothing is run and
                    // nothing refreshed.
                    if (costItems.isEmpty()) {
                        DialogAssistant.openInfomation(
                                String.format("所选的%s计算方式已是“%s”," +
                                                "请选择非“%s”的%s",type,calcTypeText,calcTypeText,type));
                        return;
                    }
                    String msg = String.format("确定要修改选中%s的计算方式为“%s”？", type,calcTypeText);
                    if (!DialogAssistant.openConfirm(msg)) {
                        return;
                    }
                }
                // Runs the command on the filtered list.
                batchSetItemCalcType(costItems, calcType);
                gridTreeViewer.refresh();
                listingGridComposite.updateObservers();
            }
        };
    }

    /**
     * An empty or null list runs no command.
     */
    private void batchSetItemCalcType(List<CostItem> items, CalcType calcType) {
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        // The whole change is one command, so a single undo reverts every item.
        execute(new BatchSetItemCalcTypeCommand(items, calcType));
    }

    /**
     * 过滤 取得计算方式不同的项
     *
     * @param items    过滤集合
     * @param calcType 筛选条件
     */
    private void filterSameCalcType(List<CostItem> items, CalcType calcType) {
        // Removes in place every item whose calc type equals the target. The iterator is used so
        // removal during traversal is allowed.
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        Iterator<CostItem> iterator = items.iterator();
        CostItem costItem = null;
        while (iterator.hasNext()) {
            costItem = iterator.next();
            CalcType itemType = null;
            // Listings and quotas report their own calc type. Other cost items keep a null type.
            if (costItem instanceof Listing) {
                itemType = ((Listing) costItem).getCalcType();
            } else if (costItem instanceof Quota) {
                itemType = ((Quota) costItem).getCalcType();
            }

            // Items with a null type are removed only when the target itself is null.
            if (calcType == itemType) {
                iterator.remove();
            }
        }
    }

    /**
     * 批量应用到相同清单
     */
    private void batchApplyToSameListing() {
        // Opens the batch apply dialog for the selected listings, expanded from chapters and
        // quotas by getSelectedListings.
        List<Listing> listings = getSelectedListings();
        if (CollectionUtil.isEmpty(listings)) {
            openInformation("请先选择清单");
            return;
        }
        // The viewer is refreshed after the dialog, whatever the user chose.
        BatchApplySameListingDialog dialog = new BatchApplySameListingDialog(getShell(), listings);
        dialog.open();
        refreshGridTreeViewer();
    }

    /**
     * Refreshes only the viewer, without observers.
     */
    private void refreshGridTreeViewer() {
        listingGridComposite.getGridTreeViewer().refresh();
    }

    /* 设置自动分分部菜单是否可用 */
    private void switchAutoGenMenu(Project prj) {
        // Auto-grouping needs a unit-cost, listing-priced, unlocked project and a GrpListing or
        // StepCost as the current cost item.
        CostItem costItem = listingGridComposite.getCostItem();
        // Both project conditions must hold before the cost item type counts.
        boolean enabled = prj.isUnitCost() && !prj.isQuotaPricingType();
        // Chapter cost items are excluded, so grouping is offered only at group or step level.
        boolean showAction = costItem instanceof GrpListing || costItem instanceof StepCost;
        setMenuItemEnable(autoGenCaptionMenu,
                enabled && showAction && !prj.isListingLock());
    }

    /**
     * 清单锁定后禁用指定功能
     */
    private void judgeListingRefPopMenu(boolean isListingLock, boolean isListingFeautreLock,
            boolean isListingCodeLock) {
        // The calc-type and code-sort items need the listing unlocked. Sub-code reset also needs
        // the code lock off, and the feature items also need the feature lock off. Items not
        // listed here keep their state.
        setMenuItemEnable(setListingCalcTypeTotalPriceMenu, !isListingLock);
        setMenuItemEnable(setListingCalcTypeUnitPriceMenu, !isListingLock);
        setMenuItemEnable(setListingCalcTypeConsultedPriceMenu, !isListingLock);
        setMenuItemEnable(resortListingSubMenu, !isListingLock);
        // Example: listing unlocked but code-locked disables only this entry among the code items.
        setMenuItemEnable(resetListingSubCodeMenu, !isListingLock && !isListingCodeLock);
        setMenuItemEnable(setListingFeatureMenu, !isListingLock && !isListingFeautreLock);
        setMenuItemEnable(setListingFeatureNumberMenu, !isListingLock && !isListingFeautreLock);
        setMenuItemEnable(setListingFeatureTableModelMenu, !isListingLock && !isListingFeautreLock);
        setMenuItemEnable(setListingFeatureTextModelMenu, !isListingLock && !isListingFeautreLock);
    }

    /* 打开插入清单/定额对话框 */
    private void opendialog() {
        // Opens the shared listing or quota picker in insert mode. The focused row's type chooses
        // which, and the composite receives the picked items.
        GridItem gridItem = grid.getFocusItem();
        if (gridItem == null) {
            DialogAssistant.openInfomation("请选择要操作的行");
            return;
        }
        Object data = gridItem.getData();
        // Listing is the default. Only a quota row or a quota-creating row switches to quota
        // selection.
        SelectionDialog.SelectionType selectionType = SelectionDialog.SelectionType.LISTING;
        // Rows holding any other kind of data end the method without a dialog.
        if (!(data instanceof BaseItem) && !(data instanceof GridItemCreator)) {
            return;
        }
        // A GridItemCreator counts as a quota row only when its create type is Quota.class.
        if (data instanceof Quota
                || (data instanceof GridItemCreator
                && Quota.class == ((GridItemCreator) data).getCreateType())) {
            selectionType = SelectionDialog.SelectionType.QUOTA;
        }
        // getInstance returns the dialog for this type and operation. The receiver is set on each
        // open so results go to this composite.
        SelectionDialog dialog = SelectionDialog
                .getInstance(selectionType, OperationType.INSERT);
        // The receiver must be set before open, so the picked items reach this composite.
        dialog.setSelectionDialogReceiver(listingGridComposite);
        dialog.open();
    }

    /* 选中节时进行升降级 */
    private void upAnddownPrivilege(boolean upPri) {
        // Raises or lowers a chapter's level through an undoable command, after checks in this
        // order: listing lock, order lock, focus row, Caption type, and
        // ListingGridCompositeUtil.canPrivilege.
        Project project = ProjectHelperManager.getInstance().getActiveProjectHelper().getProject();
        if (project.isListingLock()) {
            String message = "当前处于清单锁定状态，若要%s章节，请先解除锁定状态。";
            if (upPri) {
                listingGridComposite.openInformation(String.format(message, "升级"));
            } else {
                listingGridComposite.openInformation(String.format(message, "降级"));
            }
            return;
        }
        // The order lock check runs with a fresh Listing and an operation name. A true result
        // stops the level change.
        if (listingGridComposite.isOrderLock(new Listing(), "升降级章节")) {
            return;
        }

        // Without a focused row the method returns silently.
        GridItem gridItem = grid.getFocusItem();
        if (gridItem == null) {return;}

        Object data = gridItem.getData();
        // A non-chapter focus gets a message instead of a command.
        if (!(data instanceof Caption)) {
            listingGridComposite.openInformation("请选择章节后执行升级章节/降级章节。");
            return;
        }
        Caption caption = (Caption) data;
        // canPrivilege decides whether this chapter can move in the chosen direction. A false
        // result ends the method silently.
        if (!ListingGridCompositeUtil.canPrivilege(caption, upPri)) {return;}
        // The tree refresh, deselect, grid refresh and dirty flag below run whatever the command's
        // result.
        Result moveResult = listingGridComposite.execute(buildPrivilegeItemCommand(caption, upPri));
        // 刷新项目树
        ProjectViewUtils.refreshProjectTreeView();
        // Deselecting before the refresh drops row selections tied to the old layout.
        grid.deselectAll();
        GridTreeViewer gridTreeViewer = listingGridComposite.getGridTreeViewer();
        gridTreeViewer.refresh();
        ProjectViewUtils.getActiveProject().setDirty(true);
        // Only a successful move tries to focus the moved chapter.
        if (!moveResult.success()) {
            return;
        }
        // 重新定位到移动后的章节
        GridItem newGridItem = GridUtil.findItem(grid, data);
        // The moved chapter is found again by its data object and focused, and the focus cell is
        // selected so keyboard navigation continues from it.
        if (newGridItem != null) {
            grid.setFocusItem(newGridItem);
            grid.deselectAll();
            grid.selectCell(grid.getFocusCell());
        }
    }

    // move item操作
    @SuppressWarnings("unchecked")
    private <E extends BaseItem & IBaseItemLevelProvider> UndoableCommand buildPrivilegeItemCommand(
            E baseItem,
            boolean upPri) {
        // Caption satisfies both bounds of the type parameter. The instanceof check guards the
        // only branch that builds a command.
        if (baseItem instanceof IBaseItemLevelProvider) {
            return new UpAndDownPriCommand(baseItem, upPri);
        }
        return null;
    }

    /**
     * Regroups the listings under the current cost item into chapters. It requires direct Listing
     * children and a confirm, and it discards the command history before the regroup.
     */
    protected void doInsertSpecCaption() {
        final CostItem costItem = listingGridComposite.getCostItem();
        // Only direct children are checked, so listings nested in existing chapters do not count.
        List<Listing> listings = TypeCastUtil.filterAndCastToType(costItem.getChildren(),
                Listing.class);
        if (CollectionUtil.isEmpty(listings)) {
            listingGridComposite.openInformation("当前项目下没有清单，不能自动分分部");
            return;
        }
        // The confirm states that existing chapters are cleared and undo/redo stops working.
        // Declining leaves everything untouched.
        if (!listingGridComposite.openConfirm("自动分分部将清除原有的分部项，并导致撤销重做失效，确定执行？")) {
            return;
        }
        // 清空原有命令
        disposeCommandHistory();
        // The history is discarded and the toolbar refreshed before the regroup runs.
        ToolbarStatusHelper.refreshUndoRedoAction();

        // Non-cancelable and indeterminate, like the other long batch operations here.
        ProgressDialog progress = new ProgressDialog(listingGridComposite.getShell(),
                "自动分分部中……");
        progress.setCancelable(false);
        try {
            // The command's execute method is called directly inside the runnable rather than
            // through the composite's execute.
            progress.run(true, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException {
                    monitor.beginTask("自动分分部中……", IProgressMonitor.UNKNOWN);
                    RegroupListingCommand command = new RegroupListingCommand(costItem);
                    command.execute();
                    monitor.done();
                }
            });
        } catch (Exception e1) {
            // A failure shows a message. The recalculation and refresh below still run.
            e1.printStackTrace();
            listingGridComposite.openInformation("自动分分部失败。");
        }

        // Recalculates the cost item after regrouping, before the views are refreshed.
        CostItemUtil.calc(costItem);
        grid.deselectAll();
        GridTreeViewer gridTreeViewer = listingGridComposite.getGridTreeViewer();
        gridTreeViewer.refresh();
        listingGridComposite.updateObservers();
        // 单位工程下同步刷新项目树
        if (CostItemUtil.isUnitCost(costItem)) {
            // For a unit cost the project tree is refreshed as well, since its chapters changed.
            ProjectViewUtils.refreshProjectTreeView();
        }
    }

    /**
     * 清空命令栈
     */
    private void disposeCommandHistory() {
        // Uses the active project from ProjectHelperManager as the key for the command history
        // manager.
        Project activeProject = ProjectHelperManager.getInstance().getActiveProject();
        CommandHistoryManager.getInstance().disposeHistory(activeProject);
    }

    /**
     * Shell of the composite. Most dialogs in this class use it as parent.
     */
    private Shell getShell() {
        return listingGridComposite.getShell();
    }

    /**
     * Merges adjustment steps of the selected quotas. Only observers are updated afterwards.
     */
    private SelectionListener buildBatchCompactAdjust() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<Quota> qList = getSelectQuotas();
                if (CollectionUtil.isEmpty(qList)) {
                    DialogAssistant.openInfomation("请选择要合并换算步骤的定额！");
                    return;
                }
                // The action receives the shell so it can show its own prompts.
                BatchCompactAdjustAction action = new BatchCompactAdjustAction();
                action.execute(getShell(), qList);
                updateObservers();
            }
        };
    }

    /**
     * Getter for the apply-to-same-name quota item.
     */
    public MenuItem getApplySameNameQuota() {
        return applySameNameQuota;
    }

    /**
     * Switches feature display between table and text model for the listings. A null or empty list
     * runs no command.
     */
    private void batchSetItemFeatureModel(List<Listing> items, boolean isTableModel) {
        if (CollectionUtil.isEmpty(items)) {return;}
        execute(new BatchChangeFeatureShowModelCommand(items, isTableModel));
    }

    /**
     * Shows or hides all feature rows in table mode. A null or empty list runs no command.
     */
    private void batchSetFeatureShow(List<Listing> items, boolean isShow) {
        if (CollectionUtil.isEmpty(items)) {return;}
        execute(new BatchSetFeatureShowCommand(items, isShow));
    }
}
