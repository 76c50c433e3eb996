/*
 * Plain CLabel subclass that only forwards its constructor to CLabel.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;

/**
 * 框架的 CLabel.
 */
public class HCLabel extends CLabel {

	public HCLabel(Composite parent, int style) {
		super(parent, style);
	}
}
