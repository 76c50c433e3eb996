/*
 * Plain SashForm subclass that only forwards its constructor to SashForm.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.custom.SashForm;

/**
 * 框架的 SashForm.
 */
public class HSashForm extends SashForm {

	public HSashForm(Composite parent, int style) {
		super(parent, style);
	}
}
