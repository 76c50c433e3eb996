/*
 * Shows cost items in a check-box tree and keeps check and grey states consistent between parents
 * and children. setProvider puts CheckTreeContentProvider and CheckTreeLabelProvider on the
 * inherited treeViewer, and a bottom toolbar offers check all, uncheck all, expand all and
 * collapse. Checking moves downward through setChecked or updateChildrenItems and upward through
 * updateParentItems, where a parent turns grey when its children are mixed. getCheckedCostItems
 * reads the result back as the highest fully checked items, descending only through grey nodes.
 */
package com.drametia.atom.shell.ui.checkTree;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.tree.AbstractCheckTreeComposite;
import com.drametia.basic.ui.tree.TreeUtil;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.TreeItem;

/**
 * <p>Title: CommonCheckTreeComposite</p> 
 * <p>Description:普通复选树组合</p> 
 */
public class CommonCheckTreeComposite extends AbstractCheckTreeComposite {

    public CommonCheckTreeComposite(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    public void addListener2TreeViewer() {

        // 无操作
    }

    /**
     * <p>Description: 创建下面的工具条</p>
     */
    @Override
    public void createBottomPart(Composite parent) {
        // The toolbar spans the row; check all and uncheck all share one listener factory that
        // differs only in its boolean.
        ToolBar toolBar = WidgetFactory.createToolBar(parent);
        toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        WidgetFactory.createToolItem(toolBar, "全选", ShareIcons.getIcons("全选.png"),
                addSelectionListener(true));
        WidgetFactory.createToolItem(toolBar, "全不选", ShareIcons.getIcons("全不选.png"),
                addSelectionListener(false));
        WidgetFactory.createToolItem(toolBar, "展开", ShareIcons.getIcons("expandall.png"),
                expandListener());
        WidgetFactory.createToolItem(toolBar, "折叠", ShareIcons.getIcons("collapseall.png"),
                collapseListener());
    }

    /**
     * @return {@link SelectionListener}
     */
    private SelectionListener expandListener() {

        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                treeViewer.expandAll();
            }
        };

    }

    /**
     * @return {@link SelectionListener}
     */
    private SelectionListener collapseListener() {

        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // Collapsing everything and then expanding to level 2 leaves the top-level items
                // open with their direct children visible, instead of a fully folded tree.
                treeViewer.collapseAll();
                treeViewer.expandToLevel(2);

            }
        };
    }

    /**
     * @return {@link SelectionListener}
     */
    private SelectionListener addSelectionListener(final boolean checked) {

        return new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                doChecked(checked);

            }
        };
    }

    protected void doChecked(boolean checked) {

        // Only the top-level items are walked here, since setChecked recurses into each subtree;
        // an empty tree leaves nothing to do.
        TreeItem[] items = tree.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (TreeItem treeItem : items) {
            setChecked(treeItem, checked);
        }

    }

    public void setChecked(TreeItem item, boolean status) {

        // Every item in the subtree gets the same state with grey cleared, because a uniformly set
        // subtree has no mixed parents; only items already present in the widget are reached.
        item.setChecked(status);
        item.setGrayed(false);
        TreeItem[] items = item.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        for (TreeItem treeItem : items) {
            setChecked(treeItem, status);
        }
    }

    @Override
    public void createTopPart(Composite parent) {

        // 无操作

    }

    @Override
    public void setProvider() {

        treeViewer.setContentProvider(new CheckTreeContentProvider());
        treeViewer.setLabelProvider(new CheckTreeLabelProvider());
    }

    /**
     * <p>Description:设置显示的项目 costItem空时显示所有,准备用来查看项目/特殊清单用</p>
     * @param costItem
     */
    public void initCheckedItems(CostItem costItem) {

        TreeItem[] items = tree.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        // A null item or a Project checks every root with all descendants; any other item checks
        // only its matching tree item, and an item that is not found changes nothing.
        if (costItem == null || costItem instanceof Project) {
            // 显示所有
            for (TreeItem treeItem : items) {
                setChecked(treeItem, true);
            }
        }
        else {
            TreeItem findItemByData = TreeUtil.findItemByData(items, costItem);
            if (findItemByData == null) {
                return;
            }
            // The found item is checked first, its state is pushed down to its children, and only
            // then are the ancestors recomputed, because updateParentItems reads the checked state
            // of this item and its siblings.
            findItemByData.setChecked(true);
            // 选中自己后要更新所有子节点
            updateChildrenItems(findItemByData);
            updateParentItems(findItemByData.getParentItem());
        }
    }

    /**
     * Description:更新item的父结点</p>
     * @param parent
     */
    public void updateParentItems(TreeItem parent) {

        if (parent == null) {
            return;
        }

        // For example, one checked and one unchecked child make both flags true, so the parent
        // ends checked and grey; a checked but grey child also counts as unchecked, so grey
        // spreads upward; all unchecked children give an unchecked, non-grey parent. The call
        // repeats on each ancestor until getParentItem returns null above a root.
        TreeItem[] items = parent.getItems();
        boolean containsChecked = false;
        boolean containsUnchecked = false;
        for (TreeItem item : items) {
            containsChecked |= item.getChecked();
            // gray也算unChecked,不叠加
            containsUnchecked |= !item.getChecked() || item.getGrayed();
        }

        parent.setChecked(containsChecked);
        parent.setGrayed(containsChecked && containsUnchecked);
        updateParentItems(parent.getParentItem());
    }

    /**
     * Description:更新item的子结点</p>
     * @param parent
     */
    public void updateChildrenItems(TreeItem parent) {

        TreeItem[] items = parent.getItems();
        if (CollectionUtil.isEmpty(items)) {
            return;
        }

        boolean state = parent.getChecked();
        for (TreeItem item : items) {
            // Items with no data bound are skipped, and their subtrees are not visited.
            if (item.getData() == null) {
                continue;
            }
            // A child that already matches the parent and is not grey is left alone and its
            // subtree is not visited, so the items below it keep whatever states they had.
            if (item.getChecked() != state || item.getGrayed()) {
                item.setChecked(state);
                item.setGrayed(false);
                updateChildrenItems(item);
            }
        }
    }

    /**
     * Description:获取checked的节点</p>
     * @return {@link List<CostItem>}
     */
    public List<CostItem> getCheckedCostItems() {

        TreeItem[] treeItems = tree.getItems();
        if (CollectionUtil.isEmpty(treeItems)) {
            // Returns null, not an empty list, when the tree has no items.
            return null;
        }
        List<CostItem> items = CollectionUtil.createList(new CostItem[0]);
        for (TreeItem treeItem : treeItems) {
            getCheckedItem(items, treeItem);
        }
        return items;
    }

    private void getCheckedItem(List<CostItem> items, TreeItem treeItem) {

        // An unchecked item is dropped with its whole subtree; a checked, non-grey item stands for
        // its entire subtree, so only its own CostItem is added; a checked grey item is descended
        // into. For a grey parent with child A checked and child B unchecked, the result holds A
        // alone.
        if (!treeItem.getChecked()) {
            return;
        }
        if (!treeItem.getGrayed()) {
            Object data = treeItem.getData();
            if (data instanceof CostItem) {
                items.add((CostItem)data);
            }
            return;
        }

        TreeItem[] children = treeItem.getItems();
        if (CollectionUtil.isEmpty(children)) {
            return;
        }

        for (TreeItem child : children) {
            getCheckedItem(items, child);
        }
    }

}
