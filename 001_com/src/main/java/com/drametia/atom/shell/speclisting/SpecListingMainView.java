/*
 * Hosts a tab folder for one spec listing in a workbench view. createPartControl gives the parent
 * a FormLayout and builds SpecListingTabFolderComposite. selectionChanged passes the first element
 * of a structured selection to that composite when the element is a SpecListing.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.basic.ui.util.ColorUtils;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

public class SpecListingMainView extends ViewPart implements ISelectionListener {

	public static final String ID = "AtomShell.SpecListingMainView";
	private SpecListingTabFolderComposite tabFolderComp;

	public SpecListingMainView() {
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Selections that are not structured, or whose first element is of another type, are
		// ignored, so the tabs keep showing the last spec listing.
		if (selection instanceof StructuredSelection) {
			StructuredSelection item = (StructuredSelection) selection;
			if (item.getFirstElement() instanceof SpecListing) {
				SpecListing specListing = (SpecListing) item.getFirstElement();
				tabFolderComp.setSpecListing(specListing);
			}
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		// The FormLayout is required because the tab folder composite attaches its own FormData to
		// all four edges of this parent.
		parent.setLayout(new FormLayout());
		tabFolderComp = new SpecListingTabFolderComposite(parent, SWT.NONE);
		ColorUtils.setControlBackground(parent);
	}

	@Override
	public void setFocus() {
	}
}
