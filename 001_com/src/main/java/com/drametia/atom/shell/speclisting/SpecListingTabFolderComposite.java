/*
 * Shows one SpecListing across eleven tabs and fills only the tab that is visible. The constructor
 * creates every tab item but only one composite, the GrpListingComposite of the grouped-listing
 * tab. Each other tab's composite is built by its build method the first time that tab is shown,
 * then reused. setSpecListing and every user tab change run updateSelectedTab, which fetches what
 * the visible tab needs from the spec listing, hands it to that tab's composite, and then closes
 * three shared dialogs.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.shell.costtab.FlatCostTabMainComposite;
import com.drametia.atom.shell.feerate.FeeRateComposite;
import com.drametia.atom.shell.listingconv.query.SelectionDialog;
import com.drametia.atom.shell.project.equipment.EquipmentComposite;
import com.drametia.atom.shell.project.material.MaterialComposite;
import com.drametia.atom.shell.qty.dialog.QtyListingEnvExpressionDialog;
import com.drametia.atom.shell.report.jasper.ReportComposite;
import com.drametia.atom.shell.survey.SurveyComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class SpecListingTabFolderComposite extends Composite {
	/**
	 * Null until setSpecListing is first called; while it is null, updateSelectedTab returns
	 * without doing anything.
	 */
	private SpecListing specListing;
	private CTabFolder tabFolder;
	private CTabItem grpListingTab;
	private CTabItem stepCostListingTab;
	private CTabItem stepCostTabTab;
	private CTabItem otherFeeTab;
	private CTabItem specFeeTab;
	private CTabItem costSummaryTab;
	private CTabItem rcjTab;
	private CTabItem equipmentTab;
	private CTabItem surveyTab;
	private CTabItem feeRateTab;
	private CTabItem printTab;

	private GrpListingComposite grpListingComposite;
	/**
	 * A second GrpListingComposite, built lazily for the step-cost listing tab and fed the CS
	 * object instead of FX.
	 */
	private GrpListingComposite stepCostComposite;

	private FlatCostTabMainComposite stepCostTabComposite;

	private FlatCostTabMainComposite otherCostTab;
	private FlatCostTabMainComposite specFeeComposite;
	private FlatCostTabMainComposite costSummaryComposite;
	private MaterialComposite rcjComposite;
	private EquipmentComposite equipmentComposite;
	private SurveyComposite surveyComposite;
	private FeeRateComposite feeRateComposite;
	private ReportComposite reportComposite;

	/**
	 * The field must be stored before the update, because updateSelectedTab reads it to fill the
	 * tab that is currently selected; other tabs are refilled only when the user switches to them.
	 */
	public void setSpecListing(SpecListing specListing) {
		this.specListing = specListing;
		this.updateSelectedTab();
	}

	public SpecListingTabFolderComposite(Composite parent, int style) {
		super(parent, style);
		// Attaching all four sides at 0% and 100% makes this composite fill its parent, so the
		// parent must use a FormLayout.
		FormData fd = new FormData();
		fd.right = new FormAttachment(100, 0);
		fd.bottom = new FormAttachment(100, 0);
		fd.left = new FormAttachment(0, 0);
		fd.top = new FormAttachment(0, 0);
		this.setLayoutData(fd);
		this.setLayout(new FormLayout());
		tabFolder = new CTabFolder(this, SWT.FLAT);
		tabFolder.setSimple(false);
		tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		FormData fd_tabFolder = new FormData();
		fd_tabFolder.right = new FormAttachment(100, 0);
		fd_tabFolder.bottom = new FormAttachment(100, 0);
		fd_tabFolder.left = new FormAttachment(0, 0);
		fd_tabFolder.top = new FormAttachment(0, 0);
		tabFolder.setLayoutData(fd_tabFolder);

		// Tab items appear in creation order; updateSelectedTab tells them apart by comparing
		// these fields, not by position.
		surveyTab = new CTabItem(tabFolder, SWT.NONE);
		surveyTab.setText("分部概况");

		feeRateTab = new CTabItem(tabFolder, SWT.NONE);
		feeRateTab.setText("费用设置");

		grpListingTab = new CTabItem(tabFolder, SWT.NONE);
		grpListingTab.setText("分部分项清单");
		// Only this tab's control exists from the start; the other tabs stay empty until their
		// build method runs.
		grpListingComposite = new GrpListingComposite(tabFolder, SWT.NONE);
		grpListingTab.setControl(grpListingComposite);

		stepCostListingTab = new CTabItem(tabFolder, SWT.NONE);
		stepCostListingTab.setText("措施项目清单");

		stepCostTabTab = new CTabItem(tabFolder, SWT.NONE);
		stepCostTabTab.setText("措施项目费");

		otherFeeTab = new CTabItem(tabFolder, SWT.NONE);
		otherFeeTab.setText("其他项目费");

		specFeeTab = new CTabItem(tabFolder, SWT.NONE);
		specFeeTab.setText(" 规 费 ");

		costSummaryTab = new CTabItem(tabFolder, SWT.NONE);
		costSummaryTab.setText("造价汇总");

		rcjTab = new CTabItem(tabFolder, SWT.NONE);
		rcjTab.setText("人材机");

		equipmentTab = new CTabItem(tabFolder, SWT.NONE);
		equipmentTab.setText("设备表");

		printTab = new CTabItem(tabFolder, SWT.NONE);
		printTab.setText(" 打 印 ");

		// Every user tab change refills the newly selected tab from the current spec listing.
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateSelectedTab();
			}
		});
		// Selecting a tab from code does not fire widgetSelected, and specListing is still null
		// here, so the first fill happens in setSpecListing.
		tabFolder.setSelection(grpListingTab);
	}

	/**
	 * Returns the named child only when it is a CostTab, else null; callers pass the result on
	 * without checking it.
	 */
	private CostTab getCostTab(String name) {
		Object obj = specListing.getObjectByName(name);
		if (obj instanceof CostTab) {
			return (CostTab) obj;
		}
		return null;
	}

	private void updateSelectedTab() {
		if (specListing == null)
			return;
		// Each branch matches the selected item by identity, builds that tab's composite if
		// needed, then feeds it. The FX and CS lookups skip the feed when the object has another
		// type, which leaves the previous content in place.
		if (grpListingTab == tabFolder.getSelection()) {
			IScript costItem = specListing.getObjectByName("FX");
			if (costItem instanceof GrpListing)
				grpListingComposite.setCostItem((GrpListing) costItem);
		} else if (stepCostListingTab == tabFolder.getSelection()) {
			buildStepCostComposite();
			IScript costItem = specListing.getObjectByName("CS");
			if (costItem instanceof StepCost)
				stepCostComposite.setCostItem((StepCost) costItem);
		} else if (stepCostTabTab == tabFolder.getSelection()) {
			// Both step-cost tabs read the same CS object: the listing tab shows the StepCost
			// itself, and this tab shows its CostTab.
			buildStepCostTabComposite();
			IScript costItem = specListing.getObjectByName("CS");
			if (costItem instanceof StepCost) {
				stepCostTabComposite.setCostTab(((StepCost) costItem).getCostTab(), specListing);
				stepCostTabComposite.setTabType("StepCost");
			}
		} else if (otherFeeTab == tabFolder.getSelection()) {
			buildOtherCostTabComposite();
			otherCostTab.setCostTab(getCostTab("QT"), specListing);
			otherCostTab.setTabType("QT");
		} else if (specFeeTab == tabFolder.getSelection()) {
			buildSpecFeeComposite();
			specFeeComposite.setCostTab(getCostTab("GF"), specListing);
			specFeeComposite.setTabType("GF");
		} else if (costSummaryTab == tabFolder.getSelection()) {
			buildCostSumComposite();
			costSummaryComposite.setCostTab(getCostTab("ZJHZ"), specListing);
			// The summary tab is given the SpecListing tab type rather than its lookup name ZJHZ.
			costSummaryComposite.setTabType("SpecListing");
		} else if (rcjTab == tabFolder.getSelection()) {
			// The material, equipment, survey and fee-rate tabs receive the whole spec listing
			// rather than a named child.
			buildRCJComposite();
			rcjComposite.setCostItem(specListing);
		} else if (equipmentTab == tabFolder.getSelection()) {
			buildEquipmentListComposite();
			equipmentComposite.setCostItem(specListing);
		} else if (surveyTab == tabFolder.getSelection()) {
			buildSurveyComposite();
			surveyComposite.setSurveyHolder(specListing);
		} else if (feeRateTab == tabFolder.getSelection()) {
			buildFeeRateComposite();
			feeRateComposite.setFeeHolder(specListing);
		} else if (printTab == tabFolder.getSelection()) {
			buildReportComposite();
		}

		// Runs after any branch, so each tab switch or newly set listing closes these shared
		// dialogs; the early return above skips this while no listing is set.
		SelectionDialog.getInstance(null).close();
		QuotaDetailDialog.getInstance(null).close();
		QtyListingEnvExpressionDialog.getInstance().close();
	}

	/**
	 * Each build method creates its composite on the tab folder only while the field is null, then
	 * binds it to its tab item, so repeated selections reuse one instance.
	 */
	private void buildEquipmentListComposite() {
		if (equipmentComposite == null) {
			equipmentComposite = new EquipmentComposite(tabFolder, SWT.NONE);
			equipmentTab.setControl(equipmentComposite);
		}
	}

	private void buildSurveyComposite() {
		if (surveyComposite == null) {
			surveyComposite = new SurveyComposite(tabFolder, SWT.NONE, null);
			surveyTab.setControl(surveyComposite);
		}
	}

	private void buildFeeRateComposite() {
		if (feeRateComposite == null) {
			feeRateComposite = new FeeRateComposite(tabFolder, SWT.NONE);
			feeRateTab.setControl(feeRateComposite);
		}
	}

	private void buildStepCostComposite() {
		if (stepCostComposite == null) {
			stepCostComposite = new GrpListingComposite(tabFolder, SWT.NONE);
			stepCostListingTab.setControl(stepCostComposite);
		}
	}

	private void buildStepCostTabComposite() {
		if (stepCostTabComposite == null) {
			stepCostTabComposite = new FlatCostTabMainComposite(tabFolder, SWT.NONE);
			stepCostTabTab.setControl(stepCostTabComposite);
		}
	}

	private void buildOtherCostTabComposite() {
		if (otherCostTab == null) {
			otherCostTab = new FlatCostTabMainComposite(tabFolder, SWT.NONE);
			otherFeeTab.setControl(otherCostTab);
		}
	}

	private void buildSpecFeeComposite() {
		if (specFeeComposite == null) {
			specFeeComposite = new FlatCostTabMainComposite(tabFolder, SWT.NONE);
			specFeeTab.setControl(specFeeComposite);
		}
	}

	private void buildCostSumComposite() {
		if (costSummaryComposite == null) {
			costSummaryComposite = new FlatCostTabMainComposite(tabFolder, SWT.NONE);
			costSummaryTab.setControl(costSummaryComposite);
		}
	}

	private void buildRCJComposite() {
		if (rcjComposite == null) {
			rcjComposite = new MaterialComposite(tabFolder, SWT.NONE);
			rcjTab.setControl(rcjComposite);
		}
	}

	private void buildReportComposite() {
		if (reportComposite == null) {
			reportComposite = new ReportComposite(tabFolder, SWT.NONE);
			printTab.setControl(reportComposite);
			// The project comes from the listing's root, cast to Project, and is set only on the
			// first build; later visits call refresh without setting a project again.
			Project project = (Project) specListing.getRoot();
			reportComposite.setProject(project);
		} else {
			reportComposite.refresh();
		}
	}

}
