/*
 * A grid, configured by the schema name passed in, that shows UpdateMachineModel rows through an
 * EasyDataViewer and a ViewContentProvider. It has no top or bottom area, so the grid fills the
 * whole composite.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class UpdateMachineComposite extends BaseGridComposite {

	/**
	 * The scheme name picks the grid's column layout file, so one class can serve several layouts.
	 */
	public UpdateMachineComposite(Composite parent, int style,String schemeName) {
		super(parent,schemeName, style);
	}

	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new ViewContentProvider() );
	}

	public void setDataViewer() {
		columnGenerator.registDataViewer(UpdateMachineModel.class, new EasyDataViewer());
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}

	@Override
	public Control createTopPart(Composite parent) {
		return null;
	}

}
