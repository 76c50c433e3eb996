/*
 * Passes parent and style straight to GrpListingComposite and adds no behaviour of its own.
 */
package com.drametia.atom.shell.speclisting;

import org.eclipse.swt.widgets.Composite;

public class UnitGrpListingComposite extends GrpListingComposite {

	public UnitGrpListingComposite(Composite parent, int style) {
		super(parent, style);
	}
}
