/*
 * Grid of ManualRateOption rows laid out from the rgzsGridScheme.xml scheme, used as the dialog's
 * option list. Whole rows are selected rather than single cells.
 */
package com.drametia.atom.shell.project.rate;

import com.drametia.atom.cost.business.project.fee.ManualRateOption;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RGFZSGridComposite extends BaseGridComposite {
	public RGFZSGridComposite(Composite parent) {
		super(parent, "rgzsGridScheme.xml",SWT.NONE);
		setContentProvider(new CommonContentProvider());
		// Rows are shown through EasyDataViewer for ManualRateOption objects, which is the type
		// the dialog casts GridItem data back to.
		registDataViewer(new EasyDataViewer(), new Class[] { ManualRateOption.class });
		grid.setCellSelectionEnabled(false);
	}

	/**
	 * 选中选项所在的行并滚动到该行
	 */
	public void setSelection(ManualRateOption option) {
		gridTreeViewer.setSelection(new StructuredSelection(option), true);
	}

}
