/*
 * Modal dialog that lets the user pick one material from a given list. createDialogArea embeds a
 * SelectMaterialComposite with this dialog as its receiver, feeds it the list and selects the
 * first row. okPressed copies the resolved selection into a field, and a grid double-click reaches
 * okPressed through insertSelection. Callers read the result with getMaterial after open returns.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.IDialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 选择工料机对话框
 */
public class SelectMaterialDialog extends CommonDialog implements IDialog {

	//当前选择的材料
	private Material material;
	//材料选择列表
	private SelectMaterialComposite selComposite;
	/**
	 * The list shown in the grid, used as passed in by the caller.
	 */
	private List<Material> materials;

	public SelectMaterialDialog(Shell parentShell, List<Material> materials) {
		super(parentShell);
		this.materials = materials;
	}
	
	 @Override
	 protected Control createDialogArea(Composite parent) {
		 Composite composite = (Composite)super.createDialogArea(parent);
	     
		 composite.setLayout(new GridLayout());

		 selComposite = new SelectMaterialComposite(composite, SWT.NONE, this);
		 selComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		 
		 selComposite.setInput(materials);
		 // Must follow setInput, since setFirstSelect selects only when the viewer has input.
		 selComposite.setFirstSelect();
		 
	     return composite;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		//设置对话框标题
		newShell.setText("选择材料");

	}
	
	 @Override
	protected void okPressed() {
		// Read from the grid before the base handler runs; this is null when no row is selected or
		// the row does not resolve to a Material.
		material = selComposite.getSelectMate();
		super.okPressed();
	}
	
	@Override
	public void insertSelection(Object element) {
		this.okPressed();
	}

	
	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}
	
	@Override
	protected Point getInitialSize() {		
		return new Point(800, 250);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		createButton(parent, IDialogConstants.OK_ID, "选择工程材料", true);
		// This button uses the Cancel id, so pressing it returns Cancel and leaves material unset.
		createButton(parent, IDialogConstants.CANCEL_ID, "新建材料", true);
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		// 加自定义区域
		return createCustomButtonBar(parent);
	}
	
	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		((GridLayout)parent.getLayout()).numColumns++;
		Label label = new Label(parent, SWT.NONE);
		label.setText("注：支持双击选择工程材料");		
		
		label.setForeground(ColorUtils.COLOR_BLUE);
	}

}
