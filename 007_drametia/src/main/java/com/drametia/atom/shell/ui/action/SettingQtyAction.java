/*
 * Gathers the listings and quotas whose quantities may be batch-adjusted and opens
 * SettingQtyDialog with them. There are two entry points: one for a single CostItem and one for a
 * list of BaseItems. Each fills the shared listings and quotas fields through its own check
 * method, which shows an info dialog and returns false when nothing can be edited. Both checks end
 * in checkQtyLock, which can clear either list further. The fields are overwritten on every call,
 * so an instance only holds the result of its last check.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaModifyJudgeService;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * @<p>Title: SettingQtyAction</p>
 * @<p>Description: 根据所选工程项集合或者右键所选清单批量修改工程量</p>
 */
public class SettingQtyAction
{

    /**
     * Filled by the check methods just before the dialog is built, and passed to the dialog as
     * they stand.
     */
    private List<Listing> listings;
    private List<Quota> quotas;

    /**
     * Under quota pricing only quotas are adjusted, and the item path clears listings.
     */
    private boolean isQuotaPrice(Project project)
    {
        // PS需求：工程下有定额也有清单的，是否使用定额计价
        return project.isQuotaPricingType();
    }

    /**
     * Unlike the list entry point, this one also hands the clicked item to the dialog.
     */
    public void setQty(Shell shell, Project project, CostItem item)
    {
        if (checkAndFillViaItem(shell, project, item))
        {
            SettingQtyDialog dialog = new SettingQtyDialog(shell, project, listings, quotas);
            dialog.setItem(item);
            dialog.open();
        }
    }

    @SuppressWarnings("unchecked")
    private boolean checkAndFillViaItem(Shell shell, Project project, CostItem item)
    {
        if (project == null || item == null)
        {
            return false;
        }

        // 分部分项有子节点清单与定额
        List<BaseItem> children = null;
        // A Caption offers its related children directly. Any other item is searched for Listing
        // children, with the same type array passed for both class arguments.
        if (item instanceof Caption)
        {
            children = item.getRelatedChildren();
        }
        else
        {
            Class<?>[] types = new Class[] {Listing.class};
            children = item.getChildItemByClass(types, types);
        }
        listings = TypeCastUtil.filterAndCastToType(children, Listing.class);
        quotas = new ArrayList<Quota>();

        boolean quotaPrice = isQuotaPrice(project);

        if (!listings.isEmpty())
        {
            for (Listing listing : listings)
            {
                // 施工方工程项清单锁定合约
                if (PSConstantUtil.isListingLockConstract(listing))
                {
                    continue;
                }

                List<Quota> needAjustquotas = getNeedAjustquotas(CollectionUtil.castDown(listing.getChildren(), Quota.class));
                quotas.addAll(needAjustquotas);
            }
        }

        // Checks run in order and a later assignment wins. For example, without quota pricing, a
        // locked project with listings but no adjustable quotas gets the lock message rather than
        // the empty-node one.
        String info = null;
        if (!quotaPrice && listings.isEmpty())
        {
            info = "当前节点下没有清单、定额，不需要进行调整。";
        }
        else if (quotaPrice && quotas.isEmpty())
        {
            info = "当前节点下没有定额，不需要进行调整。";
        }

        if (quotaPrice)
        {
            // Clearing comes after the empty checks so the listing count can still affect the
            // first message.
            listings.clear();
        }

        if (!quotaPrice && project.isListingLock() && !listings.isEmpty() && quotas.isEmpty())
        {
            info = "当前节点下只有清单，由于工程清单锁定，因此无法修改清单。";
        }

        if (info != null)
        {
            DialogAssistant.openInfomation(info);
            return false;
        }

        // The buffer lives only inside this call and collects the names of the locked kinds for
        // the message.
        StringBuffer buffer = new StringBuffer();
        if (checkQtyLock(shell, project, buffer))
        {
            return false;
        }

        return true;
    }

    /**
     * Returns true, meaning blocked, only when at least one lock cleared a list and both lists are
     * now empty. Example: listing quantities locked without the input lock, and quotas present:
     * listings are cleared, quotas remain, it returns false, and the dialog edits quotas only.
     * When no lock applies it returns false even if both lists are empty.
     */
    private boolean checkQtyLock(Shell shell, Project project, StringBuffer buffer)
    {
        if (project.isListingQtyLock() && !project.isListingInputQtyLock() && !listings.isEmpty())
        {
            buffer.append("清单");// 清单工程量被锁
            listings.clear();
        }
        if (project.isQuotaQtyLock() && !project.isQuotaInputQtyLock() && !quotas.isEmpty())
        {
            // Adds a comma only when the listing name is already in the buffer.
            if (StringUtil.isStringEmptyOrNull(buffer.toString()))
            {
                buffer.append("定额");
            }
            else
            {
                buffer.append(",定额");
            }
            quotas.clear();
        }

        if (listings.isEmpty() && quotas.isEmpty() && buffer.length() > 0)
        {
            DialogAssistant.openInfomation(buffer.toString() + "工程量被锁定，无法调整工程量");
            return true;
        }

        return false;
    }

