/*
 * Base action for the listing grid that holds the owning composite, its tree viewer and an
 * optional selected cost item, and supplies helpers used by copy, cut, paste and insert
 * operations. The helpers clear selection flags recursively and reduce a user selection to a
 * consistent list of items to copy or cut. They also resolve the grid's focused row to the
 * BaseItem an operation should target and compute the child index where pasted or inserted items
 * go. The focus-based helpers read the grid's focus item at call time, so their results follow the
 * current focus.
 */
package com.drametia.atom.shell.speclisting.gridcomposite;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.cost.extend.builder.ListingUnderCaptionGridItemCreator;
import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;
import com.drametia.basic.ui.action.HAction;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * 清单表格基础操作父类
 * 
 *
 */
public class ListingGridCRUDAction extends HAction {

    /** 父容器组件 */
    protected ListingGridComposite listingGridComposite;

    /** 树形Viewer */
    protected GridTreeViewer gridTreeViewer;

    /** 当前获得焦点的对象数据 */
    protected CostItem selCostItem;

    /**
     * 构造器 - 默认
     * 
     * @param listingGridComposite 清单表格界面组件
     */
    public ListingGridCRUDAction(ListingGridComposite listingGridComposite) {
        super();
        this.listingGridComposite = listingGridComposite;
        this.gridTreeViewer = listingGridComposite.getGridTreeViewer();
    }

    /**
     * 构造器 - 默认
     * 
     * @param listingGridComposite 清单表格界面组件
     * @param selCostItem 成本对象
     */
    public ListingGridCRUDAction(ListingGridComposite listingGridComposite, CostItem selCostItem) {
        // Delegates to the one-argument constructor, so the viewer is taken from the composite
        // before the cost item is stored.
        this(listingGridComposite);
        this.selCostItem = selCostItem;

    }

    /******************************************************************************************
     *                                 提供内容访问组件
     ****************************************************************************************** */
    /**
     * 获取表格树选择组件
     * 
     * @return 表格树选择组件
     */
    public GridTreeViewer getGridTreeViewer() {
        return gridTreeViewer;
    }

    /**
     * 设置表格树选择组件
     * 
     * @param gridTreeViewer 表格树选择组件
     */
    public void setGridTreeViewer(GridTreeViewer gridTreeViewer) {
        this.gridTreeViewer = gridTreeViewer;
    }

    /**
     * 获取当前选择的成本类对象
     * 
     * @return 当前选择的成本类对象
     */
    public CostItem getSelCostItem() {
        return selCostItem;
    }

    /**
     * 设置当前选择的成本类对象
     * 
     * @param selCostItem 当前选择的成本类对象
     */
    public void setSelCostItem(CostItem selCostItem) {
        this.selCostItem = selCostItem;
    }

    /**
     * 递归清除源选择样式
     * 
     * @param baseItem
     */
    private void deepClearSelect(BaseItem baseItem) {
        // Depth-first: each node is cleared before its children, and leaves end the recursion.
        baseItem.setSelected(false);
        if (baseItem.hasChildren()) {
            List<BaseItem> children = baseItem.getChildren();
            for (BaseItem child : children) {
                deepClearSelect(child);
            }
        } else {
            return;
        }
    }

    /**
     * 清除原选择样式
     * 
     * @param items
     */
    protected void clearSrcSelectIfNeed(List<? extends BaseItem> items) {
        // Every item and all its descendants are cleared, whatever their current state.
        for (BaseItem baseItem : items) {
            deepClearSelect(baseItem);
        }
    }

    /**
     * 根据选择列表，创建需要剪切或拷贝的列表
     * 
     * @param items 用户选择列表
     * @return 草稿副本列表 业务可能需要进行清除源
     */
    protected List<BaseItem> buildNeedCopyOrCutItems(List<BaseItem> items) {
        List<BaseItem> srcs = new ArrayList<BaseItem>();

        // A new list is always returned; when CollectionUtil reports the input empty, the list
        // stays empty.
        if (CollectionUtil.isEmpty(items)) {
            return srcs;
        }

        int capLevel = -1;
        for (BaseItem item : items) {
            // 第一次添加
            if (CollectionUtil.isEmpty(srcs)) {
                // The first selected item is always kept, and its class becomes the reference that
                // later items are checked against.
                srcs.add(item);
            } else {

                // 不包含情况分两步进行，先是列表内不包含，再者是同级拷贝，类型不同，过滤。在是同级选择情况下，相同层级的草稿加入列表
                if (!srcs.contains(item)) {
                    // Later items are dropped when already collected or when their class differs
                    // from the first item's class.
                    if (srcs.get(0).getClass() != item.getClass()) {
                        continue;
                    }
                    if ((item instanceof Caption)) {
                        Caption caption = (Caption) item;
                        // The first Caption seen fixes capLevel, and captions at any other level
                        // are skipped, so the result spans a single caption level.
                        if (capLevel < 0) {
                            capLevel = caption.getLevel();
                        } else if (caption.getLevel() != capLevel) {
                            continue;
                        }
                    }

                    // 加入列表
                    srcs.add(item);
                }
            }

            // Each kept Caption, including one already collected as another caption's related
            // child, then pulls in any related children not yet present, and these may differ in
            // class from the first item. Example: caption A at level 1 with related children L1
            // and L2, then caption B at level 2, gives [A, L1, L2].
            if ((item instanceof Caption)) {
                Caption caption = (Caption) item;
                if (capLevel < 0) {
                    capLevel = caption.getLevel();
                } else if (caption.getLevel() != capLevel) {
                    continue;
                }

                // 判断是否有其它层级的清单需要添加
                List<BaseItem> children = caption.getRelatedChildren();
                if (!CollectionUtil.isEmpty(children)) {
                    for (BaseItem child : children) {
                        if (!srcs.contains(child)) {
                            srcs.add(child);
                        }
                    }
                }
            }
        }
        return srcs;
    }

