/*
 * Base class for colour-tag actions that turns whatever a grid viewer shows into the list of
 * BaseItems to tag. getGridProviderBaseItems inspects the viewer input and, for a list of tree
 * nodes, replaces it with the owner of the first node's data. It then picks children according to
 * the input type, or, for the material grid, filters the project's material list by the grid's
 * cost item ID.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.material.MaterialComposite;
import com.drametia.atom.shell.project.material.MaterialFilter;
import com.drametia.atom.shell.project.material.MaterialFilterType;
import com.drametia.basic.ui.grid.intf.IGridTreeViewerProvider;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @Descrition 标记颜色ACTION基类
 */
public class BaseColorTagAction {
	
	/**
	 * 获取表格提供者对应的明细数据
	 * 
	 * @param gridProvider
	 *            表格提供者
	 * @return 表格提供者对应的明细数据
	 */
	protected List<BaseItem> getGridProviderBaseItems(IGridTreeViewerProvider gridProvider) {
		Object input = gridProvider.getGridTreeViewer().getInput();
		// A list input stands for the owner of its first node's item, so a node list under a
		// listing group is treated as that group. A list whose first element is not a TreeNode
		// falls through and yields an empty list unless the provider is the material grid.
		if (input instanceof List) {
            List lst = (List) input;
            if (CollectionUtil.isEmpty(lst)) {
                return new ArrayList<>();
			}
            Object firstItem = lst.get(0);
			if (firstItem instanceof TreeNode) {
				// Requires the node's data to be a BaseItem; any other data makes this cast throw
				// ClassCastException.
				BaseItem bItem = (BaseItem) ((TreeNode) firstItem).getData();
				input = bItem.getOwner();
			}
		}
        if ((input instanceof GrpListing) || (input instanceof StepCost)) {
			BaseItem parent = (BaseItem) input;
			return parent.getChildItemByClass(new Class[]{Caption.class, Listing.class, Quota.class});
        } else if (input instanceof CostTab) {
			// A CostTab without children falls to the final empty list.
			if (((CostTab) input).hasChildren()) {
				return ((CostTab) input).getChildren();
			}
		} else if (input instanceof Caption) {
			return ((Caption) input).getRelatedListingNQuota();
		} else if (gridProvider instanceof MaterialComposite) {
            List<BaseItem> result = new ArrayList<>();
			MaterialList materialList = ProjectViewUtils.getActiveProject().getMaterialList();
			if (!materialList.hasChildren()) {
                return result;
			}
			MaterialComposite materialComposite = (MaterialComposite) gridProvider;
			// A NONE_FILTER with this ID keeps only the materials the filter accepts for the
			// grid's cost item. The viewer is passed in, but the parent element is null.
			long belongID = materialComposite.getCostItemID();
			MaterialFilter materialFilter = new MaterialFilter(MaterialFilterType.NONE_FILTER, null);
			materialFilter.setId(belongID);
			materialList.getChildren().forEach(item -> {
				if (materialFilter.select(materialComposite.getGridTreeViewer(),
						null, item)) {
					result.add(item);
				}
			});
			return result;
		}
		// Never returns null; unmatched inputs get a fresh empty list.
		return new ArrayList<>();
	}

}
