/*
 * Dialog for correcting materials that share a code. It puts a listing grid and a material grid
 * side by side on top, with a feature panel below. createDialogArea builds the parts, links the
 * listing grid to the material grid and the feature panel, and only then loads the problem
 * listings into it. Pressing OK hands the project and the same listings array to the dealer before
 * the dialog closes.
 */
package com.drametia.atom.shell.material;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HSimpleSashForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SameCodeMateProcessDialog extends CommonDialog {
	private Project project;
	private SameCodeMateDealer dealer;
	private SameCodeListingGridComposite listingGridComposite;
	private SameCodeLstFeatureComposite featureComposite;
	private SameCodeMateGridComposite mateGridComposite;
    /**
     * The dialog keeps this array and passes it both to the listing grid as input and to the
     * dealer on OK.
     */
    private ProblemListing[] problemListings;
	
	public SameCodeMateProcessDialog(Shell parentShell, Project project ,SameCodeMateDealer dealer,ProblemListing[] problemListings) {
		super(parentShell);
		// Adds maximize and resize to the inherited shell style.
		this.setShellStyle(this.getShellStyle() | SWT.MAX | SWT.RESIZE);
		this.project = project;
		this.dealer = dealer;
		this.problemListings = problemListings;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
        Composite cmpContainer = (Composite)super.createDialogArea(parent);
		cmpContainer.setLayout(new FillLayout());
		
		HSimpleSashForm sashForm = new HSimpleSashForm(cmpContainer,SWT.VERTICAL | SWT.MAX);
		this.createTopPart(sashForm);
		this.createBottomPart(sashForm);
		// The vertical sash stacks its children, giving the top grids 65 parts of the height and
		// the feature panel 35.
		sashForm.setWeights(new int[]{65,35});
		
		//构造关联关系
		listingGridComposite.setMateComp(mateGridComposite);
		listingGridComposite.setFeatureComp(featureComposite);
		//装填数据
		this.setSameCodeMateData();
		
		return cmpContainer;
	}

	/**
	 * Loads the listings into the listing grid, then expands every tree node.
	 */
	private void setSameCodeMateData() {
		this.listingGridComposite.setInput(this.problemListings);
		this.listingGridComposite.getGridTreeViewer().expandAll();//全部展开
	}

	private void createTopPart(HSimpleSashForm sashForm) {
		HSimpleSashForm subSashForm = new HSimpleSashForm(sashForm,SWT.HORIZONTAL | SWT.LEFT);
		// The listing grid sits on the left and the material grid on the right, split 48 to 52;
		// each grid is built from its own named scheme.
		this.listingGridComposite = new SameCodeListingGridComposite(subSashForm,"SameCodeListingGridScheme.xml");
		// The material grid gets the dealer so it can look up same-code materials.
		this.mateGridComposite = new SameCodeMateGridComposite(subSashForm, dealer ,"SameCodeMaterialGridScheme.xml");
		subSashForm.setWeights(new int[] {48,52});
	}

	private void createBottomPart(HSimpleSashForm sashForm) {
		this.featureComposite = new SameCodeLstFeatureComposite(sashForm, SWT.NONE);
	}

	@Override
	protected void okPressed() {
		//写入判定，相同编码的处理
		this.dealer.dealSameCodeMate(this.project,this.problemListings);
		// The dealer processes the listings first, then super.okPressed closes the dialog.
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("修正相同编码材料");
	}

	
	@Override
	protected Point getInitialSize() {
		return new Point(1000, 600);
	}
}
