/*
 * Drives a merge between two project trees: items selected in a source viewer are copied, together
 * with any caption's related children, and pasted under the selection in a target viewer. After
 * each paste the handler writes condition and price-list mismatches to a message widget, records
 * the IDPaths of the copied and pasted subtrees, and repaints both trees so recorded items show in
 * blue. The pasted-path set decides which target items may later be moved or deleted, and
 * cancelAllPaste removes every pasted item and clears the sets. copy must succeed before paste,
 * since paste reads the sources and the count that copy stored.
 */
package com.drametia.atom.shell.project.combine;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.atom.core.costlib.condition.CondSet;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.QuotaHelper;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.builder.service.SpecListingCloneService;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.clipboard.ClipBoardManager;
import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;
import com.drametia.atom.shell.command.speclisting.MoveCaptionCommand;
import com.drametia.atom.shell.command.speclisting.MoveUpAndDownCommand;
import com.drametia.atom.shell.ui.copynpaste.CopyNPasteUICtrl;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/**
 * One instance holds the state of a single merge session: the three IDPath sets persist across
 * repeated copy and paste calls until cancelAllPaste clears them.
 */
public class CombineHandler {
	/**
	 * Indent prefix put in front of each mismatch line that the compare methods write to
	 * messageText.
	 */
	private static final String SEPARATOR = "    ";
	// 保存复制源的IDPath
	private Set<String> copyedIDPaths = new HashSet<String>();
	// 保存已经粘贴的IDPath
	private Set<String> pastedIDPaths = new HashSet<String>();
	// 保存粘贴后变化的IDPath
	private Set<String> changeIDPaths = new HashSet<String>();
	// 提示信息
	private Text messageText;
	// 最近一次复制的项数
	private int copyedCount = 0;
	// 最近一次复制的源项
	private List<CostItem> copyedSources;

