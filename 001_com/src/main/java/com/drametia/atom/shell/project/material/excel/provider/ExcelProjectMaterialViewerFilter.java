/*
 * Hides, in a material viewer, every Material that already belongs to any MaterialExcel row, so
 * materials already assigned to a row are not offered again. The row list is held by reference, so
 * materials added to rows later are excluded on the next refilter.
 */
package com.drametia.atom.shell.project.material.excel.provider;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExcel;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExtend;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ExcelProjectMaterialViewerFilter extends ViewerFilter{

	private List<MaterialExcel> materialExcels;

	
	public ExcelProjectMaterialViewerFilter(List<MaterialExcel> materialExcels) {
		this.materialExcels=materialExcels;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Elements that are not Material are filtered out, and so is every element while the row
		// list is empty.
		if(element instanceof Material == false) {
			return false;
		}
		if(CollectionUtil.isEmpty(materialExcels)) {
			return false;
		}
		// The taken-material list is rebuilt on every call, and contains relies on
		// Material.equals.
		List<Material> materials = getExistMaterials();
		Material material = (Material)element;
		return !materials.contains(material);
	}

	private List<Material> getExistMaterials() {
		List<Material> materials = new ArrayList<Material>();
		for(MaterialExcel materialExcel : materialExcels) {
			List<MaterialExtend> materialList = materialExcel.getMaterialList();
			if(CollectionUtil.isEmpty(materialList)) {
				continue;
			}
			for(MaterialExtend materialExtend :materialList) {
				materials.add(materialExtend.getMaterial());
			}
		}
		return materials;
	}

}
