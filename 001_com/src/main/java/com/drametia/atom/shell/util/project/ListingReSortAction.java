/*
 * Renumbers listings under a selected cost item, ordering them by display code or by id. run
 * builds a comparator from sortType and passes sortCostItem to resortListing. resortListing finds
 * the owning Project and stops on a listing lock or an order lock. A Caption is sorted through
 * resortByCaption and sortListing, which reorder and renumber its listings. Any other node goes to
 * resortBySpec, which gets its GrpListing and StepCost ranges from getSortItems and sorts each
 * range. Command history is disposed before changes because they cannot be undone. Listing numbers
 * are then regenerated through CalcUtil.regenListingGSno, and the project is marked dirty.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * 清单重新排序
 * 
 */
public class ListingReSortAction extends Action {

    /**
     * 清单排序类型
     * 
     */
    public enum LISTING_SORT_TYPE {
        /**
         * 清单排序 按照清单编码
         */
        LISTING_DISP_CODE("\u6e05\u5355\u6309\u7f16\u7801\u91cd\u65b0\u6392\u5e8f"),
        /**
         * 清单排序 按照清单录入顺序
         */
        LITING_ID("\u6e05\u5355\u6309\u8f93\u5165\u987a\u5e8f\u6392\u5e8f");
        
        /**
         * The display name is also what getText returns as the action label.
         */
        private String sortName;
        private LISTING_SORT_TYPE(String sortName) {
            this.sortName = sortName;
        }
        
        /**
         * @return sortName
         */
        public String getSortName() {
            return sortName;
        }
        
        /**
         * 根据不同排序类型判断器
         * 
         * @param sortType
         * @return
         */
        public static Comparator<BaseItem> getComparator(LISTING_SORT_TYPE sortType) {
            // Any other value, including null, falls through to ordering by id.
            if (sortType == LISTING_DISP_CODE) {
                return new ListingDispCodeCompare();
            }
            
            // 默认按照录入顺序排序
            return new ListingIDCompare();
        }
    }
    
    /**
     * 按照清单的编码排序
     * 
     */
    private static class ListingDispCodeCompare implements Comparator<BaseItem> {
        @Override
        public int compare(BaseItem o1, BaseItem o2) {
            // Non-Listing pairs compare as equal, so the stable Collections.sort keeps their
            // relative order.
            if (!(o1 instanceof Listing) || ! (o2 instanceof Listing)) {
                return 0;
            }
            
            Listing l1 = (Listing)o1;
            Listing l2 = (Listing)o2;
            String code0 = l1.getDispCode();
            String code1 = l2.getDispCode();
            // Null codes sort first: (null, "01") gives -1, ("01", null) gives 1, and two nulls
            // give 0.
            if (code0 == null) {
                return code1 == null ? 0 : -1;
            }
            if (code1 == null) {
                return 1;
            }
            
            // The comparison is lexicographic, so "10" sorts before "9".
            return code0.compareTo(code1);
        }
    }
    
    /**
     * 按照清单的ID排序
     * 
     */
    private static class ListingIDCompare implements Comparator<BaseItem> {

        @Override
        public int compare(BaseItem o1, BaseItem o2) {
            if (!(o1 instanceof Listing) || ! (o2 instanceof Listing)) {
                return 0;
            }
            
            Listing l1 = (Listing)o1;
            Listing l2 = (Listing)o2;
            long code0 = l1.getId();
            long code1 = l2.getId();
            // Long.compare avoids the overflow a subtraction cast to int could cause with large
            // ids.
            return Long.compare(code0, code1);
        }
    }
    
    /**
     * Defaults to display-code order; with sortType set to null, run does nothing and getText
     * falls back to the superclass text.
     */
    private LISTING_SORT_TYPE sortType = LISTING_SORT_TYPE.LISTING_DISP_CODE;
    /**
     * The node the action works on; when it is null, resortListing returns at once.
     */
    private CostItem sortCostItem;

    /**
     * @return sortType
     */
    public LISTING_SORT_TYPE getSortType() {
        return sortType;
    }

