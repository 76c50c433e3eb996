package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;

public abstract class HSelectFileComposite extends HComposite {

	public HSelectFileComposite(Composite parent, int style) {
		super(parent, style);
	}
}
