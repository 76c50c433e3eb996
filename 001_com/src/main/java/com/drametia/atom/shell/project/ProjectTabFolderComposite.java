/*
 * Tab folder with pages for survey, rate settings, cost summary, materials and printing of one
 * Project. Only the selected page is filled: setProject and each tab switch call
 * updateSelectedTab, which hands the stored project to the page that is showing. The print page is
 * built on its first visit and refreshed afterwards. Until setProject supplies a project,
 * switching tabs fills nothing.
 */
package com.drametia.atom.shell.project;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.flatsumcostview.FlatSumCostComposite;
import com.drametia.atom.shell.project.material.MaterialComposite;
import com.drametia.atom.shell.project.rate.RateComposite;
import com.drametia.atom.shell.report.jasper.ReportComposite;
import com.drametia.atom.shell.survey.SurveyComposite;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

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
 * 工程的tab页面
 */
public class ProjectTabFolderComposite extends Composite {

	private Project project;

	public Project getProject() {
		return project;
	}

	/**
	 * Refreshes just the page that is currently selected; the other pages get the project when
	 * they are next selected.
	 */
	public void setProject(Project project) {
		this.project = project;
		updateSelectedTab();
	}

	private CTabFolder tabFolder;

	private CTabItem surveyTab;
	
	private CTabItem priceSetterTab;
	
	private CTabItem sumCostTab;
	
	private CTabItem rcjTab;
	
	private SurveyComposite surveyComposite;
	
	private RateComposite priceSetterComposite;
	
	/** 造价汇总 */
	private FlatSumCostComposite sumCostComposite;
	
	/** 人材机 */
	private MaterialComposite rcjComposite;
	
	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public ProjectTabFolderComposite(Composite parent, int style) {
		super(parent, style);

		FormData fd = new FormData();
		fd.right = new FormAttachment(100, 0);
		fd.bottom = new FormAttachment(100, 0);
		fd.left = new FormAttachment(0, 0);
		fd.top = new FormAttachment(0, 0);
		// Attaches all four sides to the parent's edges, so the composite fills a parent that uses
		// FormLayout.
		setLayoutData(fd);

		setLayout(new FormLayout());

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
		surveyTab.setText("工程概况");
		// The survey page is built with the active helper's project at construction, separately
		// from the project later passed to setProject.
		surveyComposite = new SurveyComposite(tabFolder, 0, ProjectHelperManager.getInstance().getActiveProjectHelper().getProject());
		surveyTab.setControl(surveyComposite);
		
		priceSetterTab = new CTabItem(tabFolder, SWT.NONE);
		priceSetterTab.setText("取费设置");
		priceSetterComposite = new RateComposite(tabFolder, 0);
		priceSetterTab.setControl(priceSetterComposite);
		
		
		sumCostTab = new CTabItem(tabFolder, SWT.NONE);
		sumCostTab.setText("造价汇总");
		sumCostComposite = new FlatSumCostComposite(tabFolder, SWT.NONE);
		sumCostTab.setControl(sumCostComposite);
		
		rcjTab = new CTabItem(tabFolder, SWT.NONE);
		rcjTab.setText("人材机");
		rcjComposite = new MaterialComposite(tabFolder, SWT.NONE);
		rcjTab.setControl(rcjComposite);
		
		// The print tab gets no control here; buildReportComposite attaches one the first time the
		// tab is chosen.
		printTab = new CTabItem(tabFolder, SWT.NONE);
		printTab.setText(" 打 印 ");
		
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Fires when the user changes tabs and fills the newly shown page with the stored
				// project.
				updateSelectedTab();
			}
		});
		// project is still null at this point, so no page is filled until setProject is called.
		tabFolder.setSelection(surveyTab);
	}
	
	private void updateSelectedTab(){
		// Without a project no page is touched, including the print page.
		if(project==null)
			return;
		
		if(surveyTab==tabFolder.getSelection()){
			surveyComposite.setSurveyHolder(project);
			
		}else if(priceSetterTab==tabFolder.getSelection()){
			priceSetterComposite.setCostItem(project);
			
		}else if(sumCostTab==tabFolder.getSelection()){
			sumCostComposite.setCurItem(project);
			
		}else if(rcjTab==tabFolder.getSelection()){
			rcjComposite.setCostItem(project);
		}else if(printTab==tabFolder.getSelection()){
			buildReportComposite();
		}
	}
	
	private CTabItem printTab;
	private ReportComposite reportComposite;
	/**
	 * 首次选中打印页时创建报表界面，之后刷新
	 */
	private void buildReportComposite() {
		if(reportComposite==null){
			reportComposite = new ReportComposite(tabFolder,SWT.NONE);
			printTab.setControl(reportComposite);
			// The report page is given the active helper's project, not the stored project field,
			// and only on creation; later visits just call refresh.
			reportComposite.setProject(ProjectHelperManager.getInstance().getActiveProjectHelper().getProject());
		}else{
			reportComposite.refresh();
		}
	}
	
}
