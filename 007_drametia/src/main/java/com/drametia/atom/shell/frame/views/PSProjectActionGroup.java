/*
 * Extends the project tree's action group for progress-settlement views, keyed on whether the
 * selected item has a contract according to IProgressSettlementService. When it does, cut, delete,
 * move and the pasting of listings or quotas are disabled, and a fixed set of editing entries is
 * stripped from the context menu by matching their display text. The menu also gains settlement
 * entries: a submenu that switches listings between listing and quota settlement modes through one
 * macro command, batch quantity adjustment, batch editing of measure-fee base expressions, and two
 * actions that add price-difference fee items across the whole project. The actions are built once
 * in the constructor and added again each time buildProjectMenu2ShowListener runs.
 */
package com.drametia.atom.shell.frame.views;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.util.AddJCFeeUtil;
import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;
import com.drametia.atom.shell.command.speclisting.BatchLockLisingPriceAsConstractCommand;
import com.drametia.atom.shell.command.speclisting.BatchLockLisingSetQuotaQtyCommand;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.atom.shell.ui.action.SettingQtyAction;
import com.drametia.atom.shell.util.project.BatchModifyCsBaseExpAction;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.command.MacroCommand;
import com.drametia.basic.ui.command.UndoableCommand;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class PSProjectActionGroup extends ProjectActionGrp
{
    // 有合同时从右键菜单中移除的菜单项.
    private final static List<String> removeTexts = CollectionUtil.createList(new String[]{"修改名称\tF2",
                                                                              "剪切(&X)\tCtrl+X",
                                                                              "自动套定额",
                                                                              "自动套定额（会员版付费功能）",
                                                                              "旧定额转17定额", 
                                                                              "定额批量替换",
                                                                              "恢复系统定额", 
                                                                              "修复材料类别", 
                                                                              "修复人工费含量",
                                                                              "调整工程量", 
                                                                              "清单批量设置", 
                                                                              "定额批量设置", 
                                                                              "批量换算",
                                                                              "导入08清单表11单价分析表(新建清单)", 
                                                                              "导入08清单表11单价分析表(已有清单)",
                                                                              "导入单价分析表"});

    // 结算右键菜单项：批量设置结算模式、批量调整工程量、批量设置措施项目费基数表达式、添加价差费用项
    private Action setListingPatternAction;

    /**
     * Runs doSetListingLockConstract(false), the switch to quota mode; it shares a submenu with
     * setListingPatternAction.
     */
    private Action setQuotaPatternAction;

    private Action batchSettingQtyAction;

    private Action batchModifyCsBaseExpAction;

    private Action addJCAction;

    /**
     * Adds the safety-fee price-difference item via addFees(true).
     */
    private Action addAQWMSGFJCAction;

    /**
     * The create calls must complete before any menu is built, because
     * buildProjectMenu2ShowListener adds these action fields directly.
     */
    public PSProjectActionGroup(ProjectTreeComposite projectTreeComposite)
    {
        super(projectTreeComposite);
        createSetListingLockConstractAction();
        createSettingQtyAction();
        createModifyCsBaseExpAction();
        createAddJCAction();
    }
    
    @Override
    public void setPasteActionEnable(BaseItem item)
    {
        // The base class decides enablement first; a contract can only switch paste off here,
        // never on.
        super.setPasteActionEnable(item);
        boolean hasContract = hasContract();
        Class<?> currentClipClassType = ClipBoardManager.getInstance().getCurrentClipClassType();
        if (hasContract)
        {
            // Only clipboard contents of class Listing or Quota are blocked. The contract test
            // uses the tree's first selected item, not the item passed in.
            if (currentClipClassType == Listing.class || currentClipClassType == Quota.class)
            {
                pasteAction.setEnabled(false);
            }
        }
    }

    @Override
    protected void buildProjectMenu2ShowListener(IMenuManager menuMgr)
    {
        // The base menu is built first so that its entries can be filtered by text below.
        super.buildProjectMenu2ShowListener(menuMgr);
        
        IContributionItem[] items = menuMgr.getItems();
        if (CollectionUtil.isEmpty(items)) return;
        
        boolean hasContract = false;
        // Here the contract test uses projectDetailView's selection, whereas hasContract() uses
        // the tree's first selection. Without the service, no entry is removed and cut stays
        // enabled.
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        if (service != null)
        {
            hasContract = service.hasContract(projectDetailView.getSelectedItem());
        }
        
        cutAction.setEnabled(!hasContract);
        
        for (IContributionItem conItem : items)
        {
            String text = "";
            if (conItem instanceof ActionContributionItem)
            {
                ActionContributionItem cItem = (ActionContributionItem)conItem;
                text = cItem.getAction().getText();
            }
            else if (conItem instanceof MenuManager)
            {
                text = ((MenuManager)conItem).getMenuText();
            }
            
            // Matching is on exact display text, including mnemonic and accelerator suffixes such
            // as \tCtrl+X, so an entry whose label differs in any character is kept.
            if (hasContract && removeTexts.contains(text))
            {
                menuMgr.remove(conItem);
            }
        }

        // The menu is empty when nothing is selected; the settlement items then stay out too.
        menuMgr.add(new Separator());
        // Groups the two mode-switch actions under one submenu entry.
        MenuManager lockMenuMgr = new MenuManager("批量设置结算模式");
        lockMenuMgr.add(setListingPatternAction);
        lockMenuMgr.add(setQuotaPatternAction);
        menuMgr.add(lockMenuMgr);
        menuMgr.add(batchSettingQtyAction);
        menuMgr.add(batchModifyCsBaseExpAction);
        menuMgr.add(addJCAction);
        menuMgr.add(addAQWMSGFJCAction);
    }

    private void createSetListingLockConstractAction()
    {
        setListingPatternAction = new Action()
        {
            public void run()
            {
                doSetListingLockConstract(true);
            }
        };
        setListingPatternAction.setText("清单模式");

        setQuotaPatternAction = new Action()
        {
            public void run()
            {
                doSetListingLockConstract(false);
            }
        };
        setQuotaPatternAction.setText("定额模式");
    }

    protected void doSetListingLockConstract(boolean isListingPattern)
    {
        // Assumes a selected item: getChildrenByClass is called on it directly.
        CostItem costItem = projectTreeComposite.getFirstSelectItem();
        List<Listing> listings = null;
        // A Caption supplies its related listings; any other item supplies its Listing children.
        if (costItem instanceof Caption)
        {
            listings = ((Caption)costItem).getRelatedListing();
        }
        else
        {
            listings = costItem.getChildrenByClass(Listing.class);
        }
        // After filtering, only listings not yet in the target mode remain; if none remain,
        // nothing is executed or recalculated.
        listings = doFilter(listings, isListingPattern);
        if (CollectionUtil.isEmpty(listings))
        {
            return;
        }
        // The label names the transition, so the listing-mode target reads 定额模式->清单模式.
        MacroCommand command = new MacroCommand("批量设置结算模式为" + (isListingPattern ? "定额模式->清单模式" : "清单模式->定额模式"));
        // For listing mode, the quota-quantity command is added before the lock-price command.
        // Both run as one MacroCommand through the command history manager.
        if (isListingPattern)
        {
            command.addCommands(new UndoableCommand[]{new BatchLockLisingSetQuotaQtyCommand(listings)});
        }
        command.addCommands(new UndoableCommand[]{new BatchLockLisingPriceAsConstractCommand(listings, isListingPattern)});
        CommandHistoryManager.getInstance().execute(command);
        Project project = projectTreeComposite.getProject();
        if (project != null)
        {
            // Notification comes before calc. The detail view's tabs are refreshed even when there
            // is no project.
            project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
            project.calc();
        }
        projectDetailView.refreshAllTabItems();
    }

    /**
     * Removes, in place, the listings already in the target mode: with isListingPattern true,
     * every listing already locked as contract is dropped.
     */
    private List<Listing> doFilter(List<Listing> listings, boolean isListingPattern)
    {
        if (CollectionUtil.isEmpty(listings))
        {
            return listings;
        }
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        Iterator<Listing> iterator = listings.iterator();
        while (iterator.hasNext())
        {
            // Example: switching to listing mode with listing A already locked as contract and B
            // not locked drops A and leaves only B to be switched.
            if (isListingPattern == service.isListingLockConstract(iterator.next()))
            {
                iterator.remove();
            }
        }
        return listings;
    }

    private void createSettingQtyAction()
    {
        batchSettingQtyAction = new Action()
        {
            public void run()
            {
                // Nothing happens without an open project; after the dialog, the tree is refreshed
                // for the current selection.
                Project project = projectTreeComposite.getProject();
                if (project == null)
                {
                    return;
                }
                new SettingQtyAction().setQty(ShellUtils.getActiveShell(), project, projectTreeComposite.getFirstSelectItem());
                projectTreeComposite.refreshWhenSpecListing(projectTreeComposite.getFirstSelectItem());
            }
        };
        batchSettingQtyAction.setText("批量调整工程量");
    }

    private void createModifyCsBaseExpAction()
    {
        batchModifyCsBaseExpAction = new Action()
        {
            public void run()
            {
                CostItem item = projectTreeComposite.getFirstSelectItem();
                // The whole tree is refreshed afterwards, not only the selected item.
                new BatchModifyCsBaseExpAction().setQtyCoef(projectTreeComposite.getShell(), projectTreeComposite.getProject(), item);
                projectTreeComposite.refresh();
            }
        };
        batchModifyCsBaseExpAction.setText("批量设置措施项目费基数表达式");
    }

    private void createAddJCAction()
    {
        addJCAction = new Action()
        {
            public void run()
            {
                addFees(false);
            }
        };
        addJCAction.setText("添加人工材料价差费用项");

        addAQWMSGFJCAction = new Action()
        {
            public void run()
            {
                addFees(true);
            }
        };
        addAQWMSGFJCAction.setText("添加厦建筑[2020]7号文价差费用项");
    }

    /**
     * Adds the price-difference fee items to the "ZJHZ" cost tab of every SpecListing in the
     * project (not just the selection), then recalculates once. The safety-fee item is only for
     * projects on the 17 Xiamen cost quota; elsewhere it does nothing, without a message.
     */
    private void addFees(boolean aqwmsgf)
    {
        Project project = projectTreeComposite.getProject();
        if (project == null || (aqwmsgf && !project.is17XMCostQuota()))
        {
            return;
        }
        // A project with no SpecListing children leaves every fee unchanged and skips
        // recalculation.
        List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
        if (CollectionUtil.isEmpty(speclistings))
        {
            return;
        }
        for (SpecListing specListing : speclistings)
        {
            // SpecListings without a ZJHZ cost tab are skipped.
            CostTab costTab = specListing.getCostTabByCode("ZJHZ");
            if (costTab == null)
            {
                continue;
            }
            if (aqwmsgf)
            {
                // Adds a single fee item with this name, code and expression string.
                AddJCFeeUtil.addFee(costTab, "安全文明施工费价差", "AQWMSGFJCHZ", "CS.AQWMSGF*0.2");
            }
            else
            {
                AddJCFeeUtil.addJCFees(costTab);
            }
        }
        // Recalculates once after all tabs are updated, rather than once per SpecListing.
        project.calc();
        projectTreeComposite.refreshWhenSpecListing(projectTreeComposite.getFirstSelectItem());
    }

    private boolean hasContract()
    {
        CostItem item = projectTreeComposite.getFirstSelectItem();
        // No selection counts as no contract.
        if (item == null) return false;
        boolean hasContract = false;
        
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        // Without the service, false is returned, so no action gets disabled on its account.
        if (service != null)
        {
            hasContract = service.hasContract(item);
        }
        return hasContract;
    }
    
    @Override
    public void setCommonActionEnable()
    {
        super.setCommonActionEnable();
        boolean hasContract = hasContract();
        // Only disables actions; when there is no contract, the enablement set by the base class
        // stands.
        if (hasContract)
        {
            WidgetFactory.setEnable(cutAction, false);
            WidgetFactory.setEnable(delAction, false);
            WidgetFactory.setEnable(moveUpAction, false);
            WidgetFactory.setEnable(moveDownAction, false);
            WidgetFactory.setEnable(delAction, false);
            WidgetFactory.setEnable(pasteAction, false);
        }
    }
}
