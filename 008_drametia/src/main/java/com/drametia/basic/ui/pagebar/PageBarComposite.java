package com.drametia.basic.ui.pagebar;

import org.eclipse.swt.widgets.Composite;

import com.drametia.basic.ui.widget.HComposite;

public class PageBarComposite extends HComposite {

	public PageBarComposite(Composite parent, int style) {
		super(parent, style);
	}
}