    /**
     * @param sortType 要设置的 sortType
     */
    public void setSortType(LISTING_SORT_TYPE sortType) {
        this.sortType = sortType;
    }
    
    /**
     * @return sortCostItem
     */
    public CostItem getSortCostItem() {
        return sortCostItem;
    }

    /**
     * @param sortCostItem 要设置的 sortCostItem
     */
    public void setSortCostItem(CostItem sortCostItem) {
        this.sortCostItem = sortCostItem;
    }

    @Override
    public void run() {
        if (sortType == null) {
            return;
        }
        
        // A fresh comparator is built on each run from the current sortType.
        resortListing(sortCostItem, LISTING_SORT_TYPE.getComparator(sortType));
    }
    
    @Override
    public String getText() {
        if (sortType == null) {
            return super.getText();
        }
        return sortType.getSortName();
    }

    /**
     * 通过费用节点查找该费用节点所属的工程，重新为该课题下的清单进行序号的重新编排(以上下逻辑关系来排序)
     * 
     * @param costItem
     * @param comparator 序号排序规则
     */
    private void resortListing(CostItem costItem, Comparator<BaseItem> comparator) {
        if (costItem == null) {
            return;
        }
        IBaseItem root = costItem.getRoot();
        // Items outside a Project are ignored without any message.
        if (! (root instanceof Project)) {
            return;
        }
        Project project = (Project)root;
        
        // 清单锁定和记录锁定的，不进行重新排序
        if (project.isListingLock()) {
            // Both lock checks come before any confirmation, so a locked project never reaches a
            // dialog or loses its command history.
            String message = "\u5f53\u524d\u5904\u4e8e\u6e05\u5355\u9501\u5b9a\u72b6\u6001\uff0c\u82e5\u8981\u91cd\u65b0\u6392\u5e8f\u6e05\u5355\uff0c\u8bf7\u5148\u89e3\u9664\u9501\u5b9a\u72b6\u6001\u3002";
            DialogAssistant.openInfomation(message);
            return;
        }
        
        if (project.isListingOrderLock()) {
            String message = "\u6e05\u5355\u987a\u5e8f\u5df2\u9501\u5b9a\uff0c\u82e5\u8981\u91cd\u65b0\u6392\u5e8f\u6e05\u5355\uff0c\u8bf7\u5148\u89e3\u9664\u9501\u5b9a\u6e05\u5355\u987a\u5e8f\u72b6\u6001\u3002";
            DialogAssistant.openInfomation(message);
            return;
        }
        
        // The shell is used only for the range dialog opened from getSortItems.
        Shell shell = ShellUtils.getActiveShell();
        
        if (costItem instanceof Caption) {
            Caption caption = (Caption)costItem;
            // 检查当前课题下是否存在清单，若没有则无需操作
            List<Listing> listings = caption.getRelatedListing();
            // When no related listings exist, the user is told, and history is not disposed.
            if (CollectionUtil.isEmpty(listings)) {
                DialogAssistant.openInfomation("\u5f53\u524d\u8282\u70b9\u4e0b\u6ca1\u6709\u6e05\u5355\uff0c\u65e0\u6cd5\u91cd\u65b0\u6392\u5e8f\u3002");
                return;
            }
            // The order is confirm, then dispose history, then sort; cancelling leaves everything
            // as it was.
            if (!DialogAssistant.openConfirm("\u6e05\u5355\u91cd\u65b0\u6392\u5e8f\u64cd\u4f5c\u4e0d\u53ef\u6062\u590d\uff0c\u786e\u5b9a\u8fdb\u884c\u91cd\u65b0\u6392\u5e8f\uff1f")) {
                return;
            }
            
            // 清空项目命令历史记录
            CommandHistoryManager.getInstance().disposeHistory(caption.getRoot());
            
            // 重新排序
            resortByCaption(caption, comparator);
        } else {
            // 检查节点下是否存在清单，若没有则无需操作
            List<Listing> listings = costItem.getChildrenByClass(Listing.class);
            // Only the emptiness check is done here; the actual ranges come from getSortItems.
            if (listings.isEmpty()) {
                DialogAssistant.openInfomation("\u5f53\u524d\u8282\u70b9\u4e0b\u6ca1\u6709\u6e05\u5355\uff0c\u65e0\u6cd5\u91cd\u65b0\u6392\u5e8f\u3002");
                return;
            }
            
            // 按照指定的规则进行重新排序
            resortBySpec(shell, costItem, comparator);
        }
        
        // 重新生成工程的清单序号
        CalcUtil.regenListingGSno(project);
        
        // 设置为修改脏状态
        ProjectViewUtils.setActiveDirty(true);
    }
    