    /**
     * Null or empty input gives a new empty list, never null.
     */
    private static List<Quota> getNeedAjustquotas(List<Quota> quotas)
    {
        List<Quota> needAdjQuotas = new ArrayList<Quota>();
        if (CollectionUtil.isEmpty(quotas))
        {
            return needAdjQuotas;
        }
        for (Quota quota : quotas)
        {
            if (needAjustquota(quota))
            {
                needAdjQuotas.add(quota);
            }
        }
        return needAdjQuotas;
    }

    /**
     * 根据定额工程量规则，判断一个定额是否需要调整数量
     * @param quota
     * @return true 需要调整 false 不要调整
     */
    private static boolean needAjustquota(Quota quota)
    {
        // 定额是否允许综合工程量调整
        if (!QuotaModifyJudgeService.isQtyModifiable(quota))
        {
            // Quotas the judge service marks as not modifiable are left out before their reference
            // and auto-sum flags are looked at.
            return false;
        }

        // 定额工程量必须可调整，且当前工程量不是引用，并不是累加取值方式
        if (!quota.hasRefQtyItem() && !quota.isAutoSum())
        {
            // A quota flagged modifiable counts only when its quantity is neither referenced
            // nor auto-summed.
            return true;
        }
        // A modifiable quota whose quantity is referenced or auto-summed still ends here and is
        // left out.
        return false;
    }

    public void setQty(Shell shell, Project project, List<BaseItem> items)
    {
        if (checkAndFillViaList(shell, project, items))
        {
            SettingQtyDialog dialog = new SettingQtyDialog(shell, project, listings, quotas);
            dialog.open();
        }
    }

    /**
     * Items that are neither Listing nor Quota, such as captions, are expanded first and then
     * skipped in the sort below.
     */
    private boolean checkAndFillViaList(Shell shell, Project project, List<BaseItem> items)
    {
        if (project == null)
        {
            return false;
        }

        List<BaseItem> src = buildNeedBatchSetQtyItems(items);
        if (CollectionUtil.isEmpty(src))
        {
            boolean quotaPrice = isQuotaPrice(project);
            // The hint names quotas only under quota pricing, and both kinds otherwise.
            String info = quotaPrice ? "定额" : "清单、定额";
            DialogAssistant.openInfomation("请选择要调整的" + info);
            return false;
        }

        listings = new ArrayList<Listing>();
        quotas = new ArrayList<Quota>();
        for (BaseItem item : src)
        {
            if (item instanceof Listing)
            {
                listings.add((Listing) item);
            }
            else if (item instanceof Quota)
            {
                Quota quota = (Quota) item;
                // 施工方工程项清单锁定合约
                Listing owner = quota.getOwnerByClass(Listing.class);
                if (PSConstantUtil.isListingLockConstract(owner))
                {
                    continue;
                }

                if (needAjustquota(quota))
                {
                    quotas.add(quota);
                }
            }
        }
        
        // PS需求：工程下有定额也有清单的，是否使用定额计价
        if (!project.isQuotaPricingType() && project.isListingLock() && !listings.isEmpty() && quotas.isEmpty())
        {
            DialogAssistant.openInfomation("当前只选择了清单，由于工程清单锁定，因此无法调整工程量。");
            return false;
        }

        StringBuffer buffer = new StringBuffer();
        if (checkQtyLock(shell, project, buffer))
        {
            return false;
        }

        return true;
    }

    /**
     * Flattens the selection and removes duplicates with contains, which is a linear search per
     * item. Listings and quotas are added once; every item is also passed to the caption
     * expansion, which does nothing for non-Caption items.
     */
    private List<BaseItem> buildNeedBatchSetQtyItems(List<BaseItem> items)
    {
        List<BaseItem> srcs = new ArrayList<BaseItem>();
        if (CollectionUtil.isEmpty(items))
        {
            return srcs;
        }
        for (BaseItem item : items)
        {
            if (!(item instanceof Listing || item instanceof Quota))
            {
                buildBatchSetQtyCaptionItems(srcs, item);
                continue;
            }
            if (!srcs.contains(item))
            {
                srcs.add(item);
            }
            buildBatchSetQtyCaptionItems(srcs, item);
        }
        
        return srcs;
    }

    @SuppressWarnings("unchecked")
    private void buildBatchSetQtyCaptionItems(List<BaseItem> srcs, BaseItem item)
    {
        // The expansion goes one level down: it adds a caption's calc children and the quotas
        // under any listing child. Captions nested among those children are added but not
        // expanded.
        if (item instanceof Caption)
        {
            Caption caption = (Caption) item;
            List<BaseItem> children = caption.getCalcChildren();
            if (CollectionUtil.isEmpty(children))
            {
                return;
            }

            for (BaseItem child : children)
            {
                if (!srcs.contains(child))
                {
                    srcs.add(child);
                }
                if (!(child instanceof Listing))
                {
                    continue;
                }
                Listing listing = (Listing) child;
                List<BaseItem> quotas = listing.getChildItemByClass(new Class[] {Quota.class});
                if (CollectionUtil.isEmpty(quotas))
                {
                    continue;
                }
                for (BaseItem baseItem : quotas)
                {
                    if (!srcs.contains(baseItem))
                    {
                        srcs.add(baseItem);
                    }
                }
            }
        }
    }
}
