/*
 * Tree grid that shows a project's cost hierarchy for price adjustment, configured from
 * "adjustProjectScheme.xml" and using the preview data viewer and content provider.
 */
package com.drametia.atom.shell.yjtj;

import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.costtab.dialog.CheckGridComposite;
import com.drametia.atom.shell.yjtj.grid.PreviewCostContentProvider;
import com.drametia.atom.shell.yjtj.grid.PreviewCostDataViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class AdjustBidProjectComposite extends CheckGridComposite {

	public AdjustBidProjectComposite(Composite parent) {
		super(parent, SWT.NONE, "adjustProjectScheme.xml");
	}

	/**
	 * Rows of the listed classes are drawn with the preview viewer; this call registers no viewer
	 * for any other type in the tree.
	 */
	public void setDataViewer() {
		registDataViewer(new PreviewCostDataViewer(), new Class[] { Project.class, SubProject.class, UnitProject.class,
				SpecListing.class, StepCost.class, GrpListing.class, Caption.class });
	}
	
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new PreviewCostContentProvider());
	}

	/**
	 * Wraps the project in a fresh Project used only as input, so the project itself shows as the
	 * top row rather than only its children, then expands every level.
	 */
	public void setProject(Project project) {
		Project virtualRoot = new Project();
		virtualRoot.add(project);
		setInput(virtualRoot);
		gridTreeViewer.expandAll();
	}
}