    /**
     * 按照指定的范围进行重新排序
     * 
     * @param shell
     * @param costItem
     * @param comparator
     */
    private void resortBySpec(Shell shell, CostItem costItem, Comparator<BaseItem> comparator) {
        // 清单选定的作用范围
        boolean chkRange = ! (costItem instanceof Caption) && ! (costItem instanceof GrpListing)
            && ! (costItem instanceof StepCost);
        // chkRange is false for GrpListing and StepCost, which only get a confirm box. A null
        // result from cancelling returns from this method only, so resortListing still regenerates
        // numbers and marks the project dirty.
        List<BaseItem> result = getSortItems(shell, costItem, chkRange);
        if (CollectionUtil.isEmpty(result)) {
            return;
        }
        
        // 逐个范围进行清单的重新排序序号
        for (BaseItem item : result) {
            // 不存在子项数据，不存在可排序部分
            if (!item.hasChildren()) {
                continue;
            }
            
            // 子项是清单，直接按照规则进行排序
            if (item.getItem(0) instanceof Listing) {
                List<BaseItem> listingList = item.getChildren();
                // The type of the first child decides the path, and the cast below requires all
                // children to be listings. Example: ids 7, 3, 5 sort to 3, 5, 7 and get sno 1, 2,
                // 3.
                Collections.sort(listingList, comparator);
                int sno = 1;
                for (BaseItem baseItem : listingList) {
                    ((Listing)baseItem).setSno(sno++);
                }
                continue;
            }
            
            // 按照节点下的课题，逐一排序
            int level = 1;
            // Unit-cost nodes use level 0 and others level 1 when collecting sub items through
            // CalcUtil.getItems.
            if (CostItemUtil.isUnitCost(item)) {
                level = 0;
            }
            
            List<CostItem> subItems = CalcUtil.getItems((CostItem)item, level);
            for (CostItem subItem : subItems) {
                // Only Caption sub items are sorted; any other kind is skipped.
                if (! (subItem instanceof Caption)) {
                    continue;
                }
                
                // 标题再调用该方法进行排序
                resortByCaption((Caption)subItem, comparator);
            }
        }
    }
    
