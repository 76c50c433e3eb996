/*
 * Modal dialog that shows the project-material grid, without materials already assigned to rows,
 * and returns the selected Material objects. createDialogArea builds the composite and loads it
 * with refreshTable. okPressed gathers the selection and closes the dialog only if at least one
 * material was chosen; getSelectMaterials then reads the result.
 */
package com.drametia.atom.shell.project.material.excel.provider;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.project.material.excel.entity.MaterialExcel;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SelectProjectMaterialDialog extends CommonDialog {

	/**
	 * Stays null until okPressed runs, and is left empty when OK is pressed with nothing selected
	 * and the dialog is then cancelled.
	 */
	private List<Material> selectMaterials;
	private ProjectMaterialCompositeEx proMaterialComposite;
	
	private List<MaterialExcel> materialExcels;

	public SelectProjectMaterialDialog(Shell parentShell,List<MaterialExcel> materialExcels) {
		super(parentShell);
		this.materialExcels=materialExcels;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.fillDefaults().extendedMargins(5, 5, 5, 5).applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
		OptionParams optionParams = new OptionParams(false, false, true);
		proMaterialComposite = new ProjectMaterialCompositeEx(composite, SWT.BORDER, optionParams,materialExcels);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(proMaterialComposite);
		proMaterialComposite.refreshTable();

		return composite;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("选择工程材料");
	}


	@Override
	protected Point getInitialSize() {
		// Fixed starting size of 900 by 600 pixels.
		return new Point(900, 600);
	}

	@Override
	protected void okPressed() {
		this.selectMaterials=new ArrayList<Material>();
		// Selected elements of any other type are dropped.
		List<Object> selectedElements = proMaterialComposite.getSelectedElements();
		for(Object object : selectedElements) {
			if(object instanceof Material) {
				this.selectMaterials.add((Material)object);
			}
		}
		// With nothing usable selected, an info message is shown, and returning before
		// super.okPressed keeps the dialog open.
		if (CollectionUtil.isEmpty(this.selectMaterials)) {
			DialogAssistant.openInfomation("请选择要更新的材料");
			return;
		}
		super.okPressed();
	}

	public List<Material> getSelectMaterials() {
		return selectMaterials;
	}

}
