package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;

public abstract class HSearchComposite extends HComposite {

	public HSearchComposite(Composite parent, int style) {
		super(parent, style);
	}
}
