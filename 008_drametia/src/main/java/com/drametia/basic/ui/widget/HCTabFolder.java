/*
 * Plain CTabFolder subclass that only forwards its constructor to CTabFolder.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.custom.CTabFolder;

/**
 * 框架的页签容器.
 */
public class HCTabFolder extends CTabFolder {

	public HCTabFolder(Composite parent, int style) {
		super(parent, style);
	}
}
