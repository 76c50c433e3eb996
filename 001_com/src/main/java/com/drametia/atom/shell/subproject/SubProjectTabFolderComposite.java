/*
 * Shows one sub-project through four tabs: survey, cost summary, materials (人材机) and print. Only
 * the composite of the selected tab is given the current sub-project. updateSelectedTab runs both
 * when setSubProject is called and when the user picks a tab, so each tab loads when it is shown
 * and reloads every time it is shown again. The print tab gets no control until it is first
 * selected; the report composite is then built and bound to the sub-project's root project, and
 * later selections only refresh it.
 */
package com.drametia.atom.shell.subproject;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.shell.flatsumcostview.FlatSumCostComposite;
import com.drametia.atom.shell.project.material.MaterialComposite;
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

/**
 * 造价汇总TabFolder
 * 
 *
 */
public class SubProjectTabFolderComposite extends Composite {

	/**
	 * Null until setSubProject is first called; while it is null, updateSelectedTab does nothing.
	 */
	private SubProject subProject;

	private CTabFolder tabFolder;
	private CTabItem sumCostTab;		//造价汇总
	private CTabItem rcjTab;			//人材机
	private CTabItem surveyTab;		//概况
	private FlatSumCostComposite sumCostComposite;
	private MaterialComposite rcjComposite;
	private SurveyComposite surveyComposite;
	private CTabItem printTab;		// 打印
	private ReportComposite reportComposite;

	public SubProject getSubProject() {
		return subProject;
	}

	/**
	 * The field must be set before updateSelectedTab runs, since that method reads it rather than
	 * taking a parameter.
	 */
	public void setSubProject(SubProject subProject) {
		this.subProject = subProject;
		updateSelectedTab();
	}

	/**
	 * Create the composite
	 * 
	 * @param parent
	 * @param style
	 */
	public SubProjectTabFolderComposite(Composite parent, int style) {
		super(parent, style);
		// These attachments fill the parent only because SubProjectMainView gives the parent a
		// FormLayout.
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
		
		surveyTab = new CTabItem(tabFolder, SWT.NONE);
		surveyTab.setText("单项工程概况");
		// Created without a survey holder; it receives the sub-project later through
		// setSurveyHolder in updateSelectedTab.
		surveyComposite = new SurveyComposite(tabFolder, SWT.NONE, null);
		surveyTab.setControl(surveyComposite);
		
		sumCostTab = new CTabItem(tabFolder, SWT.NONE);
		sumCostTab.setText("造价汇总");
		sumCostComposite = new FlatSumCostComposite(tabFolder, SWT.NONE);
		sumCostTab.setControl(sumCostComposite);

		rcjTab = new CTabItem(tabFolder, SWT.NONE);
		rcjTab.setText("人材机");
		rcjComposite = new MaterialComposite(tabFolder, SWT.NONE);
		rcjTab.setControl(rcjComposite);

		// No control is set here; buildReportComposite attaches one the first time this tab is
		// selected.
		printTab = new CTabItem(tabFolder, SWT.NONE);
		printTab.setText(" 打 印 ");

		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateSelectedTab(); 
			}
		});
		
		// Cost summary is the tab shown first, but it stays empty until setSubProject supplies a
		// sub-project.
		tabFolder.setSelection(sumCostTab);
	}

	private void updateSelectedTab() {
		if(subProject == null) {
			return;
		}
		
		// The selected item is compared by identity against each tab, so exactly one branch runs;
		// for example, selecting the 人材机 tab calls rcjComposite.setCostItem with the current
		// sub-project.
		if(sumCostTab == tabFolder.getSelection()) {
			sumCostComposite.setCurItem(this.subProject);
		}else if(rcjTab == tabFolder.getSelection()) {
			rcjComposite.setCostItem(this.subProject);
		}else if(surveyTab == tabFolder.getSelection()) {
			surveyComposite.setSurveyHolder(this.subProject);
		}else if(printTab == tabFolder.getSelection()) {
			buildReportComposite();
		}		
	}
	
	/**
	 * On the first print selection the report composite is created, set as the tab's control and
	 * given the root project. Every later selection calls only refresh, so setProject runs just
	 * once, with the root of whichever sub-project was current at that moment.
	 */
	private void buildReportComposite() {
		if(reportComposite == null) {
			reportComposite = new ReportComposite(tabFolder, SWT.NONE);
			printTab.setControl(reportComposite);	

			// The cast requires the sub-project's root to be a Project.
			reportComposite.setProject((Project) subProject.getRoot());
		}else {
			reportComposite.refresh();
		}
	}	
}
