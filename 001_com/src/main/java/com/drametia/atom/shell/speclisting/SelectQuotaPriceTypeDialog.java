/*
 * Asks which of two modes to use when a quota price is changed and keeps the choice in calcType,
 * readable through getCalcType. The radio labels are the two mode constants, so the selection
 * listener copies the checked button's text straight into calcType. An extra check button in the
 * button bar stores the inverse of the auto-popup flag, together with the current mode, as soon as
 * it is toggled. OK stores the mode only when auto-popup is off.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * 设置修改定额单价模式对话框
 */
public class SelectQuotaPriceTypeDialog extends CommonDialog {

	/**
	 * Both constants serve as radio labels and as the stored mode value, so changing one changes
	 * what is saved.
	 */
	public static final String REVERSE_CALC = "反算材料费";

	public static final String CONSULTED_CALC = "议价模式";

	/**
	 * Defaults to the mode whose radio starts checked, so pressing OK without touching the radios
	 * still yields a matching value.
	 */
	private String calcType = REVERSE_CALC;

	public SelectQuotaPriceTypeDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("选择修改定额单价模式");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(layoutData);
		// 修改定额单价
		HGroup group = WidgetFactory.createGroup(composite, "修改定额单价模式", 2, false);
		GridData data = new GridData(SWT.FILL, SWT.NONE, true, true);
		group.setLayoutData(data);
		WidgetFactory.createRadioButton(group, REVERSE_CALC, selectCalcTypeListener(), true);
		WidgetFactory.createRadioButton(group, CONSULTED_CALC, selectCalcTypeListener(), false);
		return composite;
	}

	private SelectionAdapter selectCalcTypeListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button button = (Button) widget;
					// SWT also fires widgetSelected on the radio being unchecked; only the one now
					// checked updates calcType.
					if (button.getSelection()) {
						String text = button.getText();
						if (StringUtil.isStringEmptyOrNull(text))
							return;
						calcType = text;
					}
				}
			}
		};
	}

	/**
	 * OK saves the selected mode as a preference when auto popup is off, then closes the dialog.
	 */
	@Override
	protected void okPressed() {
		if (!CostItemUtil.isAutoPopModifyQuotaPrice())
			CostItemUtil.setModifyQuotaPriceStyle(calcType);
		super.okPressed();
	}

	@Override
	protected Point getInitialSize() {
		return new Point(350, 170);
	}

	public String getCalcType() {
		return calcType;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return super.createCustomButtonBar(parent);
	}

	@Override
	protected void createCustomButtonForButtonBar(Composite parent) {
		// 将button添加到右边
		((GridLayout) parent.getLayout()).numColumns++;
		// 设置按钮
		WidgetFactory.createCheckButton(parent, "不再弹出对话框", !CostItemUtil.isAutoPopModifyQuotaPrice(),
				buildCheckListener());
	}

	/**
	 * Checked means do not pop up again, so the flag is stored inverted. The mode saved is
	 * calcType at the moment of toggling; a later radio change is saved when OK is pressed.
	 */
	private SelectionListener buildCheckListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 记录是否自动弹出对话框与计算选择的模式
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button button = (Button) widget;
					CostItemUtil.setAutoPopModifyQuotaPrice(!button.getSelection());
					CostItemUtil.setModifyQuotaPriceStyle(calcType);
				}
			}
		};
	}
}
