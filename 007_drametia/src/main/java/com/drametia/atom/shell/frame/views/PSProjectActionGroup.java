package com.drametia.atom.shell.frame.views;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.project.ProjectActionGrp;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;

/**
 * When the selected item has a contract, this disables or removes the tree actions that would
 * change its structure.
 */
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

    public PSProjectActionGroup(ProjectTreeComposite projectTreeComposite)
    {
        super(projectTreeComposite);
    }
    
    @Override
    public void setPasteActionEnable(BaseItem item)
    {
        // Super runs first, so this override can only turn paste off, never on.
        super.setPasteActionEnable(item);
        boolean hasContract = hasContract();
        Class<?> currentClipClassType = ClipBoardManager.getInstance().getCurrentClipClassType();
        if (hasContract)
        {
            // Only pasted Listing or Quota items are blocked. Other clipboard types keep the state
            // super set.
            if (currentClipClassType == Listing.class || currentClipClassType == Quota.class)
            {
                pasteAction.setEnabled(false);
            }
        }
    }

    @Override
    protected void buildProjectMenu2ShowListener(IMenuManager menuMgr)
    {
        super.buildProjectMenu2ShowListener(menuMgr);
        
        IContributionItem[] items = menuMgr.getItems();
        if (CollectionUtil.isEmpty(items)) return;
        
        boolean hasContract = false;
        // This check uses projectDetailView.getSelectedItem(), while hasContract() uses the tree's
        // first selected item. A missing service counts as no contract.
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        if (service != null)
        {
            hasContract = service.hasContract(projectDetailView.getSelectedItem());
        }
        
        cutAction.setEnabled(!hasContract);
        
        // The loop walks the array fetched before any removal, so menuMgr.remove does not disturb
        // it. Only top-level items are checked.
        for (IContributionItem conItem : items)
        {
            // Items that are neither actions nor submenus keep "", which never matches
            // removeTexts. Matching needs the exact label, including mnemonic and accelerator,
            // such as "\tF2".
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
            
            if (hasContract && removeTexts.contains(text))
            {
                menuMgr.remove(conItem);
            }
        }
    }

    /**
     * Returns false when nothing is selected or the service is unavailable.
     */
    private boolean hasContract()
    {
        CostItem item = projectTreeComposite.getFirstSelectItem();
        if (item == null) return false;
        boolean hasContract = false;
        
        IProgressSettlementService service = ServiceFactory.createService(IProgressSettlementService.class);
        if (service != null)
        {
            hasContract = service.hasContract(item);
        }
        return hasContract;
    }
    
    @Override
    public void setCommonActionEnable()
    {
        // Super runs first. Under a contract, the edit actions are then forced off.
        super.setCommonActionEnable();
        boolean hasContract = hasContract();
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
