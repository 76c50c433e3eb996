package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;

public abstract class FilterComposite extends HComposite {

	public FilterComposite(Composite parent, int style) {
		super(parent, style);
	}
}