	/**
	 * Returns false when the selection is empty, when its type cannot be copied, or when any step
	 * throws. The clipboard is cleared first, so a failed copy leaves nothing to paste.
	 */
	public boolean copy(TreeViewer sourceViewer) {
		try {
			ClipBoardManager.getInstance().clear();
			List<CostItem> sourceItems = getSelectionCostItems(sourceViewer);
			// canCopy checks only the first item, but getSelectionCostItems keeps only items of
			// the first item's exact class, so that check holds for the whole list.
			if (!canCopy(sourceItems)) {
				return false;
			}
			List<CostItem> copyItems = new ArrayList<CostItem>();
			for (CostItem sourceItem : sourceItems) {
				copyItems.add(sourceItem);
				// A caption's related children are appended right after it, so they are copied
				// with it; e.g. selecting two captions with three related children each puts eight
				// items on the clipboard.
				if (sourceItem instanceof Caption) {
					addCaptionChildren(sourceItem, copyItems);
				}
			}
			CopyNPasteHandler.copy(copyItems);
			// copyedCount includes those children, while copyedSources keeps only the selected
			// items; addPastedIDPaths relies on the count and the compare methods rely on the
			// sources.
			copyedCount = copyItems.size();
			copyedSources = sourceItems;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Only related children that are CostItems are added; an empty list adds nothing.
	 */
	private void addCaptionChildren(CostItem caption, List<CostItem> copyItems) {
		List<BaseItem> relatedChildren = caption.getRelatedChildren();
		if (CollectionUtil.isEmpty(relatedChildren)) {
			return;
		}
		for (BaseItem baseItem : relatedChildren) {
			if (baseItem instanceof CostItem) {
				copyItems.add((CostItem) baseItem);
			}
		}
	}

	/**
	 * Pastes the clipboard into the selected target item, then reports mismatches, records IDPaths
	 * and refreshes both trees. It reads copyedSources and copyedCount, so a successful copy must
	 * come first.
	 */
	public boolean paste(TreeViewer sourceViewer, TreeViewer targetViewer) {
		try {
			CostItem targetItem = getSelectionCostItem(targetViewer);
			if (!canPaste(targetItem)) {
				return false;
			}
			// doPaste returns the IDPath of the pasted item; a null or blank path means nothing
			// was pasted, and the method stops before any comparison or bookkeeping.
			String idPath = CopyNPasteUICtrl.doPaste(targetItem, false);
			if (idPath == null || idPath.trim().equals("")) {
				return false;
			}
			// 比较计价条件集
			compareCondSet(sourceViewer, targetViewer);
			// 比较[信息价]和[机械台班]
			compareMonNJxtb(sourceViewer, targetViewer);
			// 添加复制源IDPALH
			addCopyedIDPaths(sourceViewer);
			// 添加已经粘贴的IDPALH
			addPastedIDPaths(targetViewer, sourceViewer,idPath);

			// When the target now holds SpecListing children, only the last of them is passed to
			// buildSpecListingClone.
			Class<?>[] types = { SpecListing.class };
			List<BaseItem> specListings = targetItem.getChildItemByClass(types);
			if (specListings != null && !specListings.isEmpty()) {
				int index = specListings.size() - 1;
				SpecListing specListing = (SpecListing) specListings.get(index);
				SpecListingCloneService.buildSpecListingClone(specListing);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// 重刷目标树和标记源树
			markCopyedItems(sourceViewer);
			// This and the source marking above run from the finally block on every outcome,
			// including the early false returns, so both trees are always repainted from the
			// current IDPath sets.
			refreshTargetViewer(targetViewer);
		}
		return true;
	}

	/**
	 * Only items pasted in this session pass canMoveUp, because it requires canDelete. Captions
	 * move through MoveCaptionCommand; other items are reordered within their owner.
	 */
	public boolean moveUp(TreeViewer targetViewer) {
		CostItem costItem = getSelectionCostItem(targetViewer);
		if (!canMoveUp(costItem)) {
			return false;
		}
		if (costItem instanceof Caption) {
			new MoveCaptionCommand((Caption) costItem, MoveUpAndDownCommand.Direction.UP).execute();
		} else {
			BaseItem owner = (BaseItem) costItem.getOwner();
			int curIndex = owner.indexOf(costItem);
			// Arguments are evaluated left to right, so the first is the current index and the
			// second the decremented one; an item at index 3 gives move(3, 2).
			owner.move(curIndex--, curIndex);
		}
		refreshTargetViewer(targetViewer);
		return true;
	}

	public boolean moveDown(TreeViewer targetViewer) {
		CostItem costItem = getSelectionCostItem(targetViewer);
		if (!canMoveDown(costItem)) {
			return false;
		}
		if (costItem instanceof Caption) {
			new MoveCaptionCommand((Caption) costItem, MoveUpAndDownCommand.Direction.DOWN).execute();
		} else {
			BaseItem owner = (BaseItem) costItem.getOwner();
			int curIndex = owner.indexOf(costItem);
			// The post-increment gives move(current, current + 1); e.g. an item at index 3 gives
			// move(3, 4).
			owner.move(curIndex++, curIndex);
		}
		refreshTargetViewer(targetViewer);
		return true;
	}

	/**
	 * Deletes the selected target item after confirmation, releases its quota usage, recalculates
	 * the project and selects a neighbouring node.
	 */
	public boolean delete(TreeViewer targetViewer) {
		TreeItem treeItem = getSelectionTreeItem(targetViewer);
		if (treeItem == null) {
			return false;
		}
		CostItem costItem = (CostItem) treeItem.getData();
		if (!canDelete(costItem)) {
			return false;
		}
		// 提示是否删除
		if (!DialogAssistant.openConfirm(getDeleteMessage(costItem))) {
			return false;
		}
		Tree tree = targetViewer.getTree();
		TreeItem parentItem = treeItem.getParentItem();
		// The position is taken before deletion and refresh, so the neighbour to select can still
		// be found afterwards.
		int index = parentItem.indexOf(treeItem);
		Project project = (Project) costItem.getRoot();
		// 临时保存
		Set<String> temp = new HashSet<String>();
		// 删除对象IDPATH
		removeIDPaths(treeItem, temp);

		// 删除其在引用列表中的引用
		beforeDeleteQuota(costItem, project);

		// 删除对象
		if (!deleteItem(costItem, (BaseItem) costItem.getOwner())) {
			return false;
		}
		// 刷新合计
		project.calc();

		// 还原
		pastedIDPaths.addAll(temp);

		refreshTargetViewer(targetViewer);

		// 选择节点
		if (index == 0) {
			tree.select(parentItem);
		} else if (index > 0) {
			tree.select(parentItem.getItem(index - 1));
		}
		return true;
	}

	/**
	 * For a caption, its related children are first removed from their own owners. A UPMSG
	 * notification is then sent for the item, and the owner's delete result decides success, with
	 * -1 meaning failure.
	 */
	private boolean deleteItem(CostItem costItem, BaseItem parent) {
		if (costItem instanceof Caption) {
			deleteChildren(costItem.getRelatedChildren());
		}
		costItem.calcNotify(costItem, IMessage.MsgType.UPMSG_TYPE);
		return (parent.delete(costItem) == -1) ? false : true;
	}

	private void deleteChildren(List<BaseItem> relatedChildren) {
		if (CollectionUtil.isEmpty(relatedChildren)) {
			return;
		}
		for (BaseItem child : relatedChildren) {
			// Children that are already detached have no owner and are skipped.
			BaseItem owner = (BaseItem) child.getOwner();
			if (owner == null) {
				continue;
			}
			owner.delete(child);
			((CostItem) owner).calcNotify(owner, IMessage.MsgType.UPMSG_TYPE);
		}
	}

	/**
	 * 删除之前，处理引用
	 * 
	 * @param costItem
	 * @param project
	 */
	private void beforeDeleteQuota(CostItem costItem, Project project) {
		// A caption supplies its related quotas and any other item supplies its Quota children;
		// the list is handed to the project's QuotaHelper only when it is non-null.
		List<Quota> quotas = null;
		if (costItem instanceof Caption) {
			quotas = ((Caption) costItem).getRelatedQuotaChildren();
		} else {
			quotas = costItem.getChildrenByClass(Quota.class);
		}
		if (quotas != null) {
			QuotaHelper quotaHelper = project.getQuotaHelper();
			quotaHelper.decUnuseQuotaDBUsage(quotas);
		}
	}

	/**
	 * 是否可以拷贝
	 * 
	 * @param costItem
	 * @return
	 */
	public boolean canCopy(CostItem costItem) {
		// Project, GrpListing and StepCost nodes can never be copied; null gives false.
		if (costItem == null) {
			return false;
		}
		return !(costItem instanceof Project) && !(costItem instanceof GrpListing)
				&& !(costItem instanceof StepCost);
	}

	/**
	 * Checks only the first item; copy explains why that covers the whole list.
	 */
	public boolean canCopy(List<CostItem> costItems) {
		if (CollectionUtil.isEmpty(costItems)) {
			return false;
		}
		CostItem costItem = costItems.get(0);
		return !(costItem instanceof Project) && !(costItem instanceof GrpListing)
				&& !(costItem instanceof StepCost);
	}

	/**
	 * 是否可以粘贴
	 * 
	 * @param costItem
	 * @return
	 */
	public boolean canPaste(CostItem costItem) {
		// A null target is refused; otherwise the clipboard handler decides.
		if (costItem == null) {
			return false;
		}
		if (CopyNPasteHandler.canPaste(costItem)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否可以上移
	 * 
	 * @param costItem
	 * @return
	 */
	public boolean canMoveUp(CostItem costItem) {
		// Moving follows the delete rule, so only items pasted in this session can move; it also
		// needs a BaseItem owner to reorder within.
		if (!canDelete(costItem)) {
			return false;
		}
		if (costItem.getOwner() instanceof BaseItem) {
			return true;
		}
		return false;
	}

	/**
	 * 是否可以下移
	 * 
	 * @param costItem
	 * @return
	 */
	public boolean canMoveDown(CostItem costItem) {
		return canMoveUp(costItem);
	}

	/**
	 * 是否可以删除
	 * 
	 * @param costItem
	 * @return
	 */
	public boolean canDelete(CostItem costItem) {
		// Only items whose IDPath was recorded by addPastedIDPaths can be deleted, so the rest of
		// the target project cannot be removed here.
		if (costItem == null) {
			return false;
		}
		return !(costItem instanceof Project) && !(costItem instanceof GrpListing)
				&& !(costItem instanceof StepCost) && pastedIDPaths.contains(costItem.getIDPath());
	}

	private TreeItem getSelectionTreeItem(TreeViewer viewer) {
		Tree tree = viewer.getTree();
		// With several items selected only the first is used; no selection gives null.
		if (tree.getSelectionCount() > 0) {
			return tree.getSelection()[0];
		}
		return null;
	}

	/**
	 * 获取所有选择项
	 * 
	 * @param viewer
	 * @return
	 */
	private List<CostItem> getSelectionCostItems(TreeViewer viewer) {
		// Returns null when nothing is selected. Items whose runtime class differs from the first
		// are dropped; e.g. selecting a Caption, a SpecListing and another Caption yields the two
		// captions.
		Tree tree = viewer.getTree();
		List<Object> seleItems = new ArrayList<Object>();
		for (TreeItem treeItem : tree.getSelection()) {
			seleItems.add(treeItem.getData());
		}
		if (CollectionUtil.isEmpty(seleItems)) {
			return null;
		}
		List<CostItem> result = new ArrayList<CostItem>();
		Object obj = seleItems.get(0);
		Class<?> cls = obj.getClass();
		for (Object sItem : seleItems) {
			if (sItem.getClass() == cls) {
				result.add((CostItem) sItem);
			}
		}
		return result;
	}

	/**
	 * 获取选择项
	 * 
	 * @param viewer
	 * @return
	 */
	private CostItem getSelectionCostItem(TreeViewer viewer) {
		TreeItem treeItem = getSelectionTreeItem(viewer);
		return treeItem == null ? null : (CostItem) treeItem.getData();
	}

	/**
	 * 刷新目标树
	 * 
	 * @param targetViewer
	 */
	public void refreshTargetViewer(TreeViewer targetViewer) {
		targetViewer.refresh();
		// Expanding before marking makes the nested TreeItems exist, so markTreeItems reaches
		// every pasted node and not only the top levels.
		targetViewer.expandAll();
		markPastedItems(targetViewer);
	}

	/**
	 * 标记复制源的字体
	 * 
	 * @param sourceViewer
	 */
	private void markCopyedItems(TreeViewer sourceViewer) {
		Tree tree = sourceViewer.getTree();
		markTreeItems(tree.getItems(), copyedIDPaths);
	}

	/**
	 * 标记粘贴的字体
	 * 
	 * @param targetViewer
	 */
	private void markPastedItems(TreeViewer targetViewer) {
		Tree tree = targetViewer.getTree();
		markTreeItems(tree.getItems(), pastedIDPaths);
	}

	/**
	 * Colours each item blue when its IDPath is in the set and black otherwise, so items that have
	 * left the set lose their mark. Recursion stops below items whose data is not a CostItem.
	 */
	private void markTreeItems(TreeItem[] treeItems, Set<String> idPaths) {
		if (CollectionUtil.isEmpty(treeItems)) {
			return;
		}
		for (TreeItem treeItem : treeItems) {
			Object data = treeItem.getData();
			if (data instanceof CostItem) {
				CostItem costItem = (CostItem) data;
				if (idPaths.contains(costItem.getIDPath())) {
					treeItem.setForeground(ColorUtils.COLOR_BLUE);
				} else {
					treeItem.setForeground(ColorUtils.COLOR_BLACK);
				}
				markTreeItems(treeItem.getItems(), idPaths);
			}
		}
	}

	/**
	 * 添加复制源IDPath
	 * 
	 * @param sourceViewer
	 */
	private void addCopyedIDPaths(TreeViewer sourceViewer) {
		// Uses copyedSources rather than the viewer's selection, so the marked sources are those
		// of the last copy even if the source selection has changed since.
		List<CostItem> costItems = copyedSources;
		if (!CollectionUtil.isEmpty(costItems)) {
			addIDPaths(costItems, copyedIDPaths);
		}
	}

	/**
	 * 添加粘贴替换后IDPath
	 * 
	 * @param targetViewer
	 * @param sourceViewer
	 * @param idPath
	 */
	private void addPastedIDPaths(TreeViewer targetViewer, TreeViewer sourceViewer, String idPath) {

		// Does nothing when the target viewer has no project, or when the pasted IDPath no longer
		// resolves.
		Project project = getProject(targetViewer);
		if (project != null) {
			CostItem costItem = (CostItem) project.getItemByIDPath(idPath);
			if (costItem == null) {
				return;
			}
			BaseItem owner = (BaseItem) costItem.getOwner();
			// Pasted items are taken as a contiguous run starting at the pasted item, one per
			// copied item; 3 copied items pasted at index 5 record items 5, 6 and 7.
			int indexOf = owner.indexOf(costItem);
			if (indexOf < 0) {
				return;
			}
			for (int i = 0; i < copyedCount; i++) {
				CostItem addItem = (CostItem) owner.getItem(i + indexOf);
				// Each pasted item's subtree goes into pastedIDPaths, which gates move and delete
				// and drives the marking, and also into changeIDPaths, which hasChangeItem
				// reports.
				addIDPaths(addItem, pastedIDPaths);
				// 添加变化后IDPATH
				addIDPaths(addItem, changeIDPaths);
			}
		}

	}

	/**
	 * 
	 * @param costItem
	 * @param idPaths
	 */
	private void addIDPaths(CostItem costItem, Set<String> idPaths) {
		// Adds the item's IDPath, then descends by item kind. Non-unit-cost items recurse into
		// their children, except a SpecListing, which stops there. GrpListing and StepCost recurse
		// into their captions, captions stop, and other unit-cost items recurse into their
		// children. Duplicate paths are absorbed by the set.
		if (costItem == null) {
			return;
		}
		String idPath = costItem.getIDPath();
		if (!idPaths.contains(idPath)) {
			idPaths.add(idPath);
		}
		if (!CostItemUtil.isUnitCost(costItem)) {
			if (!(costItem instanceof SpecListing)) {
				addIDPaths(costItem.getChildren(), idPaths);
			}
			return;
		}
		if (costItem instanceof GrpListing) {
			addIDPaths(((GrpListing) costItem).getCaptions(), idPaths);
		} else if (costItem instanceof StepCost) {
			addIDPaths(((StepCost) costItem).getCaptions(), idPaths);
		} else if (!(costItem instanceof Caption)) {
			addIDPaths(costItem.getChildren(), idPaths);
		}
	}

	/**
	 * 
	 * @param baseItems
	 * @param idPaths
	 */
	private void addIDPaths(List<? extends BaseItem> baseItems, Set<String> idPaths) {
		// Entries that are not CostItems are skipped.
		if (CollectionUtil.isEmpty(baseItems)) {
			return;
		}
		for (BaseItem baseItem : baseItems) {
			if (baseItem instanceof CostItem) {
				CostItem costItem = (CostItem) baseItem;
				addIDPaths(costItem, idPaths);
			}
		}
	}

	/**
	 * 
	 * @param costItem
	 * @param idPaths
	 */
	private void removeChangeIDPaths(CostItem costItem, Set<String> idPaths) {
		// Removes the item's IDPath and every descendant path from the set, walking the model
		// children through removeIDPaths.
		if (costItem == null) {
			return;
		}
		String idPath = costItem.getIDPath();
		if (idPaths.contains(idPath)) {
			idPaths.remove(idPath);
		}
		List<BaseItem> children = costItem.getChildren();
		if (CollectionUtil.isEmpty(children)) {
			return;
		}
		removeIDPaths(children, idPaths);
	}

	/**
	 * 
	 * @param baseItems
	 * @param idPaths
	 */
	private void removeIDPaths(List<? extends BaseItem> baseItems, Set<String> idPaths) {
		if (CollectionUtil.isEmpty(baseItems)) {
			return;
		}
		for (BaseItem baseItem : baseItems) {
			if (baseItem instanceof CostItem) {
				CostItem costItem = (CostItem) baseItem;
				removeChangeIDPaths(costItem, idPaths);
			}
		}
	}

	/**
	 * 
	 * @param treeItem
	 * @param idPaths
	 */
	private void removeIDPaths(TreeItem treeItem, Set<String> idPaths) {
		// Walks the tree items below treeItem. For each one, its model subtree is dropped from
		// changeIDPaths and its own IDPath from idPaths. A tree item without CostItem data ends
		// the walk on that branch.
		if (treeItem == null) {
			return;
		}
		Object data = treeItem.getData();
		if (!(data instanceof CostItem)) {
			return;
		}
		// 删除变化后的
		removeChangeIDPaths((CostItem) data, changeIDPaths);

		String idPath = ((CostItem) data).getIDPath();

		if (idPaths.contains(idPath)) {
			idPaths.remove(idPath);
		}
		TreeItem[] children = treeItem.getItems();
		if (CollectionUtil.isEmpty(children)) {
			return;
		}
		for (TreeItem child : children) {
			removeIDPaths(child, idPaths);
		}
	}

	/**
	 * 获取工程对象
	 * 
	 * @param viewer
	 * @return
	 */
	private Project getProject(TreeViewer viewer) {
		// The viewer input is a root Project, and its first child is taken as the real project.
		Project virtualRoot = (Project) viewer.getInput();
		Project project = (Project) virtualRoot.getChildren().get(0);
		if (project != null) {
			return project;
		}
		return null;
	}

	/**
	 * 比较计价条件
	 * 
	 * @param sourceViewer
	 * @param targetViewer
	 */
	private void compareCondSet(TreeViewer sourceViewer, TreeViewer targetViewer) {
		// Compares each source from the last copy against the currently selected target, appending
		// one line for each source that has conflicts.
		List<CostItem> sourceItems = copyedSources;
		CostItem targetItem = getSelectionCostItem(targetViewer);
		if (CollectionUtil.isEmpty(sourceItems)) {
			return;
		}
		for (CostItem costItem : sourceItems) {
			compareCondSet(costItem, targetItem);
		}
	}

	/**
	 * 比较源和目标的条件集
	 * 
	 * @param sourceItem
	 * @param targetItem
	 */
	private void compareCondSet(CostItem sourceItem, CostItem targetItem) {
		if (sourceItem == null || targetItem == null) {
			return;
		}
		CondSet sourceSet = new CondSet(null, null);
		if (sourceItem != null && !(sourceItem instanceof Caption)) {
			sourceItem.getAllCondSet(sourceSet);
		}
		CondSet targetSet = new CondSet(null, null);
		Class<? extends CostItem> targetClass = targetItem.getClass();
		ClipBoardManager clipBoardManager = ClipBoardManager.getInstance();
		CostItem targetOwn = null;
		// When the target has the clipboard's item class, the paste goes beside it and its owner
		// is the receiving container. When it has the owner class, the target itself receives the
		// paste.
		if (targetClass == clipBoardManager.getCurrentClipClassType()) {
			targetOwn = (CostItem) targetItem.getOwner();
			targetOwn.getAllCondSet(targetSet);
		} else if (targetClass == clipBoardManager.getCurrentOwnerClassType()) {
			targetItem.getAllCondSet(targetSet);
			targetOwn = targetItem;
		}
		// Conditions are compared between the root projects of the source item and of the
		// receiving container.
		List<String> conflictPrjCondNames = comparePrjCondset(sourceItem, targetOwn);
		if (CollectionUtil.isEmpty(conflictPrjCondNames)) {
			return;
		}
		String condNames = StringUtil.getCommaText(conflictPrjCondNames, "，", 0, false);
		StringBuffer message = new StringBuffer(SEPARATOR);
		message.append(getNodeName(sourceItem));
		message.append(new StringBuilder("【").append(sourceItem.getName()).append("】").toString());
		message.append(new StringBuilder("的计价条件【").append(condNames).append("】与").toString());
		// The message names the receiving container, falling back to the target itself when none
		// was found.
		CostItem owner = targetOwn == null ? targetItem : targetOwn;
		message.append(getNodeName(owner));
		message.append(new StringBuilder("【").append(owner.getName()).append("】").toString());
		message.append("的不一致，计价条件按目标工程计取。");
		message.append("\n");
		messageText.append(message.toString());
	}

	private List<String> comparePrjCondset(CostItem sourceItem, CostItem targetOwn) {
		Project srcPrj = (Project) sourceItem.getRoot();
		Project targetPrj = (Project) targetOwn.getRoot();
		CondSet srcCs = new CondSet("", "");
		srcPrj.getAllCondSet(srcCs);
		CondSet targetCs = new CondSet("", "");
		targetPrj.getAllCondSet(targetCs);

		return compareCondSet(srcCs, targetCs);
	}

	/**
	 * Returns null when either set is empty. Each target condition is compared by value,
	 * null-aware, with the first source condition of the same name, and names missing from the
	 * source are ignored; e.g. target A=1, B=2, C=null against source A=1, B=3, C=x gives [B, C].
	 */
	private List<String> compareCondSet(CondSet sourceSet, CondSet targetSet) {
		if (sourceSet.subSize() <= 0 || targetSet.subSize() <= 0) {
			return null;
		}
		List<String> conflictCondNames = new ArrayList<String>();
		for (int i = 0; i < targetSet.subSize(); i++) {
			String targetName = targetSet.getCondNameByIndex(i);
			String targetValue = targetSet.getCondValueByIndex(i);
			Cond sameCond = null;
			for (int j = 0; j < sourceSet.subSize(); j++) {
				Cond cond = sourceSet.getCond(j);
				if (!targetName.equals(cond.getName())) {
					continue;
				}
				sameCond = cond;
				break;
			}
			if (sameCond == null) {
				continue;
			}
			if (targetValue != null) {
				if (!targetValue.equals(sameCond.getValue())) {
					conflictCondNames.add(targetName);
				}
			} else if (sameCond.getValue() != null) {
				conflictCondNames.add(targetName);
			}
		}
		return conflictCondNames;
	}

	private void compareMonNJxtb(TreeViewer sourceViewer, TreeViewer targetViewer) {
		List<CostItem> sourceItems = copyedSources;
		CostItem targetItem = getSelectionCostItem(targetViewer);
		if (CollectionUtil.isEmpty(sourceItems)) {
			return;
		}
		for (CostItem costItem : sourceItems) {
			compareMonNJxtb(costItem, targetItem);
		}
	}

	/**
	 * Price lists come from the item itself, or from its owner when that implements
	 * IPriceFileSettingSupport; with neither, the list is null and counts as empty.
	 */
	private void compareMonNJxtb(CostItem sourceItem, CostItem targetItem) {
		List<String> sourceMonList = getMonList(sourceItem);
		List<String> targetMonList = getMonList(targetItem);
		List<String> sourceJxtbList = getJxtbList(sourceItem);
		List<String> targetJxtbList = getJxtbList(targetItem);
		boolean sameMonList = compareList(sourceMonList, targetMonList);
		boolean sameJxtbList = compareList(sourceJxtbList, targetJxtbList);
		StringBuffer temp = new StringBuffer();
		if (!sameMonList) {
			temp.append("【信息价】");
		}
		if (!sameJxtbList) {
			// When both lists differ the two labels are joined with 及, so a single line names
			// both.
			temp.append(temp.length() > 0 ? "及【机械台班】" : "【机械台班】");
		}
		if (temp.length() <= 0) {
			return;
		}
		StringBuffer message = new StringBuffer(SEPARATOR);
		message.append(getNodeName(sourceItem));
		message.append(new StringBuilder("【").append(sourceItem.getName()).append("】").toString());
		message.append(new StringBuilder("的").append(temp.toString()).toString());
		message.append("列表不一致，合并后请手动切换");
		message.append(getNodeName(sourceItem));
		message.append(new StringBuilder("【").append(sourceItem.getName()).append("】").toString());
		message.append(new StringBuilder("的").append(temp.toString()).append("列表。").toString());
		message.append("\n");
		messageText.append(message.toString());
	}

	/**
	 * getPriceFileSettingSupport支接口方法
	 * 
	 * @param costItem
	 * @return
	 * @see com.drametia.atom.cost.business.project.IPriceFileSettingSupport#getMonList()
	 */
	private List<String> getMonList(CostItem costItem) {
		IPriceFileSettingSupport support = getPriceFileSettingSupport(costItem);
		return support == null ? null : support.getMonList();
	}

	/**
	 * getPriceFileSettingSupport支接口方法
	 * 
	 * @param costItem
	 * @return
	 * @see com.drametia.atom.cost.business.project.IPriceFileSettingSupport#getJxtbList()
	 */
	private List<String> getJxtbList(CostItem costItem) {
		IPriceFileSettingSupport support = getPriceFileSettingSupport(costItem);
		return support == null ? null : support.getJxtbList();
	}

	private IPriceFileSettingSupport getPriceFileSettingSupport(CostItem costItem) {
		if (costItem != null) {
			if (costItem instanceof IPriceFileSettingSupport) {
				return (IPriceFileSettingSupport) costItem;
			} else {
				CostItem owner = (CostItem) costItem.getOwner();
				if (owner instanceof IPriceFileSettingSupport) {
					return (IPriceFileSettingSupport) owner;
				}
			}
		}
		return null;
	}

	private boolean compareList(List<String> sourceList, List<String> targetList) {
		// Two non-empty lists are equal when their sizes match and every source entry is in the
		// target, regardless of order, so [a, b] equals [b, a]. Two empty or null lists are equal,
		// and one empty with one non-empty differ.
		if (!isEmpty(sourceList) && !isEmpty(targetList)) {
			if (sourceList.size() != targetList.size()) {
				return false;
			}
			for (String source : sourceList) {
				if (!targetList.contains(source)) {
					return false;
				}
			}
			return true;
		} else if (isEmpty(sourceList) && isEmpty(targetList)) {
			return true;
		}
		return false;
	}

	private boolean isEmpty(List<?> list) {
		if (list == null || list.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Only SubProject, UnitProject, SpecListing and Caption get a type label; other items are
	 * named without one.
	 */
	private String getDeleteMessage(CostItem costItem) {
		StringBuffer message = new StringBuffer();
		message.append("确认要删除");
		if (costItem instanceof SubProject) {
			message.append("单项工程");
		} else if (costItem instanceof UnitProject) {
			message.append("单位工程");
		} else if ((costItem instanceof SpecListing || costItem instanceof Caption)) {
			message.append("分部工程");
		}
		message.append("【").append(costItem.getName()).append("】？");
		return message.toString();
	}

	/**
	 * Labels used in mismatch messages; unmatched types give an empty string, which leaves only
	 * the bracketed name.
	 */
	private String getNodeName(CostItem costItem) {
		if (costItem instanceof Project) {
			return "工程";
		} else if (costItem instanceof SubProject) {
			return "单项工程";
		} else if (costItem instanceof UnitProject) {
			return "单位工程";
		} else if ((costItem instanceof SpecListing || costItem instanceof Caption)) {
			return "分部工程";
		}
		return "";
	}

	public Shell getShell() {
		// Looks up the active workbench window on each call rather than caching it.
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/**
	 * @param messageText
	 */

	public void setMessageText(Text messageText) {
		// The compare methods append to this widget directly, so it must be set before any paste
		// that finds a mismatch.
		this.messageText = messageText;
	}

	/**
	 * 合并结束，全部取消
	 * 
	 * @param project
	 */

	public void cancelAllPaste(Project project) {
		// Deletes from its owner every item still found under a recorded pasted IDPath, skipping
		// paths that no longer resolve or have no BaseItem owner. It then recalculates once and
		// clears all three sets, keeping copyedSources and copyedCount.
		if (pastedIDPaths.isEmpty()) {
			return;
		}
		for (String idPath : pastedIDPaths) {
			BaseItem item = (BaseItem) project.getItemByIDPath(idPath);
			if (item == null || !(item.getOwner() instanceof BaseItem)) {
				continue;
			}
			BaseItem owner = (BaseItem) item.getOwner();
			owner.delete(item);
		}
		// 刷新合计
		project.calc();

		pastedIDPaths.clear();
		changeIDPaths.clear();
		copyedIDPaths.clear();
	}

	/**
	 * 是否粘贴过项
	 * 
	 * @return
	 */

	public boolean hasPasteItem() {
		// True once a paste has recorded IDPaths, until cancelAllPaste clears them.
		return !pastedIDPaths.isEmpty();
	}

	/**
	 * 是否有项有变化
	 * 
	 * @return
	 */

	public boolean hasChangeItem() {
		// delete drops a subtree's entries from changeIDPaths, so this can turn false again before
		// cancelAllPaste.
		return !changeIDPaths.isEmpty();
	}
}
