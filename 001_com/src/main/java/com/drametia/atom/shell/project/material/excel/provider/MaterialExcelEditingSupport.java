/*
 * Makes MaterialExcel rows editable through a dialog cell editor that lets the user attach project
 * materials to the row. The editor writes its result directly into the row's material list, so
 * getValue only supplies the name to display and setValue has nothing to store.
 */
package com.drametia.atom.shell.project.material.excel.provider;

import com.drametia.atom.shell.project.material.MaterialExcelDialogEx;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExcel;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.widgets.Composite;

public class MaterialExcelEditingSupport extends EditingSupport {

	private SelectProjectMaterialDialogCellEditor selectProjectMaterialDialogCellEditor;
	
	private MaterialExcelDialogEx materialExcelDialogEx;
	
	public MaterialExcelEditingSupport(ColumnViewer viewer,MaterialExcelDialogEx materialExcelDialogEx) {
		super(viewer);
		this.materialExcelDialogEx=materialExcelDialogEx;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		// A fresh editor is built for every edit. It is given the viewer's input cast unchecked to
		// List<MaterialExcel>, so that input must be the list of all rows.
		MaterialExcel materialExcel = (MaterialExcel)element;
		selectProjectMaterialDialogCellEditor=new SelectProjectMaterialDialogCellEditor((Composite)this.getViewer().getControl(),materialExcelDialogEx,(List<MaterialExcel>)this.getViewer().getInput(),materialExcel);
		return selectProjectMaterialDialogCellEditor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof MaterialExcel;
	}

	@Override
	protected Object getValue(Object element) {
		MaterialExcel materialExcel = (MaterialExcel)element;
		return materialExcel.getName();
	}

	@Override
	protected void setValue(Object element, Object value) {
	}

}
