/*
 * Builds the adjustment options panel. A radio pair chooses between material price adjustment and
 * content coefficient adjustment, and a group of "do not adjust" check boxes covers each cost
 * category. The selected radio's text is stored in adjustType, and each needAdjust method reports
 * its category as the inverse of its check box. Radio changes call refreshType and check-box
 * changes call refreshCalc; both are empty protected hooks that a subclass can override.
 */
package com.drametia.atom.shell.yjtj;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Widget;

public class AdjustTypeComposite extends HComposite{
	/**
	 * The radio labels also serve as the adjustType values, because the listener stores the
	 * button's text.
	 */
	public static final String PRICE_ADJUST = "材料价格调整";
	public static final String COEF_ADJUST = "含量系数调整";
	private String adjustType;
	private Button btnRGBTZ;
	private Button btnCLBTZ;
	private Button btnJXBTZ;
	private Button btnSBBTZ;
	private Button btnZYCBTZ;
	private Button btnZCBTZ;
	public AdjustTypeComposite(Composite parent) {
		super(parent, SWT.NONE);
		this.setLayout(LayOutUtil.createFillGridLayout());
		createMainPart(this);
		// Matches the price radio, which createAjustType creates already selected.
		adjustType = PRICE_ADJUST;
	}
	
	private void createMainPart(Composite parent) {
		createAjustType(parent);
		createMateAjust(parent);
	}
	
	private void createMateAjust(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("材料调整");
		group.setLayout(LayOutUtil.createFillGridLayout());
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite composite = new Composite(group, SWT.NONE);
		composite.setLayout(LayOutUtil.createMarginGridLayout(7, false, 5, 5));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Labour, equipment, main material and major material start checked (not adjusted);
		// material and machinery start unchecked.
		btnRGBTZ = WidgetFactory.createCheckButton(composite, "人工不调整", true, createOptionListener());
		btnCLBTZ = WidgetFactory.createCheckButton(composite, "材料不调整", false, createOptionListener());
		btnJXBTZ = WidgetFactory.createCheckButton(composite, "机械不调整", false, createOptionListener());
		btnSBBTZ = WidgetFactory.createCheckButton(composite, "设备不调整", true, createOptionListener());
		btnZCBTZ = WidgetFactory.createCheckButton(composite, "主材不调整", true, createOptionListener());
		btnZYCBTZ = WidgetFactory.createCheckButton(composite, "主要材料不调整", true, createOptionListener());
		// The owner-supplied (甲供) box is always checked and disabled, and no field keeps it, so it
		// has no needAdjust query.
		Button btnJGBTZ = new HButton(composite, SWT.CHECK);
		btnJGBTZ.setSelection(true);
		btnJGBTZ.setText("甲供不调整");
		btnJGBTZ.setEnabled(false);
		
		
	}
	
	private void createAjustType(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("调价类别");
		group.setLayout(LayOutUtil.createFillGridLayout());
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite composite = new Composite(group, SWT.NONE);
		composite.setLayout(LayOutUtil.createMarginGridLayout(2, false, 5, 5));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		WidgetFactory.createRadioButton(composite, PRICE_ADJUST, createAdjustTypeListener(), true);
		WidgetFactory.createRadioButton(composite, COEF_ADJUST, createAdjustTypeListener(), false);
	}
	
	private SelectionListener createOptionListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshCalc();
			}
		};
	}
	
	/**
	 * Called on every change to a category check box.
	 */
	protected void refreshCalc() {
		
	}
	
	private SelectionListener createAdjustTypeListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if(widget instanceof Button) {
					Button button = (Button)widget;
					// SWT sends a selection event both to the radio being turned off and to the
					// one being turned on; only the radio that is now selected updates adjustType.
					if(button.getSelection()) {
						adjustType = button.getText();
						refreshType();
					}
				}
			}
		};
	}
	protected void refreshType() {
		
	}
	public String getAdjustType() {
		return adjustType;
	}
	
	/**
	 * Each needAdjust method returns true when its "do not adjust" box is unchecked.
	 */
	public boolean needAdjustRG() {
		return !btnRGBTZ.getSelection();
	}
	
	public boolean needAdjustZYC() {
		return !btnZYCBTZ.getSelection();
	}
	
	public boolean needAdjustZC() {
		return !btnZCBTZ.getSelection();
	}
	
	public boolean needAdjustCL() {
		return !btnCLBTZ.getSelection();
	}
	
	public boolean needAdjustJX() {
		return !btnJXBTZ.getSelection();
	}
	
	public boolean needAdjustSB() {
		return !btnSBBTZ.getSelection();
	}
	
}
