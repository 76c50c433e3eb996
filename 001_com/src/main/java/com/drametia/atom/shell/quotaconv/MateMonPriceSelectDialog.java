/*
 * Shows a material's code and name above a grid of MateMonPrice rows and lets the user pick
 * exactly one row, either by double-click or by OK. Both paths copy the row's monCode and jxtb
 * into choseMonCode and choseMonType and then close with OK, so the caller reads the result
 * through the getters after open returns. The grid columns come from a scheme file read by
 * ColumnPropertyPersistent. Rows reach the viewer through ViewContentProvider, with the caller's
 * list as input.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.shell.ui.grid.ViewContentProvider;
import com.drametia.basic.ui.grid.ColumnGenerator;
import com.drametia.basic.ui.grid.ColumnPropertyPersistent;
import com.drametia.basic.ui.grid.column.GridProperty;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.util.CommonDialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MateMonPriceSelectDialog extends CommonDialog {
	private String mateCode;
	private String mateName;
	/**
	 * Stays false, and choseMonCode stays null, until a row is picked or a caller uses the
	 * setters. A pick overwrites any preset value.
	 */
	private boolean choseMonType;
	private String choseMonCode;
	
	private List<MateMonPrice> monPriceList;
	
	private Text txtMateCode;
	private Text txtMateName;
	private GridTreeViewer gridTreeViewer;
	private Grid grid;
	
	public MateMonPriceSelectDialog(Shell parentShell,String mateCode, String mateName,List<MateMonPrice> monPriceList) {
		super(parentShell);
		this.mateCode=mateCode;
		this.mateName=mateName;
		this.monPriceList=monPriceList;
	}
	
	private void createMateInfoComp(Composite parent){
		Composite mateInfo=new Composite(parent, SWT.FILL);
		// Four columns hold the code and name label/text pairs on one row. Only the name box takes
		// the spare width.
		GridLayout gridLay=new GridLayout(4, false);
		mateInfo.setLayout(gridLay);
		
		Label label = new Label(mateInfo, SWT.NONE);
		label.setText("材料编号");
		txtMateCode = new Text(mateInfo, SWT.READ_ONLY | SWT.BORDER);
		
		label = new Label(mateInfo, SWT.NONE);
		label.setText("材料名称");
		txtMateName = new Text(mateInfo, SWT.READ_ONLY | SWT.BORDER);
		GridData gd=new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		txtMateName.setLayoutData(gd);
		
		// SWT's Text.setText rejects null, so mateCode and mateName must not be null.
		txtMateCode.setText(mateCode);
		txtMateName.setText(mateName);
		
	}
	
	private void createGridArea(Composite parent){
		gridTreeViewer = new GridTreeViewer(parent, SWT.BORDER);
		grid = gridTreeViewer.getGrid();
		grid.setRowHeaderVisible(true);
		grid.setHeaderVisible(true);
		gridTreeViewer.getGrid().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		//生成列
		ColumnPropertyPersistent columnPersist = new ColumnPropertyPersistent();
		// Column definitions come from this scheme file. MateMonPrice is registered with an
		// EasyDataViewer before the columns are generated from it.
		GridProperty gridProperty = columnPersist.readScheme("MateMonPriceGridScheme.xml");
		ColumnGenerator columnGenerator = new ColumnGenerator(gridTreeViewer,gridProperty);
		columnGenerator.registDataViewer(MateMonPrice.class, new EasyDataViewer());
		columnGenerator.generateColumns();
		grid.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {	
			}
			
			@Override
			public void mouseDown(MouseEvent e) {	
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// A double-click with zero or several rows selected is ignored. Otherwise it
				// stores the row and then goes through buttonPressed(OK_ID), which reads the same
				// selection again and closes.
				if (grid.getSelectionCount()==1){
					MateMonPrice mateMon=(MateMonPrice)grid.getSelection()[0].getData();
					choseMonCode=mateMon.getMonCode();
					choseMonType=mateMon.isJxtb();
					MateMonPriceSelectDialog.this.buttonPressed(IDialogConstants.OK_ID);	
				}
			}
		});
		
		// The content provider is set before setInput so the viewer can read the list.
		gridTreeViewer.setContentProvider(new ViewContentProvider());
		gridTreeViewer.setInput(monPriceList);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compParent=(Composite)super.createDialogArea(parent);
		compParent.setLayout(new GridLayout(1,true));
		
		Composite topComp=new Composite(compParent, SWT.NONE);
		topComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		topComp.setLayout(new FillLayout(SWT.HORIZONTAL));
		createMateInfoComp(topComp);
		createGridArea(compParent);
		return compParent;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("选择材料信息价价格");
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(500, 350);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// OK with zero or several rows selected does nothing and the dialog stays open. Every
		// other id, such as cancel, goes to the base class.
		if (buttonId==IDialogConstants.OK_ID){
			if (grid.getSelectionCount()==1){
				MateMonPrice mateMon=(MateMonPrice)grid.getSelection()[0].getData();
				choseMonCode=mateMon.getMonCode();
				choseMonType=mateMon.isJxtb();
				okPressed();	
			}
		}else{
			super.buttonPressed(buttonId);
		}
	}

	public boolean isChoseMonType() {
		return choseMonType;
	}

	public void setChoseMonType(boolean choseMonType) {
		this.choseMonType = choseMonType;
	}

	public String getChoseMonCode() {
		return choseMonCode;
	}

	public void setChoseMonCode(String choseMonCode) {
		this.choseMonCode = choseMonCode;
	}

}
