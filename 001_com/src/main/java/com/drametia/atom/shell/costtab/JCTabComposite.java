/*
 * Fills its area with a single price-difference content grid using the "rgjcGridScheme.xml"
 * scheme. It passes listing and column-visibility calls straight through and drops null listings.
 * The constructor that takes the top composite lets precision changes also refresh that
 * composite's grid.
 */
package com.drametia.atom.shell.costtab;

import com.drametia.atom.cost.business.project.SpecListing;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class JCTabComposite extends Composite {
	private JCContentComposite jcContentComposite;

	public JCTabComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		jcContentComposite = new JCContentComposite(this, SWT.NONE,
				"rgjcGridScheme.xml");
	}

	public JCTabComposite(Composite parent, int style,
			FlatCostTabMainComposite topComposite) {
		super(parent, style);
		setLayout(new FillLayout());
		jcContentComposite = new JCContentComposite(this, SWT.NONE,
				"rgjcGridScheme.xml", topComposite);
	}

	public void setSpecListing(SpecListing spec) {
		if (spec == null)
			return;
		// The one-argument form lets the content grid choose the type from the listing.
		jcContentComposite.setSpecListing(spec);
	}

	public void setSpecListing(SpecListing spec, String rgDiffType) {
		if (spec == null)
			return;
		jcContentComposite.setSpecListing(spec, rgDiffType);
	}

	public void changeVisible(boolean inAudit) {
		jcContentComposite.changeVisible(inAudit);
	}
}
