package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;

public abstract class NecessaryPointComposite extends HComposite {

	public NecessaryPointComposite(Composite parent, int style) {
		super(parent, style);
	}
}
