/*
 * Grid cell editor that opens SDGCFDialog for its project and fee-rate option, and calls
 * refeashFeeRateSetComposite only when the dialog closes with OK.
 */
package com.drametia.atom.shell.project.rate;

import com.drametia.atom.cost.business.priceFix.FeeRateDictOption;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.celleditor.DialogCellEditorEx;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SDGCFDialogCellEditor extends DialogCellEditorEx {

	private Project project;
	private FeeRateDictOption option;
	
	public SDGCFDialogCellEditor(Composite parent, Project project, FeeRateDictOption option) {
		super(parent);
		this.project = project;
		this.option = option;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		SDGCFDialog dialog = new SDGCFDialog(cellEditorWindow.getShell(), project, option);
		if(dialog.open() == Dialog.OK){
			refeashFeeRateSetComposite();
		}
		// Null is returned whatever the outcome; the dialog writes its result straight into option
		// and project.
		return null;
	}

	/**
	 * Empty hook run after OK, open for subclasses to refresh the surrounding view.
	 */
	protected void refeashFeeRateSetComposite() {
		
	}


}
