/*
 * Base dialog for picking one node from a tree that pops up from a cell. createDialogArea builds
 * the tree through createTreeComposite and installs default providers and a double-click handler.
 * Subclasses then set their own providers and input through the two hooks. The chosen value is the
 * label text of the first selected element, read by fetchSelValue.
 */
package com.drametia.basic.ui.grid.celleditor;

import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 单元格弹出的树选择对话框。子类在 {@link #configTreeComposite()} 中设置树的标签和内容提供器，
 * 在 {@link #setBaseTreeInput()} 中设置树的输入；双击或确定时选中项的文字为选择值。
 */
public class TreePopDialog extends ComPopDialog {

	protected TreePopComposite treeComposite;

	public TreePopDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		treeComposite = createTreeComposite(container);
		treeComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The default providers make the tree usable when a subclass installs none; a subclass
		// that installs its own must do so after this method returns.
		treeComposite.setLabelProvider(new ColumnLabelProvider());
		treeComposite.setContentProvider(new CommonContentProvider());
		treeComposite.getTreeViewer().addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				onDoubleClick(event);
			}
		});
		return container;
	}

	/**
	 * 建树；复选的子类建带复选框的树
	 */
	protected TreePopComposite createTreeComposite(Composite parent) {
		return new TreePopComposite(parent, SWT.NONE, false);
	}

	/**
	 * 双击叶子节点即确定
	 */
	protected void onDoubleClick(DoubleClickEvent event) {
		Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
		// Only leaves close the dialog; double-clicking an expandable node leaves it open.
		if (element != null && !treeComposite.getTreeViewer().isExpandable(element)) {
			okPressed();
		}
	}

	/**
	 * 设置树的标签和内容提供器
	 */
	protected void configTreeComposite() {
	}

	/**
	 * 设置树的输入
	 */
	protected void setBaseTreeInput() {
	}

	/**
	 * 选中项的显示文字为选择值
	 */
	@Override
	protected void fetchSelValue() {
		// Cleared first so that a disposed tree or an empty selection yields an empty value rather
		// than an old one.
		selectText = "";
		if (treeComposite == null || treeComposite.isDisposed()) {
			return;
		}
		Object element = ((IStructuredSelection) treeComposite.getTreeViewer().getSelection()).getFirstElement();
		if (element == null) {
			return;
		}
		Object labelProvider = treeComposite.getTreeViewer().getLabelProvider();
		// Falls back to String.valueOf when the label provider is not an ILabelProvider.
		selectText = labelProvider instanceof ILabelProvider ? ((ILabelProvider) labelProvider).getText(element)
				: String.valueOf(element);
	}
}
