/*
 * Modal dialog that shows a MaterialList in a tree grid whose columns come from a saved scheme
 * file. The caller must pass the list through setList before the dialog area is built, because
 * createGrid reads it only once when it sets the viewer input.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.shell.util.grid.MaterialContentProvider;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class RecodeBCMaterialDialog extends CommonDialog { 
	/**
	 * Scheme file that ColumnPropertyPersistent reads to get the column layout; the columns are
	 * generated from it rather than coded here.
	 */
	private static final String SCHEME_NAME="recodeBCMateGridScheme.xml"; 
	private GridTreeViewer gridTreeViewer;
	private ColumnGenerator columnGenerator;
	private Grid grid;
	
	private MaterialList list;
	/**
	 * Stores the grid input; calling this after the dialog area exists has no effect here, since
	 * the viewer is not refreshed.
	 */
	public void setList(MaterialList list) {
		this.list = list;
	}
	
	public RecodeBCMaterialDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite=(Composite)super.createDialogArea(parent);
		createGrid(composite);
		return composite; 
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	    // Each button passes false, so none is the default button; the middle one uses a custom id
	    // one above CLIENT_ID so it can be told apart from OK and Cancel.
	    createButton(parent, IDialogConstants.OK_ID, "应用", false);
	    createButton(parent, IDialogConstants.CLIENT_ID + 1, "重编码补充材料", false);
	    createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	 }
	
	private void createGrid(Composite composite) {
		gridTreeViewer=new GridTreeViewer(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		grid=gridTreeViewer.getGrid();
		grid.setHeaderVisible(true);
		grid.setLinesVisible (true);
		grid.setRowHeaderVisible(true);
		grid.setCellSelectionEnabled (false);
		
		ColumnPropertyPersistent columnPersist=new ColumnPropertyPersistent();
		GridProperty gridProperty=columnPersist.readScheme(SCHEME_NAME);
		columnGenerator=new ColumnGenerator(gridTreeViewer, gridProperty);
		// Material rows are read through EasyDataViewer, which must be registered before
		// generateColumns runs.
		columnGenerator.registDataViewer(Material.class, new EasyDataViewer());
		columnGenerator.generateColumns();
		gridTreeViewer.setContentProvider(new MaterialContentProvider());
		// The content provider is set before the input so the viewer can turn the list into rows.
		gridTreeViewer.setInput(list);
	}
}