    /**
     * 获取当前Grid表格焦点行数据信息
     * 
     * @param gridTreeViewer Grid表格树形控件
     * @return 当前表格表格焦点数据信息，若当前没有焦点数据返回null
     */
    protected Object getGridFocusData(GridTreeViewer gridTreeViewer) {
        Object focusData = null;
        // Returns the focused row's raw data, which may be a creator placeholder rather than a
        // BaseItem, or null when no row has focus.
        GridItem item = gridTreeViewer.getGrid().getFocusItem();
        if (item != null) {
            focusData = item.getData();
        }
        return focusData;
    }

    /**
     * 获取当前有效的焦点对象信息BaseItem
     * 
     * @param grid
     * @return
     */
    protected BaseItem getCurrentFocusItemData(Grid grid) {
        GridItem item = grid.getFocusItem();
        if (item != null) {
            Object itemData = item.getData();
            // BaseItem rows are returned as they are, and the ListingUnderCaptionGridItemCreator
            // test comes before the general GridItemCreator one, so such rows resolve to their
            // caption rather than their owner.
            if (itemData instanceof BaseItem) {
                return (BaseItem) itemData;
            } else if (itemData instanceof ListingUnderCaptionGridItemCreator) {
                return ((ListingUnderCaptionGridItemCreator) itemData).getCaption();
            } else if (itemData instanceof GridItemCreator) {
                GridItemCreator gridItemCreator = (GridItemCreator) itemData;
                BaseItem owner = gridItemCreator.getOwner();
                // 针对补充子目，创建项的Owner进行处理
                if (CostItemUtil.isQuotaPricingType(owner)
                        && (gridItemCreator.getCreateType() == Quota.class)) {
                    Class<?> currentClipClassType = ClipBoardManager.getInstance()
                            .getCurrentClipClassType();
                    Listing lst = (Listing) owner;
                    if (currentClipClassType == Caption.class) {

                        // 若是一级清单，作用到分部外，否在是左侧的最后一个清单
                        if ((lst.getLevel() == 1) && (lst.subSize() == 0)) {
                            return (BaseItem) lst.getOwner();
                        }
                        return lst.getLogicOwner(); // 作用到右侧最后一个，或者直接逻辑父级
                    }
                }
                return owner;
            }
        }
        // Null when no row has focus or its data is none of the handled types.
        return null;
    }

    /**
     * 粘贴插入位置
     * 
     * @param item 粘贴对象
     * @return 粘贴对象的位置
     */
    protected int getPasteIndex(BaseItem item, Grid grid) {
        GridItem focusItem = grid.getFocusItem();
        // 补充对象需要特殊对待
        if (focusItem != null) {
            Object focusData = focusItem.getData();
            if (focusData instanceof ListingUnderCaptionGridItemCreator) {
                ListingUnderCaptionGridItemCreator creator = (ListingUnderCaptionGridItemCreator) focusData;
                // A creator's insert position takes precedence unless it is -1.
                int pos = creator.getInsertListingPos();
                if (pos != -1) {
                    return pos;
                }
            }
        }

        // 分部插入到其自身及关联子级之后
        if (item instanceof Caption) {
            // A Caption is pasted after itself and its related children: a caption at index 2 in
            // its owner with 3 related children gives 2 + 1 + 3 = 6.
            BaseItem owner = (BaseItem) item.getOwner();
            int indexOf = owner.indexOf(item);
            indexOf = indexOf + 1 + item.getRelatedChildren().size();
            return indexOf;
        }
        // 非分部直接使用自有列表个数即可，不需要考察排他子项
        else {
            // Any other item returns its own child count, which places the pasted item after its
            // existing children.
            return item.subSize();
        }
    }

    /**
     * 插入位置判断
     * 
     * @param grid 表格树
     * @param item 插入对象 - 分部工程
     * @return 分部工程的位置
     */
    protected int getInsertIndex(Grid grid, BaseItem item) {
        GridItem focusItem = grid.getFocusItem();
        // 补充对象需要特殊对待
        if (focusItem != null) {
            Object focusData = focusItem.getData();
            if (focusData instanceof ListingUnderCaptionGridItemCreator) {
                ListingUnderCaptionGridItemCreator creator = (ListingUnderCaptionGridItemCreator) focusData;
                int pos = creator.getInsertListingPos();
                if (pos != -1) {
                    return pos;
                }
            }
        }

        // 分部插入到其自身所在位置
        if (item instanceof Caption) {
            BaseItem owner = (BaseItem) item.getOwner();
            // Unlike getPasteIndex, a Caption returns its own index, so a caption at index 2
            // yields 2 and the new item goes in front of it.
            int indexOf = owner.indexOf(item);
            return indexOf;
        }
        // 非分部直接使用自有列表个数即可，不需要考察排他子项
        else {
            // Non-caption items again return their child count, placing the new item last among
            // its children.
            return item.subSize();
        }
    }

}
