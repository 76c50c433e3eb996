/*
 * Feeds a JFace tree with a project's cost-item hierarchy and picks, per item type, which
 * descendants appear. A Project input is remembered, or its first child is remembered if that
 * child is itself a Project. That remembered project decides whether every node is shown in
 * unit-cost mode. Without it, each item is tested on its own. In that mode, unit projects show
 * their first child's children, grouped listings and step costs show items from CalcUtil, and
 * captions show nothing. Otherwise spec listings are leaves. Only projects and sub-projects report
 * expandable.
 */
package com.drametia.atom.shell.project.combine;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CombineProjectContentProvider implements IStructuredContentProvider,
    ITreeContentProvider
{
    /** 原始工程 */
    private Project project;

    /** {@inheritDoc} */
    @Override
    public Object[] getElements(Object inputElement)
    {
        // The top rows are the input's own children, not the input itself.
        if(inputElement instanceof CostItem)
        {
            return getChildren(inputElement);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void dispose()
    {

    }

    /** {@inheritDoc} */
    @Override
    public Object getParent(Object element)
    {
        if(element instanceof CostItem)
        {
            CostItem mylist = (CostItem) element;

            return mylist.getOwner();

        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Object[] getChildren(Object parentElement)
    {
        if(!(parentElement instanceof CostItem))
        {
            // A non-cost element gives an empty array, but a cost item with no children gives null
            // at the next check.
            return new Object[0];
        }

        CostItem costItem = (CostItem) parentElement;
        List<BaseItem> children = costItem.getChildren();
        if(CollectionUtil.isEmpty(children))
        {
            return null;
        }

        if(isUnit(costItem))
        {
            /** 单位工程及以上展示单位工程的分部分项 */

            if(costItem instanceof UnitProject)
            {
                // The first child is skipped and its children are shown directly. Children after
                // index 0 are not shown at all.
                List<BaseItem> grandson = children.get(0).getChildren();
                return grandson == null ? null : grandson.toArray();
            }

            if(costItem instanceof GrpListing || costItem instanceof StepCost)
            {
                List<CostItem> items = CalcUtil.getItems(costItem, 0);
                return items == null ? null : items.toArray();
            }

            if(costItem instanceof Caption)
            {
                return new Object[0];
            }

            // Any other type in unit mode shows its direct children unchanged.
            return children.toArray();
        }

        /** 剩余层级全部展示 */
        if(costItem instanceof SpecListing)
        {
            return new Object[0];
        }

        return children.toArray();
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasChildren(Object element)
    {
        if(!(element instanceof CostItem))
        {
            return false;
        }

        CostItem item = (CostItem) element;

        // 单项和单位工程可展开
        if((element instanceof Project) || (element instanceof SubProject))
        {
            // Only projects and sub-projects get an expand arrow. Other items whose getChildren
            // would return rows still appear as leaves.
            return item.hasChildren();
        }

        return false;
    }

    /**
     * @param element costItem
     * @return boolean
     */
    private boolean isUnit(CostItem element)
    {
        if(project != null)
        {
            // Once a project is known, its flag applies to every element, and the element argument
            // is ignored.
            return project.isUnitCost();
        }
        return CostItemUtil.isUnitCost(element);
    }

    /** {@inheritDoc} */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
        // A non-Project input leaves the previously remembered project in place.
        if(newInput instanceof Project)
        {
            // Unwraps one level: if item 0 is a Project, that inner project is the one remembered.
            BaseItem item = ((Project) newInput).getItem(0);
            if(item instanceof Project)
            {
                project = (Project) item;
            }
            else
            {
                project = (Project) newInput;
            }
        }
    }
}
