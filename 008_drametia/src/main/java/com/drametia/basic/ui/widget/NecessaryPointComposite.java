/*
 * Two-column row with a red star in the first cell and an input control in the second. The control
 * must be created with this composite as its parent after the constructor runs, so that it lands
 * in the second column.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 必填标记容器: 左侧为红色星号(非必填时留出同样宽度的空白), 右侧是输入控件.
 * 输入控件以本容器为父控件创建, 再由 {@link #setControl(Control)} 登记.
 */
public class NecessaryPointComposite extends HComposite {

	private Control control;

	/**
	 * @param necessary 是否必填
	 */
	public NecessaryPointComposite(Composite parent, int style, boolean necessary) {
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 2;
		setLayout(layout);
		HLabel lblPoint = new HLabel(this, SWT.NONE);
		lblPoint.setText("*");
		lblPoint.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		// An invisible control still takes its cell in GridLayout, so non-required rows keep the
		// star's width and stay aligned with required ones.
		lblPoint.setVisible(necessary);
	}

	/**
	 * 登记输入控件.
	 */
	public void setControl(Control control) {
		this.control = control;
		// Layout data the caller already set is kept; otherwise the control fills the remaining
		// width.
		if (control.getLayoutData() == null) {
			control.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
	}

	/**
	 * 输入控件.
	 */
	public Control getControl() {
		return control;
	}
}
