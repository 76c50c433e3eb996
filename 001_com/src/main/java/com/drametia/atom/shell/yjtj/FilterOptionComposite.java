/*
 * Builds the fee-adjustment panel of four "do not adjust" check boxes: management fee, profit,
 * risk fee and other lump-sum measure fees. getZMFeeSet turns the unchecked boxes into a map from
 * fee code to fee name. setProject removes the risk-fee box when is17XMCostQuota is false.
 * doLockMaterial opens LockingMateDialog with the stored project and quantity flag. Option changes
 * call the empty refreshCalc hook.
 */
package com.drametia.atom.shell.yjtj;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Widget;

public class FilterOptionComposite extends HComposite{
	private Project project;
	/**
	 * Handed to LockingMateDialog by doLockMaterial; changed through setAdjustQty.
	 */
	private boolean isAdjustQty = true;
	private Button btnQGF;
	private Button btnLR;
	private Button btnFXF;
	private Button btnQTZJCSF;
	/**
	 * True when the fee-first order is chosen; it starts true to match that radio's initial
	 * selection.
	 */
	private boolean isFeeFirst = true;
	public FilterOptionComposite(Composite parent) {
		super(parent, SWT.NONE);
		this.setLayout(LayOutUtil.createFillGridLayout());
		createMainPart(this);
	}
	
	private void createMainPart(Composite parent) {
		createAdjustFeePart(parent);
	}
	
	
	private void createOrdPart(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("调价顺序");
		GridLayout gridLayout = LayOutUtil.createMarginGridLayout(2, false, 5, 10);
		group.setLayout(gridLayout);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(layoutData);
		WidgetFactory.createRadioButton(group, "先调子目费用再调材料", buildOrdListener(), true);
		WidgetFactory.createRadioButton(group, "先调材料再调子目费用", buildOrdListener());
	}
	private SelectionListener buildOrdListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if(widget instanceof Button) {
					Button button = (Button)widget;
					// True only for an event from the fee-first radio while it is selected; an
					// event from the other radio always yields false.
					isFeeFirst = StringUtil.sameStr("先调子目费用再调材料", button.getText()) && button.getSelection();
				}
				// Runs for every event, including the event from the radio being deselected.
				refreshCalc();
			}
		};
	}
	
	private void createAdjustFeePart(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("费用调整");
		GridLayout gridLayout = LayOutUtil.createMarginGridLayout(4, false, 5, 10);
		group.setLayout(gridLayout);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		group.setLayoutData(layoutData);
		btnQGF = WidgetFactory.createCheckButton(group, "企管费不调整", false, createOptionListener());
		btnLR = WidgetFactory.createCheckButton(group, "利润不调整", false, createOptionListener());
		btnFXF = WidgetFactory.createCheckButton(group, "风险费不调整", false, createOptionListener());
		btnQTZJCSF = WidgetFactory.createCheckButton(group, "其他总价措施费不调整", false, createOptionListener());
	}
	
	private SelectionListener createOptionListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshCalc();
			}
		};
	}
	
	protected void doLockMaterial() {
		// Needs setProject to have run first so that project is set; refreshCalc runs only when
		// the dialog closes with OK.
		LockingMateDialog dialog = new LockingMateDialog(getShell(), project, isAdjustQty);
		if(dialog.open() == Window.OK) {
			refreshCalc();
		}
	}
	protected void refreshCalc() {
		
	}
	
	public Map<String, String> getZMFeeSet(){
		Map<String, String> feeSet = new HashMap<String, String>();
		// Only the management fee, profit and risk fee are mapped; the other measure-fee box is
		// read through needAdjustQTZJCSF instead.
		if(!btnQGF.getSelection()) {
			feeSet.put("QGF", "企业管理费");
		} 
		if(!btnLR.getSelection()) {
			feeSet.put("LR", "利润");
		}
		// btnFXF is null once setProject has disposed it, and in that case the risk fee is never
		// included.
		if(btnFXF != null) {
			if(!btnFXF.getSelection()) {
				feeSet.put("FXF", "风险费");
			}
		}
		return feeSet;
	}
	
	public void setProject(Project project) {
		this.project = project;
		// The risk-fee box is disposed and set to null once; the null and isDisposed checks keep a
		// repeat call from disposing it again.
		if(!project.is17XMCostQuota()) {
			if(btnFXF != null && !btnFXF.isDisposed()) {
				btnFXF.dispose();
				btnFXF = null;
			}
		}
	}
	
	public void setAdjustQty(boolean isAdjustQty) {
		this.isAdjustQty = isAdjustQty;
	}
	
	public boolean needAdjustQTZJCSF() {
		return !btnQTZJCSF.getSelection();
	}
	
	public boolean isFeeFirst() {
		return this.isFeeFirst;
	}

}
