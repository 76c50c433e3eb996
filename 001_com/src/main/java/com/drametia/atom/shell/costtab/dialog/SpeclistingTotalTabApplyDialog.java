/*
 * Lets the user apply a given cost tab to the sibling SpecListings of a given SpecListing under
 * the same UnitProject. The constructor records the owner unit and the siblings. createDialogArea
 * then builds a title label and a SpecListingSelectGridComposite fed with those siblings, and
 * pre-checks rows whose existing tab has the same name as the cost tab. The standard button bar is
 * suppressed, and the composite drives the dialog through the public createButton, okPressed and
 * cancelPressed.
 */
package com.drametia.atom.shell.costtab.dialog;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.costtab.UnitCostTabType;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SpeclistingTotalTabApplyDialog extends CommonDialog{
	private SpecListing specListing; 
	private UnitProject ownerUnit;
	/**
	 * Package-private so SpecListingSelectGridComposite can read it when it builds a copy for each
	 * selected row.
	 */
	CostTab costTab;//需要应用的造价汇总表
	private List<SpecListing> otherSpecListings;
	private BaseGridComposite gridComposite;
	public List<SpecListing> getOtherSpecListings() {
		return otherSpecListings;
	}
	
	public UnitProject getOwnerUnit() {
		return ownerUnit;
	}
	
	public SpeclistingTotalTabApplyDialog(Shell parentShell, SpecListing specListing,CostTab costTab) {
		super(parentShell);
		setShellStyle(SWT.BORDER | SWT.MAX | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		this.specListing = specListing;
		this.costTab = costTab;
		// Owner and siblings are set only for a non-null specListing; createBodyPart reads
		// ownerUnit.getName(), so the dialog needs a specListing before its area is built.
		if(specListing != null){
			this.ownerUnit=(UnitProject)specListing.getOwner();
			this.otherSpecListings=getOtherSpecListing();
		}
		
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		GridLayout gdly = new GridLayout(1, false);
		cmpContainer.setLayout(gdly);
		createBodyPart(cmpContainer);
		cmpContainer.layout();
		return cmpContainer;
	}

	private void createBodyPart(Composite parent) {
		Label lblTitle = new Label(parent,SWT.NONE);
		lblTitle.setText(String.format("单位工程【%s】下可应用【%s】的分部工程",ownerUnit.getName(),costTab.getName()));
		createSpeclistingpart(parent);
	}
	
	private void createSpeclistingpart(Composite parent) {
		// Passes this dialog so the composite can add its Apply and Cancel buttons and close the
		// dialog; the schema name is handed on to CheckGridComposite.
		gridComposite = new SpecListingSelectGridComposite(this, parent, SWT.NONE, "selectionSpecListingGridSchema.xml");
		gridComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		gridComposite.setInput(otherSpecListings);
		// Called after setInput, since it walks grid.getItems() for the rows to pre-check.
		iniSelection(gridComposite.getGrid());
	}
	private void iniSelection(Grid grid) {
		GridItem[] items = grid.getItems();
		if(CollectionUtil.isEmpty(items)){
			return;
		}
		// Rows are matched by name, not by identity: a sibling is pre-checked when the tab looked
		// up under this code has the same getName() as costTab, and a null tab leaves the row
		// unchecked.
		UnitCostTabType.CostTabType tabCodeByName = UnitCostTabType.CostTabType.getTabCodeByName("造价汇总");
		for (GridItem gi : items) {
			Object data = gi.getData();
			if(data instanceof SpecListing){
				SpecListing specListing = (SpecListing)data;
				CostTab ct =UnitCostTabType.CostTabType.getCostTab(tabCodeByName, specListing);
				if(ct!=null && ct.getName().equals(costTab.getName())){
					gi.setChecked(true);
				}
				
			}
		}
	}


	/**
	 * Compares by reference, so only the very specListing object is left out; every other child is
	 * cast to SpecListing and kept in its original order.
	 */
	private List<SpecListing> getOtherSpecListing() {
		List<BaseItem> children = ownerUnit.getChildren();
		List<SpecListing> otherChildren = CollectionUtil.createList();
		for (BaseItem bi : children) {
			if(bi!=specListing){
				otherChildren.add((SpecListing)bi);
			}
		}
		return otherChildren;
	}
	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null drops the standard button bar, so the grid composite's own Apply and
		// Cancel are the only buttons.
		return null;
	}
	/**
	 * Apply and Cancel sit in the grid composite's bottom part, which creates and presses them
	 * through these.
	 */
	@Override
	public Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		return super.createButton(parent, id, label, defaultButton);
	}
	@Override
	public void okPressed() {
		super.okPressed();
	}
	@Override
	public void cancelPressed() {
		super.cancelPressed();
	}
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("应用造价汇总表");
		super.configureShell(newShell);
	}
	@Override
	protected Point getInitialSize() {
		// Keeps the width computed by the default sizing and fixes the height at 400 pixels.
		Point initialSize = super.getInitialSize();
		return new Point(initialSize.x, 400);
	}
}
