/*
 * A settings panel that passes its parent and style to HComposite and adds no controls of its own.
 */
package com.drametia.atom.shell.yjtj;

import com.drametia.basic.ui.widget.HComposite;

import org.eclipse.swt.widgets.Composite;

/**
 * 设置选项面板
 */
public class AdjustBidPriceOptionComposite extends HComposite {

	public AdjustBidPriceOptionComposite(Composite parent, int style) {
		super(parent, style);
	}

}
