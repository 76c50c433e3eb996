/*
 * Builds a panel of five labelled text fields for labour (人工), material (材料), machinery (机械), main
 * material (主材) and equipment (设备). Each field starts with the text "1" and has the same width
 * hint. The 4-column grid holds two label/field pairs per row, so the fifth pair sits alone on the
 * third row.
 */
package com.drametia.atom.shell.yjtj;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AdjustMateOptionComposite extends HComposite{
	private Text txtRG;
	private Text txtCL;
	private Text txtJX;
	private Text txtZC;
	private Text txtSB;
	/**
	 * Width hint, in pixels, given to every text field; the height hint is SWT.DEFAULT, so SWT
	 * computes the height.
	 */
	private final int width = 70;
	public AdjustMateOptionComposite(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout grly = LayOutUtil.createMarginGridLayout(4, false, 5, 5);
		this.setLayout(grly);
		this.setLayoutData(new GridData(GridData.FILL_BOTH));
		createMainPart(this);
	}
	
	private void createMainPart(Composite parent) {
		new Label(parent, SWT.NONE).setText("人工");
		txtRG = WidgetFactory.createText(parent, "1", SWT.NONE);
		txtRG.setLayoutData(new GridData(width, SWT.DEFAULT));
		new Label(parent, SWT.NONE).setText("材料");
		txtCL = WidgetFactory.createText(parent, "1", SWT.NONE);
		txtCL.setLayoutData(new GridData(width, SWT.DEFAULT));
		new Label(parent, SWT.NONE).setText("机械");
		txtJX = WidgetFactory.createText(parent, "1", SWT.NONE);
		txtJX.setLayoutData(new GridData(width, SWT.DEFAULT));
		new Label(parent, SWT.NONE).setText("主材");
		txtZC = WidgetFactory.createText(parent, "1", SWT.NONE);
		txtZC.setLayoutData(new GridData(width, SWT.DEFAULT));
		new Label(parent, SWT.NONE).setText("设备");
		txtSB = WidgetFactory.createText(parent, "1", SWT.NONE);
		txtSB.setLayoutData(new GridData(width, SWT.DEFAULT));
		
	}
	
	
	
}
