/*
 * Gives spreadsheet price-import rows the same two-level shape as the CSV tree. A List input
 * becomes the top rows, and each MaterialExcel expands to its matched MaterialExtend items.
 * getParent asks the match for its stored row.
 */
package com.drametia.atom.shell.project.material.excel.provider;

import com.drametia.atom.shell.project.material.excel.entity.MaterialExcel;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExtend;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * 导入价格表格的树：输入为 MaterialExcel 列表，表格行下为其匹配到的工程材料（MaterialExtend）。
 */
public class MaterialExcelProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List) {
			return ((List<?>) inputElement).toArray();
		}
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof MaterialExcel) {
			List<MaterialExtend> materialList = ((MaterialExcel) parentElement).getMaterialList();
			// A null list, meaning no match, and an empty list both leave the row without
			// children.
			if (!CollectionUtil.isEmpty(materialList)) {
				return materialList.toArray();
			}
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof MaterialExtend) {
			// Lets the viewer find a match's row when revealing or expanding to a child.
			return ((MaterialExtend) element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Uses getChildren itself, so the expander state can never differ from the children shown.
		return getChildren(element).length > 0;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
