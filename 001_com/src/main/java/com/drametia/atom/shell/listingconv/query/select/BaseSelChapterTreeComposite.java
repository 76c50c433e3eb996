/*
 * Shows chapters in a grid-based tree, with child nodes built from chapter codes. The composite
 * passes itself to a ChapterContentProvider as the node fetcher, so tree nodes come from
 * getChapterTreeNodes. That method maps the parent's chapter code (empty for the top level) to the
 * chapters that getSubChapters returns, drops blank-named ones and wraps the rest as TreeNodes.
 * expand2Chapter walks the existing grid items along a path of chapter codes, expanding each match
 * and selecting the deepest one.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.shell.frame.project.ProjectTreeCelllRender;
import com.drametia.atom.shell.listingconv.query.ChapterLabelProvider;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.GridUtil;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.basic.ui.treenode.TreeNodeBuilder;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class BaseSelChapterTreeComposite extends BaseGridComposite implements IChapterTreeNodeFetcher {

	public BaseSelChapterTreeComposite(Composite parent) {
		this(parent, SWT.NONE);
	}

	public BaseSelChapterTreeComposite(Composite parent, int style) {
		super(parent, "GridTreeScheme.xml", style);

		this.gridTreeViewer.setLabelProvider(new ChapterLabelProvider());
		getNameColumn().setCellRenderer(new ProjectTreeCelllRender());
		// Tree content is produced by this object's getChapterTreeNodes, not by a fixed model.
		this.setContentProvider(new ChapterContentProvider(this));
	}

	/**
	 * A null parent makes getChapterTreeNodes query with the empty code, which gives the top-level
	 * chapters.
	 */
	public void setChapterTreeInput() {
		List<TreeNode> input = getChapterTreeNodes(null);
		this.setInput(input);
	}

	/**
	 * Selects the first top-level node, if any, which notifies the viewer's selection listeners.
	 * Input that is not a List, or is empty, leaves the selection unchanged.
	 */
	public void setIniSelection() {
		Object input = this.gridTreeViewer.getInput();
		if (!(input instanceof List)) {
			return;
		}

		List inputData = (List) input;
		if (CollectionUtil.isEmpty(inputData)) {
			return;
		}

		this.gridTreeViewer.setSelection(new StructuredSelection(inputData.get(0)));
	}

	protected void addGridEvent() {
		this.grid.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				GridUtil.doGridAutoColAndExpand(gridTreeViewer, e);
			}

		});

		this.grid.addListener(SWT.Resize, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Keeps the single name column as wide as the visible area on every resize.
				getNameColumn().setWidth(grid.getClientArea().width);
			}

		});
	}

	protected GridColumn getNameColumn() {
		return getColByField("name");
	}

	/**
	 * Returns false if either argument is null; otherwise the name column's renderer decides
	 * whether the point lies on the item's expand toggle.
	 */
	protected boolean overToggle(Point mousePoint, GridItem mouseItem) {
		if (mouseItem == null || mousePoint == null) {
			return false;
		}

		GridColumn nameColumn = getNameColumn();
		DefaultCellRenderer cellRenderer = nameColumn.getCellRenderer();
		return cellRenderer.overToggle(mouseItem, mousePoint);
	}

	@Override
	protected void buildGridTreeViewer(Composite parent) {
		super.buildGridTreeViewer(parent);

		// Hash lookup makes the viewer find items by element hash, so TreeNode equality must stay
		// consistent while nodes are shown.
		this.gridTreeViewer.setUseHashlookup(true);

		grid.setHeaderVisible(false);
		grid.setLinesVisible(false);
		grid.setRowHeaderVisible(false);

		// Listeners are attached only after the superclass has created the grid.
		addGridEvent();
	}

	@Override
	public List<TreeNode> getChapterTreeNodes(TreeNode parent) {
		Chapter chapter = null;
		if (parent != null) {
			chapter = (Chapter) parent.getData();
		}

		String chapterCode = (chapter != null) ? chapter.getChapterCode() : "";

		List<Chapter> list = getChapters(chapterCode);

		return TreeNodeBuilder.toTreeNodeList(parent, list);
	}

	/**
	 * A null code is treated as empty. If getSubChapters throws, the trace is printed and null is
	 * returned, so callers must accept a null list.
	 */
	public List<Chapter> getChapters(String chapterCode) {
		chapterCode = (chapterCode != null) ? chapterCode : "";
		List<Chapter> list = null;

		try {
			list = getSubChapters(chapterCode);
			removeEmptyChapter(list);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	public abstract List<Chapter> getSubChapters(String chapterCode);

	/**
	 * Removes chapters whose name is null or only whitespace, in place, so the list must be
	 * modifiable. Walking backwards keeps the indexes still to visit valid: for size 3 with blanks
	 * at 1 and 2, index 2 is removed, then index 1, and index 0 stays.
	 */
	protected void removeEmptyChapter(List<Chapter> lstChapters) {
		if (lstChapters == null || lstChapters.size() <= 0) {
			return;
		}
		for (int i = lstChapters.size() - 1; i >= 0; i--) {
			String chap = lstChapters.get(i).getChapterName();
			if (chap == null || "".equals(chap.trim())) {
				lstChapters.remove(i);
			}
		}
	}

	/**
	 * 通过 Chapter的lstSubChapterCode(从根节点到当前章节对应的所有章节备码)来展开树节点
	 * 
	 * @param lstSubChapterCode
	 * @return 返回已扩开的最后一个节点
	 */
	public TreeNode expand2Chapter(List<String> lstSubChapterCode) {
		// The search starts at level 0 with the top-level grid items.
		TreeNode findChapterNode = expandTreeNode(grid.getItems(), lstSubChapterCode, 0);
		// No match for the first code leaves the current selection unchanged.
		if (findChapterNode == null) {
			return findChapterNode;
		}

		grid.deselectAll();
		gridTreeViewer.setSelection(new StructuredSelection(findChapterNode));
		return findChapterNode;
	}

	/**
	 * Matches the code at index level against the first item with an equal chapter code and
	 * expands it. It then recurses into that item's children for the next code. For codes [A, A1,
	 * A2] where A2 is absent, A and A1 are expanded and the A1 node is returned. Null means
	 * nothing matched at this level.
	 */
	private TreeNode expandTreeNode(GridItem[] treeItems, List<String> lstSubChapterCode, int level) {
		if (CollectionUtil.isEmpty(treeItems) || CollectionUtil.isEmpty(lstSubChapterCode)) {
			return null;
		}

		if (level >= lstSubChapterCode.size()) {
			return null;
		}

		String subChapterCode = lstSubChapterCode.get(level);
		for (GridItem gItem : treeItems) {
			Object gData = gItem.getData();

			if (!(gData instanceof TreeNode)) {
				continue;
			}
			TreeNode treeNode = (TreeNode) gData;
			// Assumes every TreeNode in the grid carries a Chapter.
			Chapter chapter = (Chapter) treeNode.getData();
			String chapterCode = chapter.getChapterCode();
			if (!StringUtil.sameStr(chapterCode, subChapterCode)) {
				continue;
			}
			gridTreeViewer.setExpandedState(treeNode, true);

			level++;
			// All codes have been matched, so this node is the target.
			if (level == lstSubChapterCode.size()) {
				return treeNode;
			}
			TreeNode findNode = expandTreeNode(gItem.getItems(), lstSubChapterCode, level);
			if (findNode == null) {
				return treeNode;
			}

			return findNode;
		}
		return null;

	}

}
