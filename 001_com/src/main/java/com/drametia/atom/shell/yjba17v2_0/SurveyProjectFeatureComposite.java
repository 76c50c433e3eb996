/*
 * Shows the feature (GCTZ) records of one selected cost item, with a bottom bar that works on the
 * same item. The constructor takes the active project, builds its GCTZ data, then adds the feature
 * area and the bottom bar in that order. setCostItem settles which item to show, hands it to the
 * bottom bar, and then routes it through unitSelectChange. unitSelectChange is also the listener
 * callback the feature area uses. It stores the item so refreshData can rebuild the list later.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.tz.GCTZ;
import com.drametia.atom.shell.yjba.IYJBAUnitSelectListener;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SurveyProjectFeatureComposite extends HComposite implements IYJBAUnitSelectListener {
	private Project project;
	private ProjectFeatureComposite cmpUnitFeature;
	private CostItem costItem;
	private FeatureBottomComposite btnCom;

	public SurveyProjectFeatureComposite(Composite parent, int style) {
		super(parent, style);
		GridLayoutFactory.fillDefaults().applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);

		// If no project is active, project stays null until setCostItem looks up the owning
		// Project of the item it receives.
		project = ProjectHelperManager.getInstance().getActiveProject();

		YJBAHelper.buildProjectGCTZ(project);

		// The middle area is created before the bottom bar, so the single-column grid layout
		// places it above the bar.
		createMiddleArea();

		btnCom = new FeatureBottomComposite(this, SWT.NONE, project);

	}

	private void createMiddleArea() {
		cmpUnitFeature = new ProjectFeatureComposite(this, (IYJBAUnitSelectListener) this);
		GridLayoutFactory.fillDefaults().applyTo(cmpUnitFeature);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(cmpUnitFeature);
	}

	public void setCostItem(CostItem costItem) {

		if (project == null) {
			// When there is no active project, costItem must not be null, since its owner is read
			// here.
			project = costItem.getOwnerByClass(Project.class);
		}

		// In a unit-cost project a spec listing is shown through its owning UnitProject, so
		// features are read at unit level.
		if (project != null && project.isUnitCost() && costItem instanceof SpecListing) {
			SpecListing specListing = (SpecListing) costItem;
			costItem = (CostItem) specListing.getOwnerByClass(UnitProject.class);
		}
		
		btnCom.setCostItem(costItem);

		unitSelectChange(costItem);
	}

	@Override
	public void unitSelectChange(CostItem costItem) {
		this.costItem = costItem;
		cmpUnitFeature.setCostItem(costItem);
		// A null item clears the feature area instead of building an empty list.
		if (costItem == null) {
			cmpUnitFeature.setInput(null, null);
			return;
		}

		List<GCTZ> gctzs = new ArrayList<GCTZ>();
		GCTZ gctz = YJBAHelper.getGCTZ(costItem);
		if (gctz != null) {
			gctzs.add(gctz);
		}

		GCTZ tempTz = YJBAHelper.addTempTz(costItem);
		if (tempTz != null) {
			// The temporary GCTZ goes to index 0, ahead of the item's own GCTZ, so the list holds
			// zero, one or two entries in that order.
			gctzs.add(0, tempTz);
		}

		cmpUnitFeature.setInputList(null, gctzs);
	}

	@Override
	public void refreshData() {
		// Before any selection the stored item is null, so a refresh clears the area.
		unitSelectChange(costItem);
	}

}