    /**
     * 按照不同规则，选取不同数据
     * 
     * @param shell
     * @param costItem
     * @param chkRange 是否检查作用范围，若为true则弹出范围选择框，若为false则只弹出确认框
     * @return
     */
    private List<BaseItem> getSortItems(Shell shell, CostItem costItem, boolean chkRange) {
        
        // Both default to true, so the confirm-only path keeps GrpListing and StepCost ranges
        // alike.
        boolean includeGrpListing = true;
        boolean includeStepCost = true;
        if (chkRange) {
            ResortListingDialog dialog = new ResortListingDialog(shell);
            // Cancelling returns null before the history is disposed.
            if (dialog.open() != Window.OK) {
                return null;
            }
            
            // 是否选取GrpListing和StepCost
            includeGrpListing = dialog.isIncludeGrpListing();
            includeStepCost = dialog.isIncludeStepCost();
        }
        else if (!DialogAssistant.openConfirm("\u6e05\u5355\u7f16\u7801\u91cd\u65b0\u6392\u5e8f\u64cd\u4f5c\u4e0d\u53ef\u6062\u590d\uff0c\u786e\u5b9a\u8fdb\u884c\u91cd\u65b0\u6392\u5e8f\uff1f")) {
            return null;
        }
        
        // 清空项目命令历史记录
        CommandHistoryManager.getInstance().disposeHistory(costItem.getRoot());
        
        // 若节点是GrpListing或StepCost，则该节点直接为排序范围，否则找到节点下的GrpListing和StepCost节点
        List<BaseItem> result = new ArrayList<BaseItem>();
        // A GrpListing or StepCost node is itself the only range.
        if ( (costItem instanceof GrpListing) || (costItem instanceof StepCost)) {
            result.add(costItem);
        }
        else {
            // 找出所有GrpListing和StepCost节点
            Class[] searchClass = {GrpListing.class, StepCost.class};
            // result now refers to the list returned by the search, and the filter below removes
            // from that list.
            result = costItem.getChildItemByClass(searchClass, searchClass);
        }
        
        // 不存在可重新排序的范围
        if (CollectionUtil.isEmpty(result)) {
            // An empty or null result is returned as is, without filtering.
            return result;
        }
        
        // 根据作用范围选择，过滤目前选定的范围
        Iterator<BaseItem> iterator = result.iterator();
        while (iterator.hasNext()) {
            BaseItem next = iterator.next();
            
            // 不包含GrpListing
            if (next instanceof GrpListing && !includeGrpListing) {
                iterator.remove();
            }
            // 不包含StepCost
            if (next instanceof StepCost && !includeStepCost) {
                iterator.remove();
            }
        }
        
        return result;
    }
    
    /**
     * 以标题为参照，进行重新排序<br>
     * 若存在下级标题，则深度循环
     * 
     * @param caption
     * @param comparator
     */
    private void resortByCaption(Caption caption, Comparator<BaseItem> comparator) {
        List<BaseItem> directChildren = caption.getDirectChildren();
        if (CollectionUtil.isEmpty(directChildren)) {
            return;
        }
        
        // Only the first child is checked; sortListing then casts every child to Listing, so
        // captions must not mix listings with other children.
        if (directChildren.get(0) instanceof Listing) {
            sortListing(caption, directChildren, comparator);
            return;
        }
        
        // 存在下级标题，深度进入下级标题进行排序
        for (BaseItem baseItem : directChildren) {
            if (baseItem instanceof Caption) {
                // Recursion descends once per level of caption nesting, and only through Caption
                // children.
                resortByCaption((Caption)baseItem, comparator);
            }
        }
    }
    
    /**
     * 根据选择的排序顺序，进行重新排序
     * 
     * @param caption
     * @param directChildren 当前标题下的所有直接子项
     * @param comparator
     */
    private void sortListing(Caption caption, List<BaseItem> directChildren, Comparator<BaseItem> comparator) {
        // 直接子节点存在清单，则直接按照规则排序
        if (CollectionUtil.isEmpty(directChildren)) {
            return;
        }
        
        // 在该范围内进行重新排序
        Collections.sort(directChildren, comparator);
        
        // Numbering restarts at 1 for each caption.
        int sno = 1;
        for (BaseItem baseItem : directChildren) {
            ((Listing)baseItem).setSno(sno++);
        }
    	
        // 对同级排序后，再在标题的所有者中处理好位置
        BaseItem owner = (BaseItem)caption.getOwner();
        // The sorted listings are written back into the owner's child list right after the
        // caption. Example: caption at index 4 with 3 listings overwrites indices 5, 6 and 7 with
        // sorted entries 0, 1 and 2.
        int position = owner.indexOf(caption);
        int start = position + 1;
        int end = position + directChildren.size();
        List<BaseItem> origChildren = owner.getChildren();
        // This requires the caption's direct children to sit contiguously right after it in the
        // owner's list; otherwise other entries would be overwritten.
        for (int index = start; index<=end; index++) {
			int outPos = index - start;
			BaseItem child = directChildren.get(outPos);
			origChildren.set(index, child);
        }
    }
    
}
