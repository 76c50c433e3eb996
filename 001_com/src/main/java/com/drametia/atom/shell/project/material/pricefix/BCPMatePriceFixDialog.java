/*
 * Shows the semi-finished materials in a grid so the user can mark which ones should switch to
 * ready-mixed concrete pricing. The grid's input is the caller's own list of BcpMatePriceFixModel
 * objects. Selection flags set in the grid or by the two toolbar items are written straight into
 * those objects. The caller reads them from the same list after the dialog returns. Grid columns
 * come from a persisted XML scheme.
 */
package com.drametia.atom.shell.project.material.pricefix;

import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * 半成品下浮修改为商砼
 * 
 */
public class BCPMatePriceFixDialog extends CommonDialog {

	/**
	 * Scheme file that ColumnPropertyPersistent reads to build this grid's columns.
	 */
	private static String COLUMNFILE="bcpMatePriceFixGridScheme.xml";
	
	private GridTreeViewer gridTreeViewer;
	private Grid grid;
	/**
	 * The caller's list itself, not a copy, so every selection change made here is visible to the
	 * caller afterwards.
	 */
	private List<BcpMatePriceFixModel> listBcp;
	
	public BCPMatePriceFixDialog(Shell parentShell, List<BcpMatePriceFixModel> bcpMaterials) {
		super(parentShell);
		this.listBcp = bcpMaterials;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite=(Composite)super.createDialogArea(parent);
		composite.setLayout(new GridLayout());
		Label label = new Label(composite, SWT.NONE);
		label.setText("普通半成品的价格由含量决定，请选择需要改为商品砼的半成品");
		// Built after the label so that, in the single-column layout, the grid sits below the
		// instruction text.
		createGridComposite(composite);
		return composite;
	}

	private void createGridComposite(Composite parent){
		gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		grid = gridTreeViewer.getGrid();
		GridData gdData=new GridData(GridData.FILL_BOTH);
		gdData.heightHint=500;
		grid.setLayoutData(gdData);
		grid.setRowHeaderVisible(true);
		grid.setHeaderVisible(true);
		// Row selection is switched off because whether a material is chosen is held in each
		// model's selection flag.
		grid.setSelectionEnabled(false);
	    grid.setLinesVisible(true);
	    
	    //生成树Viewer会话
	 	generateGridTreeViewer();
	 	
	 	// Columns are generated before the content provider and input are set so that rows render
	 	// into existing columns.
	 	gridTreeViewer.setContentProvider(new CommonContentProvider());
	 	gridTreeViewer.setInput(this.listBcp);
	}
	
	/*** 生成树Viewer列信息*/
	private void generateGridTreeViewer() {
		ColumnPropertyPersistent columnPropertyPersistent = new ColumnPropertyPersistent();
		GridProperty gridProperty = columnPropertyPersistent.readScheme(COLUMNFILE);
		ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer, gridProperty);
		// Registers the plain EasyDataViewer for rows of the model type, with no override of how
		// values are set.
		columnGenerator.registDataViewer(BcpMatePriceFixModel.class, new EasyDataViewer());
		columnGenerator.generateColumns();
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		 // Builds the bar through the base class's custom variant rather than the default button
		 // bar.
		 return super.createCustomButtonBar(parent);
	}
	
	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		super.createCustomButtonForButtonBar(parent);
		((GridLayout)parent.getLayout()).numColumns++;
		
		// The column count of the bar's grid layout was raised by one just before this, so the
		// toolbar gets its own cell and stretches horizontally.
		ToolBar toolBar=new ToolBar(parent,SWT.FLAT|SWT.RIGHT);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Select all sets the flag to true on every row; the next item clears it on every row.
		WidgetFactory.createToolItem(toolBar,"全选",ShareIcons.getIcons("全选.png"),new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				setToolItemChecked(true);
			}
			
		});
		
		WidgetFactory.createToolItem(toolBar,"全不选",ShareIcons.getIcons("全不选.png"),new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				setToolItemChecked(false);
			}
			
		});
	}
	
	/**
	 * 设置全部Checked
	 * @param isSelected
	 */
	private void setToolItemChecked(boolean isSelected){
		// listBcp must not be null here; with an empty list the loop does nothing and only the
		// refresh runs.
		for(BcpMatePriceFixModel model : this.listBcp){
			model.setSelection(isSelected);
		}
		// Needed because the flags were changed on the models directly, so the viewer has to
		// redraw to show them.
		gridTreeViewer.refresh();
	}
	
	@Override
	protected void okPressed() {
		super.okPressed();
	}

	@Override
	protected Point getInitialSize() {
		// 设置窗口大小
		return new Point(500, 600);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("请选择需要改为商品砼的半成品");
	}
}
