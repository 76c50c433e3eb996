/*
 * Supplies a two-level JFace tree. The top rows come from a Collection or array input, and each
 * SheetSetting row expands to its UnitProjectSetting entries. Both getChildren and hasChildren
 * check hasChildern first, so a setting without sheets shows no expander.
 */
package com.drametia.atom.shell.excel.implisting.ui;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * 导入配置表格的内容：输入为文件（SheetSetting）的列表，每个文件下列出其页签（UnitProjectSetting）。
 */
public class SheetContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Collection<?>) {
			return ((Collection<?>) inputElement).toArray();
		}
		if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		}
		// Any other input, including null, gives an empty tree.
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof SheetSetting && ((SheetSetting) parentElement).hasChildern()) {
			return ((SheetSetting) parentElement).getUnitProjectSettings().toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		// Always returns null, so the viewer cannot walk from a UnitProjectSetting back to the
		// SheetSetting that holds it.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof SheetSetting && ((SheetSetting) element).hasChildern();
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public void dispose() {
	}
}
