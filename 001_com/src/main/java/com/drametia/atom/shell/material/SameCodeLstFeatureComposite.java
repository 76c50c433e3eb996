/*
 * Read-only panel showing the feature text of the listing selected in the same-code listing grid,
 * under a titled header with a separator.
 */
package com.drametia.atom.shell.material;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SameCodeLstFeatureComposite extends HComposite {
	private HText txtFeature;
	
	public SameCodeLstFeatureComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(LayOutUtil.createFillGridLayout());
		Composite createGridTopPart = createGridTopPart(this, "清单项目特征");
		createGridTopPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Wraps long lines and is read-only, so the feature text can be read but not edited here.
		txtFeature = new HText(this, SWT.H_SCROLL | SWT.WRAP | SWT.READ_ONLY);
		txtFeature.setLayoutData(new GridData(GridData.FILL_BOTH));
	}
	
	private Composite createGridTopPart(Composite parent, String title) {
		Composite cmpContainer = new Composite(parent, SWT.NONE);
		cmpContainer.setLayout(new GridLayout(2, false));

		HLabel lblCatpion = new HLabel(cmpContainer, SWT.NONE);
		lblCatpion.setText(title);

		new Label(cmpContainer, SWT.HORIZONTAL | SWT.SEPARATOR)
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return cmpContainer;
	}
	
	public void setProblemListing(ProblemListing pListing){
		// A null listing, sent when no row is focused or the row is unrecognised, empties the text
		// instead of leaving the last listing's features.
		if(pListing == null){
			txtFeature.setText("");
		}else{
			txtFeature.setText(pListing.getListing().getFeature());
		}
	}

}
