/*
 * Adds a keyword search over the detail grid. When the keyword changes it collects the project's
 * sub-projects and unit projects whose names contain the text, starting from the selected row and
 * wrapping round to the start. Moving through the results expands the tree down to each match and
 * selects it. The project comes from the detail composite, so setCostItem must have run before a
 * non-empty keyword is typed. allTreeItems is the match list that doKeyWordChange fills and doMove
 * reads by index.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.widget.HSearchComposite;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SLJADetailSearchHComposite extends HSearchComposite {
	
	private SLJACostTabDetailComposite detailComposite;
	private GridTreeViewer gridTreeViewer;
	
	public SLJADetailSearchHComposite(Composite parent, String message, boolean createClose, SLJACostTabDetailComposite detailComposite) {
		super(parent, message, createClose, SWT.NONE);
		this.detailComposite = detailComposite;
		this.gridTreeViewer = detailComposite.getGridTreeViewer();
	}
	
	public void setSearched(boolean searched) {
		this.searched = searched;
	}
	
	/**
	 * Null until the first keyword change. An empty keyword resets it to an empty list, which sets
	 * the total to 0.
	 */
	private List<BaseItem> allTreeItems = null;	
	@Override
	protected void doKeyWordChange(String text) {
		if (StringUtil.isStringEmptyOrNull(text)) {
			allTreeItems = new ArrayList<BaseItem>();
		} else {
			Project project = this.detailComposite.getProject();
			allTreeItems = getAllTreeItems(project);
			allTreeItems = filter(allTreeItems, text);
		}
		setTotal(allTreeItems.size()); 	
		super.doKeyWordChange(text);
	}

	/**
	 * Matches are rotated to start at the selected row, so the first hit is the selection itself
	 * or the next match after it. With items [A, B, C, D] and C selected at index 2, the list
	 * becomes [C, D, A, B] before filtering. With no selection, the first item selected or a
	 * Project selected, no rotation happens.
	 */
	private List<BaseItem> filter(List<BaseItem> items, String key) {
		// 选中第一个时，忽略
		CostItem selItem = getFirstSelectItem();
		List<BaseItem> procItmes = items;
		if (!(selItem instanceof Project)) { // 选中中间取，则查找后面，再从头开始
			int indexOf = items.indexOf(selItem);
			if (indexOf > 0) {
				procItmes = new ArrayList<BaseItem>();
				procItmes.addAll(items.subList(indexOf, items.size()));
				procItmes.addAll(items.subList(0, indexOf));
			}
		}

		Iterator<BaseItem> iterator = procItmes.iterator();
		while (iterator.hasNext()) {
			CostItem next = (CostItem) iterator.next();
			String name = next.getName();
			// An item with no name can never match and is dropped; matching is a case-sensitive
			// substring test.
			if (StringUtil.isStringEmptyOrNull(name)) {
				iterator.remove();
				continue;
			}
			if (!name.contains(key)) {
				iterator.remove();
			}
		}
		return procItmes;
	}
	
	/**
	 * Returns null when no row is selected; the data of a selected row is cast to CostItem.
	 */
	public CostItem getFirstSelectItem() {
		GridItem firstSelectItem = GridUtil.getFirstSelectItem(gridTreeViewer);
		if(firstSelectItem == null) {
			return null;
		}
		return (CostItem) firstSelectItem.getData();
	}
	
	private List<BaseItem> getAllTreeItems(Project project) {
		return project.getChildItemByClass(new Class[] { SubProject.class, UnitProject.class });
	}
	
	@Override
	protected void doMove(boolean up) {
		super.doMove(up);
		// current is used as a 1-based position in allTreeItems, and 0 means there is no match to
		// move to.
		if (current == 0)
			return;
		BaseItem baseItem = allTreeItems.get(current - 1);
		List<BaseItem> expandItems = buildExpandPath(baseItem);
		if (!CollectionUtil.isEmpty(expandItems)) {
			gridTreeViewer.expandToLevel(new TreePath(expandItems.toArray()), 1);
		}
		gridTreeViewer.setSelection(new StructuredSelection(baseItem));
	}
	
	/**
	 * Builds the ancestor chain to expand, from the top down, leaving out the Project itself. For
	 * a unit project U under sub-project S under the project, the call for S returns an empty
	 * list, S is added, and [S] is returned, so expanding that path shows U. GrpListing and
	 * StepCost skip one owner level.
	 */
	private List<BaseItem> buildExpandPath(BaseItem selItem) {
		List<BaseItem> result = new ArrayList<>();
		if (selItem instanceof Project) {
			return result;
		}
		BaseItem owner = (BaseItem) selItem.getOwner();
		if (selItem instanceof GrpListing || selItem instanceof StepCost) {
			owner = (BaseItem) owner.getOwner();
		}

		result.addAll(buildExpandPath(owner));
		if (!(owner instanceof Project)) {
			result.add(owner);
		}

		return result;
	}
}
