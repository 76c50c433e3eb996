/*
 * Hosts two tabbed calculation panels built over the same project, 甲种 at index 0 and 乙种 at index
 * 1. okPressed validates and recalculates only the selected tab. It then records that tab's method
 * as the model's calc type and has that panel save its values. The selected tab is identified by
 * its title text, so the titles in createFirstArea, createSecondArea, doCalc and okPressed must
 * match.
 */
package com.drametia.atom.shell.frame.project.dialog;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.ProjectBidModel;
import com.drametia.atom.cost.business.project.ProjectBidModel.CalcType;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HCTabFolder;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class BidRightHComposite extends HComposite {

	private HCTabFolder hcTabFolder;
	private Project project;
	/**
	 * Model passed by the caller and used for the calc type; the tab panels write their values to
	 * project.getProjectBidModel() instead.
	 */
	private ProjectBidModel projectBidModel;
	private FirstCalcAreaContentComposite firstComComposite;
	private SecondCalcAreaContentComposite secondComComposite;

	public BidRightHComposite(Composite parent, int style, Project project, ProjectBidModel projectBidModel) {
		super(parent, style);
		this.project = project;
		this.projectBidModel = projectBidModel;
		GridLayoutFactory.fillDefaults().applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		createContentArea();
	}

	private void createContentArea() {
		hcTabFolder = WidgetFactory.createTabFolder(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(hcTabFolder);

		createFirstArea(hcTabFolder);
		createSecondArea(hcTabFolder);
	}

	/**
	 * CALC_B selects the 乙种 tab; any other calc type, including null, falls back to 甲种.
	 */
	public void initDefaultSelection() {
		CalcType calcType = projectBidModel.getCalcType();
		if (calcType == CalcType.CALC_B) {
			hcTabFolder.setSelection(1);
		} else {
			hcTabFolder.setSelection(0);
		}
	}

	private void createFirstArea(HCTabFolder hcTabFolder) {
		firstComComposite = new FirstCalcAreaContentComposite(hcTabFolder, SWT.NONE, project);
		WidgetFactory.createTabItem(hcTabFolder, "甲种", firstComComposite);

	}

	private void createSecondArea(HCTabFolder hcTabFolder) {
		secondComComposite = new SecondCalcAreaContentComposite(hcTabFolder, SWT.NONE, project);
		WidgetFactory.createTabItem(hcTabFolder, "乙种", secondComComposite);

	}

	private boolean doCalc() {
		String name = hcTabFolder.getSelection().getText();
		if (StringUtil.sameStr(name, "甲种")) {
			return calcFirst();
		} else {
			return calcSecond();
		}
	}

	/**
	 * A non-empty validate message is shown and stops the save; otherwise the panel recalculates.
	 */
	protected boolean calcFirst() {
		String msg = firstComComposite.validate();
		if (!StringUtil.isEmpty(msg)) {
			DialogAssistant.openInfomation(msg);
			return false;
		}
		firstComComposite.calc();
		return true;
	}

	protected boolean calcSecond() {
		String msg = secondComComposite.validate();
		if (!StringUtil.isEmpty(msg)) {
			DialogAssistant.openInfomation(msg);
			return false;
		}
		secondComComposite.calc();
		return true;
	}

	/**
	 * Returns false when validation fails, leaving the calc type and the saved values unchanged.
	 */
	public boolean okPressed() {
		if (!doCalc()) {
			return false;
		}

		String name = hcTabFolder.getSelection().getText();
		if (StringUtil.sameStr(name, "甲种")) {

			projectBidModel.setCalcType(CalcType.CALC_A);
			firstComComposite.saveProjectBidModel();
		} else {
			projectBidModel.setCalcType(CalcType.CALC_B);
			secondComComposite.saveProjectBidModel();
		}
		return true;
	}
}
