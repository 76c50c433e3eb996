package com.drametia.atom.shell.ui.checkTree;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * <p>Title: CheckTreeContentProvider</p> 
 * <p>Description: 清单树形状的内容提供商</p> 
 */
public class CheckTreeContentProvider implements ITreeContentProvider {

    /**
     * Returns the root element(s) of the tree.
     *
     * <p>Description: root 不包含在里面</p>
     */
    @Override
    public Object[] getElements(Object inputElement) {

        // Collections and arrays are shown as given. A CostItem input is not shown itself; its
        // children become the top-level nodes.
        if (inputElement instanceof Collection) {
            return ((Collection<?>)inputElement).toArray();
        }
        else if (inputElement instanceof CostItem) {
            return getChildren(inputElement);
        }

        else if (inputElement instanceof Object[]) {
            return (Object[])inputElement;
        }
        return new Object[0];
    }

    /**
     * Returns the child elements of the given parent element.
     *
     * @return {@link Object[]}
     */
    @Override
    public Object[] getChildren(Object parentElement) {

        if (!(parentElement instanceof CostItem)) {
            return new Object[0];
        }
        CostItem costItem = (CostItem)parentElement;

        List<BaseItem> children = costItem.getChildren();
        // A null or empty child list gives an empty array, so this path never hands null to the
        // viewer.
        if (CollectionUtil.isEmpty(children)) {
            return new Object[0];
        }
        // 非单价的,ok,直接返回
        if (!CostItemUtil.isUnitCost(costItem)) {
            // Outside unit-cost mode a SpecListing is a leaf, which matches hasChildren.
            if (costItem instanceof SpecListing) {
                return new Object[0];
            }
            else {
                return children.toArray();
            }
        }
        // 单价时,把分部,子目,序号等过滤掉
        // UnitProject: 跳过第一层,直接取孙节点
        if (costItem instanceof UnitProject) {
            // In unit-cost mode only the first child of a UnitProject is used and its own children
            // become the visible level. Any further children are not shown, and a null grandchild
            // list returns null.
            List<BaseItem> grandson = children.get(0).getChildren();
            return grandson == null ? null : grandson.toArray();
        }

        if (costItem instanceof GrpListing || costItem instanceof StepCost) {
            // Only Caption children of GrpListing and StepCost are shown; every other child type
            // is hidden.
            List<Caption> captions = costItem.getChildrenByClass(Caption.class);
            return captions == null ? null : captions.toArray();
        }

        else if (costItem instanceof Caption) {
            // In unit-cost mode a Caption is a leaf, which matches hasChildren.
            return new Object[0];
        }
        else {
            return children.toArray();
        }
    }

    /**
     * Returns whether the given element has children.
     *
     * @return {@link boolean}
     */
    @Override
    public boolean hasChildren(Object element) {

        if (!(element instanceof CostItem)) {
            return false;
        }
        CostItem item = (CostItem)element;

        // These leaf rules must stay in step with getChildren, or the viewer draws expand arrows
        // that open onto nothing.
        if (CostItemUtil.isUnitCost(item)) {
            if (item instanceof Caption) {
                return false;
            }
        }
        else {
            if (element instanceof SpecListing) {
                return false;
            }
        }

        return item.hasChildren();
    }

    /**
     * Returns the parent for the given element, or <code>null</code> indicating that the parent can't be computed.
     * In this case the tree-structured viewer can't expand a given node correctly if requested.
     *
     * @return {@link Object}
     */
    @Override
    public Object getParent(Object element) {

        if (element instanceof CostItem) {
            // The owner is reported as the parent, and the viewer uses it to reveal and expand
            // items.
            return ((CostItem)element).getOwner();
        }
        return null;
    }

    /**
     * Disposes of this content provider.
     */
    @Override
    public void dispose() {

        // Nothing to do
    }

    /**
     * Notifies this content provider that the given viewer's input has been switched to a different element.
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

        // Nothing to do
    }

}
