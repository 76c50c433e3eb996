/*
 * Reorders the quota children of each listing under a chosen cost item and renumbers them from 1,
 * by display code or by id. The caller sets the sort type and target node, then run picks a
 * comparator and passes both to resortQuota. A Caption target is confirmed and walked recursively
 * by resortByCaption. Any other node goes through resortBySpec, which gets the scope from
 * ResortListingDialog or a confirm, gathers GrpListing and StepCost nodes, and sorts their
 * listings or descends into their Captions. The root's undo history is disposed before sorting,
 * and the active view is then marked dirty.
 */
package com.drametia.atom.shell.util.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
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
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public class QuotaReSortAction extends Action {

	/**
	 * Each constant carries the label that getText shows for the action.
	 */
	public static enum QUOTA_SORT_TYPE {

		QUOTA_DISP_CODE("定额按编码重新排序"), QUOTA_ID("定额按输入顺序排序");

		private String sortName;

		QUOTA_SORT_TYPE(String sortName) {
			this.sortName = sortName;
		}

		public String getSortName() {
			return sortName;
		}

		/**
		 * Any value other than QUOTA_DISP_CODE, including null, gets the id comparator.
		 */
		public static java.util.Comparator<BaseItem> getComparator(QUOTA_SORT_TYPE sortType) {
			if (sortType == QUOTA_DISP_CODE) {
				return new QuotaDispCodeCompare();
			}
			return new QuotaIDCompare();
		}
	}

	/**
	 * Compares display codes as plain strings, with a null code ordered before any non-null one.
	 * For example, null against "01" gives -1, and "02" against "10" gives a negative result. A
	 * pair where either side is not a Quota compares equal, so the stable Collections.sort keeps
	 * such items in their current relative order.
	 */
	private static class QuotaDispCodeCompare implements java.util.Comparator<BaseItem> {
		@Override
		public int compare(BaseItem obj1, BaseItem obj2) {
			if (obj1 instanceof Quota && obj2 instanceof Quota) {
				String code0 = ((Quota) obj1).getDispCode();
				String code1 = ((Quota) obj2).getDispCode();
				if (code0 == null) {
					return code1 == null ? 0 : -1;
				}
				if (code1 == null) {
					return 1;
				}
				return code0.compareTo(code1);
			}
			return 0;
		}
	}

	/**
	 * Orders quotas by ascending id. For example, ids 7 and 3 give 4, so id 3 comes first. Pairs
	 * that are not both Quota compare equal.
	 */
	private static class QuotaIDCompare implements java.util.Comparator<BaseItem> {
		@Override
		public int compare(BaseItem obj1, BaseItem obj2) {
			if (obj1 instanceof Quota && obj2 instanceof Quota) {
				long code0 = ((Quota) obj1).getId();
				long code1 = ((Quota) obj2).getId();
				return (int) (code0 - code1);
			}
			return 0;
		}
	}

	/**
	 * Defaults to display-code order. A null type makes run do nothing and makes getText fall back
	 * to the base text.
	 */
	private QUOTA_SORT_TYPE sortType = QUOTA_SORT_TYPE.QUOTA_DISP_CODE;

	/**
	 * Scope node for the sort; resortQuota returns at once while this is null.
	 */
	private CostItem sortCostItem;

	public QUOTA_SORT_TYPE getSortType() {
		return sortType;
	}

	public void setSortType(QUOTA_SORT_TYPE sortType) {
		this.sortType = sortType;
	}

	public CostItem getSortCostItem() {
		return sortCostItem;
	}

	public void setSortCostItem(CostItem sortCostItem) {
		this.sortCostItem = sortCostItem;
	}

	@Override
	public void run() {
		if (sortType == null)
			return;

		Comparator<BaseItem> comparator = QUOTA_SORT_TYPE.getComparator(sortType);
		resortQuota(sortCostItem, comparator);
	}

	@Override
	public String getText() {
		if (sortType == null)
			return super.getText();
		return this.sortType.getSortName();
	}

	/**
	 * Branches on the node kind. A Caption is checked for related quotas and then confirmed here.
	 * Any other node is only checked for Listing children here, because its confirm or scope
	 * dialog comes later in getSortItems.
	 */
	private void resortQuota(CostItem costItem, java.util.Comparator<BaseItem> comparator) {
		if (costItem == null)
			return;
		// 分部分项清单， 左侧点分部节点，重新排序分部下的所有清单，
		// 点工程、专业等节点， 询问是否包括分部分项清单、措施项目清单的排序

		Shell shell = ShellUtils.getActiveShell();
		if (costItem instanceof Caption) {
			Caption caption = (Caption) costItem;
			int relatedQuotaCount = caption.getRelatedQuotaCount();
			if (relatedQuotaCount == 0) {
				DialogAssistant.openInfomation("当前节点下没有定额，无法重新排序。");
				return;
			}

			if (!DialogAssistant.openConfirm("定额重新排序操作不可恢复，确定进行重新排序？")) {
				return;
			}

			// Disposing the whole root's undo history matches the warning that the reorder cannot
			// be undone. It runs only after the user confirms and before any list is changed.
			CommandHistoryManager.getInstance().disposeHistory(caption.getRoot());
			resortByCaption(caption, comparator);
		} else {
			List<Listing> listings = costItem.getChildrenByClass(Listing.class);
			if (listings.isEmpty()) {
				DialogAssistant.openInfomation("当前节点下没有定额，无法重新排序。");
				return;
			}

			resortBySpec(shell, costItem, comparator);
		}
		ProjectViewUtils.setActiveDirty(true);
	}

	private void resortBySpec(Shell shell, CostItem costItem, java.util.Comparator<BaseItem> comparator) {

		// A plain confirm is used for Caption, GrpListing and StepCost nodes; any other node gets
		// the scope dialog instead.
		boolean chkRange = !((costItem instanceof Caption) || (costItem instanceof GrpListing) || (costItem instanceof StepCost));
		List<BaseItem> result = getSortItems(shell, costItem, chkRange);
		if (CollectionUtil.isEmpty(result))
			return;

		// The first child decides how each collected node is handled. If it is a Listing, every
		// listing's quotas are sorted and renumbered. Otherwise the node's Caption sub-items are
		// resorted recursively.
		for (BaseItem item : result) {
			if (!item.hasChildren()) {
				continue;
			}
			if (item.getItem(0) instanceof Listing) {
				List<BaseItem> listingList = item.getChildren();
				for (BaseItem baseItem : listingList) {
					if (!baseItem.hasChildren()) {
						continue;
					}
					// After the sort, sequence numbers are rewritten as 1, 2, 3 and so on, so that
					// they follow the new order. The cast in the loop expects every child of a
					// listing to be a Quota.
					Collections.sort(baseItem.getChildren(), comparator);
					int sno = 1;

					for (BaseItem qBaseItem : baseItem.getChildren()) {
						((Quota) qBaseItem).setSno(sno++);
					}
				}
			} else {
				// Unit-cost nodes are searched from level 0 and all others from level 1.
				int level = 1;
				if (CostItemUtil.isUnitCost(item))
					level = 0;
				List<CostItem> subItems = CalcUtil.getItems((CostItem) item, level);
				for (CostItem subItem : subItems) {
					if (!(subItem instanceof Caption))
						continue;
					resortByCaption((Caption) subItem, comparator);
				}
			}
		}
	}

	/**
	 * Returns null when the user cancels. Otherwise it returns the GrpListing and StepCost nodes
	 * under costItem, minus any kind the dialog excluded. If none are found, costItem itself is
	 * used when it is an included one of those kinds, so an empty list means there is nothing to
	 * sort.
	 */
	private List<BaseItem> getSortItems(Shell shell, CostItem costItem, boolean needCheckRange) {
		boolean includeGrpListing = true;
		boolean includeStepCost = true;

		if (needCheckRange) {
			ResortListingDialog dialog = new ResortListingDialog(shell);
			if (dialog.open() != Dialog.OK) {
				return null;
			}
			includeGrpListing = dialog.isIncludeGrpListing();
			includeStepCost = dialog.isIncludeStepCost();
		} else {
			if (!DialogAssistant.openConfirm("定额重新排序操作不可恢复，确定进行重新排序？")) {
				return null;
			}
		}

		// Reached only after the dialog or the confirm has been accepted.
		CommandHistoryManager.getInstance().disposeHistory(costItem.getRoot());

		Class<?>[] searchClass = new Class<?>[] { GrpListing.class, StepCost.class };
		List<BaseItem> result = costItem.getChildItemByClass(searchClass, searchClass);
		if (result != null && !result.isEmpty()) {
			List<BaseItem> filtered = new ArrayList<BaseItem>();
			for (BaseItem item : result) {
				if ((item instanceof GrpListing && !includeGrpListing) || (item instanceof StepCost && !includeStepCost))
					continue;
				filtered.add(item);
			}
			return filtered;
		}
		if (result == null || result.isEmpty()) {
			if (result == null)
				result = new ArrayList<BaseItem>();

			if (costItem instanceof GrpListing) {
				if (includeGrpListing)
					result.add(costItem);
			}
			if (costItem instanceof StepCost) {
				if (includeStepCost)
					result.add(costItem);
			}

		}
		return result;
	}

	/**
	 * Descends through nested Captions until it reaches a level whose first direct child is a
	 * Listing, then sorts that level. Because only the first child is checked, Captions placed
	 * after a Listing at the same level are not visited.
	 */
	private void resortByCaption(Caption caption, java.util.Comparator<BaseItem> comparator) {
		List<BaseItem> directChildren = caption.getDirectChildren();
		if (CollectionUtil.isEmpty(directChildren)) {
			return;
		}

		if (directChildren.get(0) instanceof Listing) {
			sortListingChildren(directChildren, comparator);
		} else {
			for (BaseItem baseItem : directChildren) {
				if (baseItem instanceof Caption) {
					resortByCaption((Caption) baseItem, comparator);
				}
			}
		}
	}

	/**
	 * Applies the same sort-and-renumber step to each listing; listings without children are
	 * skipped.
	 */
	private void sortListingChildren(List<BaseItem> directChildren, java.util.Comparator<BaseItem> comparator) {
		if (CollectionUtil.isEmpty(directChildren)) {
			return;
		}

		for (BaseItem baseItem : directChildren) {
			if (!baseItem.hasChildren()) {
				continue;
			}
			Collections.sort(baseItem.getChildren(), comparator);

			int sno = 1;

			for (BaseItem qBaseItem : baseItem.getChildren()) {
				((Quota) qBaseItem).setSno(sno++);
			}
		}
	}
}
