/*
 * Reuses FlatCostTabComposite unchanged, passing only the fixed heading 措施项目费 to it.
 */
package com.drametia.atom.shell.costtab;

import org.eclipse.swt.widgets.Composite;

/**
 * 措施项目费用项表格.
 *
 */
public class CSFlatCostTabComposite extends FlatCostTabComposite {

	public CSFlatCostTabComposite(Composite parent, int style) {
		super(parent, style, "措施项目费");
	}

}
