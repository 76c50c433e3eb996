/*
 * Shapes the cost preview tree from a virtual Project root whose first child, chosen in
 * inputChanged, becomes the preview project. That project's unit-cost and quota-pricing flags then
 * decide the shape of every level. getChildren goes through getElements, so every node is expanded
 * by getExpendAll. Quotas are leaves, captions list their direct children, group listings and step
 * costs take items from CalcUtil.getItems at level 0 or 1, and a unit project in unit-cost mode
 * shows its first child's children. In quota pricing, listings are replaced by their own children.
 */
package com.drametia.atom.shell.yjtj.grid;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.core.costlib.costitem.flat.FlatCostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class PreviewCostContentProvider implements IStructuredContentProvider, ITreeContentProvider {


    /** 预览对象（不一定是根） */
    private Project project;

    /**
     * Non-CostItem input gives null. The same method also yields every node's children through
     * getChildren.
     */
    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof CostItem) {
            return getExpendAll(inputElement);
        }
        return null;
    }

    /**
     * 取得节点的下级项
     */
    private Object[] getExpendAll(Object inputElement) {
        // Quotas give an empty array, and other items with no children give null.
        CostItem costItem = (CostItem) inputElement;

        if (costItem instanceof Quota) {
            // 定额不展开
            return new Object[0];
        }

        if (costItem instanceof Caption) {
            return getElementsByCaption((Caption) costItem);
        } else if ((costItem instanceof GrpListing) || (costItem instanceof StepCost)) {
            // Unit-cost trees pass level 0 to CalcUtil.getItems, and other trees pass level 1.
            if (isUnit(costItem)) {
                return getElementsByLevel(costItem, 0);
            } else {
                return getElementsByLevel(costItem, 1);
            }
        }

        List<BaseItem> children = costItem.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            return null;
        }
        if (!isUnit(costItem)) {
            return children.toArray();
        }

        // Only the first child's children appear; other children of the unit project are not
        // listed.
        if ((costItem instanceof UnitProject)) {
            // 单位工程跳过一层，直接取第一个子项的下级
            List<BaseItem> grandson = children.get(0).getChildren();
            return grandson == null ? null : grandson.toArray();
        }

        return children.toArray();
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof CostItem) {
            return ((CostItem) element).getOwner();
        }
        return null;
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        return getElements(parentElement);
    }

    /**
     * Returns an empty array when CalcUtil finds nothing. The first item decides the case: a
     * Caption at a level above 0 returns the list unchanged. In quota pricing with a leading
     * Listing, every Listing is replaced by its children and items that are not Listings are
     * dropped, so [L1(q1, q2), L2 with none] gives [q1, q2].
     */
    private Object[] getElementsByLevel(CostItem parent, int level) {
        List<CostItem> items = CalcUtil.getItems(parent, level);

        List<Object> elements = new ArrayList<Object>();
        if (CollectionUtil.isEmpty(items)) {
            return elements.toArray();
        }
        elements = CollectionUtil.castUp(items, Object.class);

        if ((elements.get(0) instanceof Caption) && level > 0) {
            return elements.toArray();
        }

        if (isQuotaCalcType(parent) && (elements.get(0) instanceof Listing)) {
            List<Object> result = new ArrayList<Object>();
            for (CostItem costItem : items) {
                if (costItem instanceof Listing) {
                    List<BaseItem> children = costItem.getChildren();
                    if (CollectionUtil.isEmpty(children)) {
                        continue;
                    }
                    result.addAll(children);
                }
            }
            return result.toArray();
        }
        return elements.toArray();
    }

    /**
     * In quota pricing each direct Listing is replaced by its children and other items stay in
     * order, so [L1(q1), C, L2 with none] gives [q1, C]. Otherwise the direct children are
     * returned unchanged. No direct children gives an empty array.
     */
    private Object[] getElementsByCaption(Caption parent) {
        List<Object> result = new ArrayList<Object>();
        if (isQuotaCalcType(parent)) {
            List<BaseItem> directChildren = parent.getDirectChildren();
            if (CollectionUtil.isEmpty(directChildren)) {
                return result.toArray();
            }
            for (BaseItem baseItem : directChildren) {
                if (baseItem instanceof Listing) {
                    if (baseItem.hasChildren()) {
                        result.addAll(baseItem.getChildren());
                    }
                } else {
                    result.add(baseItem);
                }
            }
            return result.toArray();
        }
        List<BaseItem> children = parent.getDirectChildren();
        if (CollectionUtil.isEmpty(children)) {
            return result.toArray();
        }
        result.addAll(children);
        return result.toArray();
    }

    @SuppressWarnings("unused")
    private SpecListing getFirstSpeclisting(CostItem costItem) {
        if (costItem instanceof UnitProject) {
            UnitProject unitProject = (UnitProject) costItem;
            List<SpecListing> speclistings = unitProject.getChildrenByClass(SpecListing.class);
            if (CollectionUtil.isEmpty(speclistings)) {
                return null;
            }
            return speclistings.get(0);
        }
        return null;
    }

    @SuppressWarnings("unused")
    private Object[] getCostTabItems(SpecListing specListing) {

        IScript object = specListing.getObjectByName("ZJHZ");
        if (!(object instanceof FlatCostTab)) {
            return null;
        }
        return ((FlatCostTab) object).getChildrenByClass(FlatCalcCostItem.class).toArray();
    }

    /**
     * Elements that are not CostItems never report children.
     */
    @Override
    public boolean hasChildren(Object element) {
        if (!(element instanceof CostItem)) {
            return false;
        }
        CostItem item = (CostItem) element;
        if (element instanceof Caption) {
            // 标题按关联子项判断是否有下级
            Caption cap = (Caption) element;
            return !CollectionUtil.isEmpty(cap.getRelatedChildren());
        }
        return item.hasChildren();
    }

    /**
     * 是否为单预算
     */
    private boolean isUnit(CostItem element) {
        // 优先按预览对象判断
        if (project != null) {
            // The project field stays null until inputChanged receives a Project. Once it is set,
            // every element gets the same answer.
            return project.isUnitCost();
        }
        // Without a preview project, each element is checked on its own through CostItemUtil.
        return CostItemUtil.isUnitCost(element);
    }

    /**
     * 是否为定额计价
     */
    private boolean isQuotaCalcType(CostItem element) {
        if (project != null) {
            return project.isQuotaPricingType();
        }
        // Without a preview project, each element is checked on its own through CostItemUtil.
        return CostItemUtil.isQuotaPricingType(element);
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // 输入为虚拟根时，取其第一个子项作为预览对象
        if (newInput instanceof Project) {
            // A first child that is not a Project makes the input itself the preview project.
            // Input that is not a Project leaves the field unchanged.
            BaseItem item = ((Project) newInput).getItem(0);
            if (item instanceof Project) {
                project = (Project) item;
            } else {
                project = (Project) newInput;
            }

        }

    }

    @Override
    public void dispose() {
    }

}
