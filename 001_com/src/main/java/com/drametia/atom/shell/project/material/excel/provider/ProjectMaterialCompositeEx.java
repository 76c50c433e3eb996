/*
 * Project-material composite variant that hides materials already used by any of the given
 * MaterialExcel rows and turns the grid double-click into a no-op.
 */
package com.drametia.atom.shell.project.material.excel.provider;

import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.project.material.ProjectMaterialComposite;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExcel;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ProjectMaterialCompositeEx  extends ProjectMaterialComposite{

	public ProjectMaterialCompositeEx(Composite parent, int style,
			OptionParams optionParams,List<MaterialExcel> materialExcels) {
		super(parent, style, optionParams);
		// materialGridTreeViewer is inherited and must already have been created by the super
		// constructor at this point.
		materialGridTreeViewer.addFilter(new ExcelProjectMaterialViewerFilter(materialExcels));
	}

	@Override
	protected void doGridDoubleClickAction() {
		
	}
	
	

}
