/*
 * Dialog that collects a non-negative VAT rate percentage, a choice of which price stays fixed,
 * and a price decimal-place count for selected materials. Typing in the rate field or switching
 * radio buttons calls refreshHint, which parses the rate into the rate field and shows the
 * matching formula, with -1 standing for "no valid rate". okPressed refuses to close while the
 * rate is negative; otherwise it saves the spinner value as the global material decimal setting
 * and asks the privilege service to refresh workbench parameters. Callers read getRate, getType
 * and getPriceDec after the dialog closes with OK.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * [M]-增值税税率批量设置对话框
 */
public class BatchSetZZSRateDialog extends CommonDialog {

	private static final String DEF_HINT = "请输入合法的增值税税率值";

	/**
	 * -1 means no usable rate; refreshHint resets it on empty or unparsable text, and okPressed
	 * blocks closing while it is below zero.
	 */
	private double rate = -1d;

	/**
	 * Must agree with the radio button preselected in createCenterPart, since the radio listeners
	 * only update it when a selection changes.
	 */
	private BatchSetZZSType type = BatchSetZZSType.CALCBEFORETAX;

	private Text text;
	private Spinner spinDec;

	private Label lblHint;
	private Label lblMark;

	/**
	 * Seeds the spinner when the dialog opens and is overwritten with the spinner selection on OK.
	 */
	private int priceDec = 0;

	public double getRate() {
		return rate;
	}

	public BatchSetZZSType getType() {
		return type;
	}

	public BatchSetZZSRateDialog(Shell parentShell, Project project) {
		super(parentShell);
		// Read here, before createDialogArea runs, so createCenterPart can seed the spinner with
		// it.
		priceDec = GlobalParamsUtils.getMateDecimal();
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("批量调整增值税税率");
	}

	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		createCenterPart(container);
		return container;
	}

	private void createCenterPart(Composite container) {
		Composite valCmp = new HComposite(container, SWT.NONE);
		GridLayout layout = new GridLayout(5, false);
		valCmp.setLayout(layout);
		valCmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));

		Label label = new HLabel(valCmp, SWT.NONE);
		label.setText("调整增值税为：");
		label.setLayoutData(new GridData(131072, SWT.CENTER, true, false, 1, 1));

		text = new Text(valCmp, SWT.RIGHT | SWT.BORDER);
		text.setToolTipText("请输入合法的增值税税率值");
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		gridData.widthHint = 70;
		text.setLayoutData(gridData);

		lblMark = new HLabel(valCmp, SWT.NONE);
		lblMark.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblMark.setText("%");

		Label lblDec = new HLabel(valCmp, SWT.NONE);
		lblDec.setText("价格小数位：");

		spinDec = new Spinner(valCmp, 512);
		// The spinner limits the decimal count to 0 through 7, starting from the current global
		// setting.
		spinDec.setMaximum(7);
		spinDec.setMinimum(0);
		spinDec.setSelection(priceDec);
		spinDec.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

		Button btnDiv = new HButton(container, SWT.RADIO);
		btnDiv.setText("保持含税价不变，计算不含税价");
		// Preselected so the screen matches the CALCBEFORETAX default held in type.
		btnDiv.setSelection(true);
		btnDiv.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				type = BatchSetZZSType.CALCBEFORETAX;
				refreshHint();
			}
		});

		Button btnMulti = new HButton(container, SWT.RADIO);
		btnMulti.setText("保持不含税价不变，计算含税价");
		btnMulti.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				type = BatchSetZZSType.CALCAFTERTAX;
				refreshHint();
			}
		});

		Composite msgCmp = new HComposite(container, SWT.NONE);
		msgCmp.setLayout(new GridLayout());
		msgCmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		lblHint = new HLabel(msgCmp, SWT.NONE);

		lblHint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblHint.setText(DEF_HINT);
		lblHint.setForeground(ColorUtils.COLOR_BLUE);

		// Registered only after lblHint exists, because refreshHint writes to lblHint on every
		// text change.
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				refreshHint();
			}
		});
		text.setFocus();
	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 200);
	}

	/**
	 * Recomputes rate from the text field and rewrites the hint; runs on every keystroke and radio
	 * change, so the hint always reflects the current text and type.
	 */
	private void refreshHint() {
		String val = text.getText();
		if (StringUtil.isStringEmptyOrNull(val)) {
			lblHint.setText(DEF_HINT);
			rate = -1d;
		} else {
			try {
				// Text such as "abc" makes Double.valueOf throw, and the catch block below resets
				// rate to -1.
				rate = Double.valueOf(val);
				// A negative number stays stored in rate, so okPressed still rejects it even
				// though it parsed.
				if (rate < 0) {
					lblHint.setText(DEF_HINT);
				} else {
					String hint = "";
					switch (type) {
					case CALCBEFORETAX:
						// For example, a rate of 13 shows the formula with (1+13%) as the divisor
						// for the price without tax.
						hint += "选中材料的不含税价=含税价/(1+" + StringUtil.formatDecimalByDef(rate) + "%)";
						break;
					case CALCAFTERTAX:
						hint += "选中材料的含税价=不含税价*(1+" + StringUtil.formatDecimalByDef(rate) + "%)";
						break;
					}
					lblHint.setText(hint);
				}
			} catch (Exception e) {
				rate = -1d;
				lblHint.setText(DEF_HINT);
			}
		}
	}

	@Override
	protected void okPressed() {
		if (rate < 0) {
			openInformation(DEF_HINT);
			return;
		}

		// The chosen decimal count is persisted globally first, then the workbench parameters are
		// refreshed so they pick up the new value.
		GlobalParamsUtils.setMateDecimal(Integer.valueOf(spinDec.getText()));
		priceDec = spinDec.getSelection();

		IPrivilegeService atomService = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		atomService.refreshWorkbenchGlobalParams();

		// The dialog closes with OK only after the global setting is saved.
		super.okPressed();
	}

	public int getPriceDec() {
		return priceDec;
	}

	public enum BatchSetZZSType {
		CALCBEFORETAX, CALCAFTERTAX
	}
}
