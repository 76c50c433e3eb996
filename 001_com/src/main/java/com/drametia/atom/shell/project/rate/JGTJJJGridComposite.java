/*
 * Grid of ManualRateInfo rows for JGTJJJSetDialog, built by BaseGridComposite from the given
 * scheme name, with no top or bottom part, a CommonContentProvider and an EasyDataViewer for the
 * rows.
 */
package com.drametia.atom.shell.project.rate;

import com.drametia.atom.cost.business.project.fee.ManualRateInfo;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class JGTJJJGridComposite extends BaseGridComposite {

	public JGTJJJGridComposite(Composite parent, int style, String schemeName) {
		super(parent, schemeName, style);
		// Cell selection is off so a click selects the whole row, which JGTJJJSetDialog reads
		// through getGrid().getSelection().
		grid.setCellSelectionEnabled(false);
	}

	@Override
	public Control createTopPart(Composite parent) {
		//nothing do.
		return null;
	}

	@Override
	public void setDataViewer() {
		columnGenerator.registDataViewer(ManualRateInfo.class, new EasyDataViewer());
	}

	@Override
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider());
	}

	@Override
	public Composite createBottomPart(Composite parent) {
		return null;
	}
	
	/**
	 * Selects the row holding info through the viewer.
	 */
	public void setSelection(ManualRateInfo info){
		gridTreeViewer.setSelection(new StructuredSelection(info));
	}

}
