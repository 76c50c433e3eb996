/*
 * Cell editor for a MaterialExcel row that opens SelectProjectMaterialDialog and appends each
 * chosen Material to the row as a checked MaterialExtend. The row is changed in place and the
 * owning MaterialExcelDialogEx is told to update, so openDialogBox returns null rather than a new
 * cell value.
 */
package com.drametia.atom.shell.project.material.excel.provider;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.project.material.MaterialExcelDialogEx;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExcel;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExtend;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class SelectProjectMaterialDialogCellEditor extends DialogCellEditorEx {

	private MaterialExcelDialogEx materialExcelDialogEx;

	//当前编辑的Excel材料行
	private MaterialExcel materialExcel;
	
	private List<MaterialExcel> materialExcels;


	public SelectProjectMaterialDialogCellEditor(Composite composite,MaterialExcelDialogEx materialExcelDialogEx, List<MaterialExcel> materialExcels,MaterialExcel materialExcel) {
		super(composite);
		this.materialExcel=materialExcel;
		this.materialExcels=materialExcels;
		this.materialExcelDialogEx=materialExcelDialogEx;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		SelectProjectMaterialDialog selectProjectMaterialDialog = new SelectProjectMaterialDialog(Display.getDefault().getActiveShell(),materialExcels);
		// A cancel, or an OK with an empty selection, leaves the row untouched.
		if(selectProjectMaterialDialog.open()==Window.OK) {
			List<Material> selectMaterials = selectProjectMaterialDialog.getSelectMaterials();
			if(CollectionUtil.isEmpty(selectMaterials)) {
				return null;
			}
			createMaterialExtends(selectMaterials);
		}
		return null;
	}

	private void createMaterialExtends(List<Material> selectMaterials) {
		// The row stays checked only if every entry it already had is checked; a null or empty
		// list counts as all checked. For example, entries [checked, unchecked] plus two new ones
		// give an unchecked row.
		boolean isCheck=true;
		List<MaterialExtend> mates = materialExcel.getMaterialList();
		if(mates!=null) {
			for(MaterialExtend materialExtend : mates) {
				boolean checked = materialExtend.isChecked();
				if(!checked) {
					isCheck=false;
					break;
				}
			}
		}else {
			// A row with no list gets a new one attached before materials are added, which also
			// lets MaterialExcelFilter show the row.
			mates=new ArrayList<MaterialExtend>();
			materialExcel.setMaterialList(mates);
		}
		// No duplicate check is made here, because the dialog's filter already hides materials
		// found in any row.
		for(Material material : selectMaterials) {
			MaterialExtend extend = new MaterialExtend();
			extend.setMaterial(material);
			extend.setParent(materialExcel);
			extend.setChecked(true);
			mates.add(extend);
		}
		materialExcel.setChecked(isCheck);
		this.materialExcelDialogEx.updateControl();
	}

}
