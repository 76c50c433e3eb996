/*
 * Builds a composite with a top area, a check-box tree wrapped in a TreeViewer, and a bottom area,
 * and keeps the check marks consistent through the tree. The constructor calls the subclass hooks
 * in a fixed order: createTopPart, then setProvider once the viewer exists, then
 * addListener2TreeViewer after the check listener is added, then createBottomPart. These hooks run
 * inside the superclass constructor, so subclass field initializers have not run yet when they
 * execute.
 */
package com.drametia.basic.ui.tree;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;

/**
 * 复选树: 上部、带复选框的树、下部三部分. 勾选一个节点时其子节点随之勾选或取消, 父节点按子节点的状态
 * 变为勾选、半选(灰)或不选.
 * <p>
 * 子类创建上下两部分, 设置树的内容和标签提供器, 并可在 {@link #addListener2TreeViewer()} 中加自己的监听.
 */
public abstract class AbstractCheckTreeComposite extends HComposite {

	/**
	 * Assigned after createTopPart returns, so it and treeViewer are still null inside that hook.
	 */
	protected Tree tree;

	protected TreeViewer treeViewer;

	public AbstractCheckTreeComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(LayOutUtil.createFillGridLayout());
		createTopPart(this);

		// Created after createTopPart, so in the fill layout the tree comes below the top area.
		tree = new Tree(this, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		treeViewer = new TreeViewer(tree);
		setProvider();
		tree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Only check-box clicks have detail CHECK; a plain row selection is ignored. The
				// clicked item loses any gray state, its state is pushed down to all descendants,
				// and then its ancestors are recomputed from its parent upward.
				if (event.detail == SWT.CHECK && event.item instanceof TreeItem) {
					TreeItem item = (TreeItem) event.item;
					item.setGrayed(false);
					updateChildrenItems(item);
					updateParentItems(item.getParentItem());
				}
			}
		});
		addListener2TreeViewer();

		createBottomPart(this);
	}

	/**
	 * 创建树上方的部分.
	 */
	public abstract void createTopPart(Composite parent);

	/**
	 * 创建树下方的部分.
	 */
	public abstract void createBottomPart(Composite parent);

	/**
	 * 设置树的内容和标签提供器.
	 */
	public abstract void setProvider();

	/**
	 * 给树加上子类自己的监听.
	 */
	public abstract void addListener2TreeViewer();

	/**
	 * 设置树的输入并展开全部节点(使每个节点都有 TreeItem, 可以按数据查找和勾选).
	 */
	public void setInput(Object input) {
		treeViewer.setInput(input);
		// Expanding everything creates a TreeItem for every node, which the check propagation and
		// TreeUtil's data search rely on.
		treeViewer.expandAll();
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	/**
	 * 子节点随 parent 勾选或取消(去掉半选).
	 */
	public void updateChildrenItems(TreeItem parent) {
		// Recurses depth-first, so every descendant takes the parent's state and loses any gray
		// mark.
		boolean state = parent.getChecked();
		for (TreeItem item : parent.getItems()) {
			item.setChecked(state);
			item.setGrayed(false);
			updateChildrenItems(item);
		}
	}

	/**
	 * 按子节点的状态逐级更新父节点: 有勾选的子节点时勾选, 同时有未勾选或半选的子节点时为半选.
	 */
	public void updateParentItems(TreeItem parent) {
		if (parent == null) {
			return;
		}
		boolean containsChecked = false;
		boolean containsUnchecked = false;
		for (TreeItem item : parent.getItems()) {
			containsChecked |= item.getChecked();
			// A grayed child counts as both checked and unchecked, so a partly checked branch
			// leaves every ancestor gray.
			containsUnchecked |= !item.getChecked() || item.getGrayed();
		}
		parent.setChecked(containsChecked);
		// Children checked and unchecked give checked plus gray. All children checked and none
		// gray give checked only. No child checked gives unchecked and not gray.
		parent.setGrayed(containsChecked && containsUnchecked);
		// Recursion ends at a top-level item, whose getParentItem() is null.
		updateParentItems(parent.getParentItem());
	}
}
