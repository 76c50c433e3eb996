/*
 * Flat cost table composite whose only change is the fixed label "造价汇总" passed to the parent.
 */
package com.drametia.atom.shell.costtab;

import org.eclipse.swt.widgets.Composite;

public class ZJHZFlatCostTabComposite extends FlatCostTabComposite {
	public ZJHZFlatCostTabComposite(Composite parent, int style) {
		super(parent, style, "造价汇总");
	}

}
