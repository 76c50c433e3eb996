/*
 * Material property dialog bound to the mateCode field that offers one preselected radio choice:
 * replace the given content with a new material, or, when content is null, add the material for
 * the code.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ChgMaterialDialog extends ModifyMaterialPropDialog {

	public ChgMaterialDialog(Shell shell, Content content, String fieldValue, List<Material> materials) {
		super(shell, content, "mateCode", fieldValue, materials);
	}
	
	@Override
	protected void createRadioButtons(Composite container) {
		final Button button = new Button(container, SWT.RADIO);
		if (content != null){
			button.setText("新增一条新的材料替换当前含量");
		}else{
			button.setText("新增编号对应的材料");
		}
		// With only this one radio button the choice is fixed, and it carries null data.
		button.setData(null);
		button.setSelection(true);
		button.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));

		GridData gd_b1 = new GridData(SWT.FILL, SWT.CENTER, false, false);
		button.setLayoutData(gd_b1);
		// Added to the inherited buttons list and listener like any other choice.
		button.addSelectionListener(adapter);
		buttons.add(button);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (content != null ){
			shell.setText("替换材料");
		}else{
			shell.setText("新增材料");
		}
	}

	// 不创建过滤按钮
	@Override
	protected void createFilterButton(Composite container, boolean enablePrjMaterial) {
	}
}
