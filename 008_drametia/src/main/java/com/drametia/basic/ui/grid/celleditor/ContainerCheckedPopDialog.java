/*
 * Popup dialog showing a checkbox tree; subclasses build the chosen text in fetchSelValue from the
 * checked elements that getChkDatas returns.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 单元格弹出的复选树对话框：勾选父项即勾选全部子项。选择值由子类在 {@link #fetchSelValue()} 中
 * 根据勾选的项（{@link #getChkDatas()}）拼出。
 */
public class ContainerCheckedPopDialog extends TreePopDialog {

	public ContainerCheckedPopDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected TreePopComposite createTreeComposite(Composite parent) {
		return new TreePopComposite(parent, SWT.NONE, true);
	}

	/**
	 * 复选树双击只展开收起，不确定
	 */
	@Override
	protected void onDoubleClick(DoubleClickEvent event) {
	}

	/**
	 * @return 勾选的项
	 */
	protected Object[] getChkDatas() {
		// A missing or disposed tree yields an empty array rather than null, so callers can
		// iterate directly.
		if (treeComposite == null || treeComposite.isDisposed()) {
			return new Object[0];
		}
		return ((CheckboxTreeViewer) treeComposite.getTreeViewer()).getCheckedElements();
	}

	/**
	 * 清空选择值，子类按勾选的项拼出
	 */
	@Override
	protected void fetchSelValue() {
		selectText = "";
	}
}
