/*
 * Composite holding one tree viewer, plain or ContainerCheckedTreeViewer. Its setters forward
 * providers and input to the viewer, and setIniSelection expands a path and selects its end.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

/**
 * 弹出树对话框里的树：一个树视图，可选带复选框（勾选父项即勾选全部子项）
 */
public class TreePopComposite extends Composite {

	private final TreeViewer treeViewer;

	/**
	 * @param checked 是否带复选框
	 */
	public TreePopComposite(Composite parent, int style, boolean checked) {
		super(parent, style);
		// FillLayout lets the tree take up the whole composite.
		setLayout(new FillLayout());
		// SWT.SINGLE allows one selected node at a time; TreePopDialog reads only the first
		// selected element.
		int treeStyle = SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE;
		treeViewer = checked ? new ContainerCheckedTreeViewer(this, treeStyle) : new TreeViewer(this, treeStyle);
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		treeViewer.setLabelProvider(labelProvider);
	}

	public void setContentProvider(IContentProvider contentProvider) {
		treeViewer.setContentProvider(contentProvider);
	}

	public void setInput(Object input) {
		treeViewer.setInput(input);
	}

	/**
	 * 初始选中：给出从根到目标的路径，依次展开后选中最后一个
	 */
	public void setIniSelection(Object[] path) {
		if (path == null || path.length == 0) {
			return;
		}
		// Every element before the last is expanded in order from the root: for {root, child,
		// leaf}, root and child are opened and leaf is selected and revealed.
		for (int i = 0; i < path.length - 1; i++) {
			if (path[i] != null) {
				treeViewer.setExpandedState(path[i], true);
			}
		}
		Object target = path[path.length - 1] != null ? path[path.length - 1] : path[0];
		treeViewer.setSelection(new StructuredSelection(target), true);
	}
}
