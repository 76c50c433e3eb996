package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;

public abstract class VerifyComposite extends HComposite {

	public VerifyComposite(Composite parent, int style) {
		super(parent, style);
	}
}
