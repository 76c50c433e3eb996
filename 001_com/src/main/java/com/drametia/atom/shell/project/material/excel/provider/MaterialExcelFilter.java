/*
 * Hides MaterialExcel rows whose material list is null; rows with an empty list, and all other
 * elements, stay visible.
 */
package com.drametia.atom.shell.project.material.excel.provider;

import com.drametia.atom.shell.project.material.excel.entity.MaterialExcel;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class MaterialExcelFilter extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if(element instanceof MaterialExcel) {
			MaterialExcel materialExcel=(MaterialExcel)element;
			if(materialExcel.getMaterialList()==null) {
				return false;
			}
		}
		return true;
	}

}
