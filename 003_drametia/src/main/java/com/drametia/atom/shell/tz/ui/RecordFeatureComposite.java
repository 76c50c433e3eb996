/*
 * Builds the 图纸特征 editing panel for the active project. It has a 工程信息 header with 编制人, 复核人, 编制类别
 * and 导则 inputs, a 工程特征 grid, and a 单位工程 area split 24:76 between a left and a right grid. The
 * constructor fetches the active project and its ProjectParam before any widget is created,
 * because fillBZLB reads the saved 编制类别 from that param. The 导则 combo drives the header: its
 * selection sets exportXMLType and refills the 编制类别 list. Getters expose the widgets so a
 * controller can read and save them.
 */
package com.drametia.atom.shell.tz.ui;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.ProjectParam;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.tools.StringUtil;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 图纸特征主界面
 */
public class RecordFeatureComposite extends HComposite {

	private static final String FEATURE_GRID_SCHEME = "recordFeatureScheme.xml";

	private RecordFeatureTopComposite topComposite;
	private RecordFeatureLeftComposite leftComposite;
	private RecordFeatureRightComposite rightComposite;

	/** 编制类别 */
	private Combo cmbBZLB;
	

	/** 导则 */
	private Combo cmbDZ;

	/** 编制人 */
	private Text txtBZR;
	/** 复核人 */
	private Text txtFHR;

	private static final String BZLX = "编制类型";

	private ProjectParam param;
	private Project project;

	public XML_TYPE getExportXMLType() {
		return exportXMLType;
	}

	/**
	 * Default guideline, overwritten during createHeadArea when the first 导则 entry is selected and
	 * its listener is fired.
	 */
	private XML_TYPE exportXMLType = XML_TYPE.XML2016_v1_1;

	public Combo getCmbDZ() {
		return cmbDZ;
	}

	public RecordFeatureComposite(Composite parent, int style) {
		super(parent, style);
		project = ProjectHelperManager.getInstance().getActiveProject();
		// param must be set before createMainArea, since fillBZLB runs while the header is built
		// and reads BZLB from it.
		param = ((ProjectParam) project.getProjectParam());
		createMainArea();
	}

	private void createMainArea() {
		GridLayout glthis = new GridLayout();
		glthis.marginHeight = 0;
		glthis.marginWidth = 0;
		this.setLayout(glthis);
		// 头部
		HGroup headGroup = new HGroup(this, SWT.NONE);
		headGroup.setText("工程信息");
		headGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		layoutGroup(headGroup);
		createHeadArea(headGroup);
		// 中部
		HGroup topGroup = new HGroup(this, SWT.NONE);
		topGroup.setText("工程特征");
		topGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		layoutGroup(topGroup);
		createTopArea(topGroup);
		// 底部
		HGroup bottomGroup = new HGroup(this, SWT.NONE);
		bottomGroup.setText("单位工程");
		bottomGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		layoutGroup(bottomGroup);
		HSimpleSashForm sashForm = new HSimpleSashForm(bottomGroup, SWT.HORIZONTAL | SWT.LEFT);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		createLeftArea(sashForm);
		createRightArea(sashForm);
		// The left grid gets 24 parts and the right grid 76 parts of the bottom sash width.
		sashForm.setWeights(new int[] { 24, 76 });
	}

	private void layoutGroup(HGroup group) {
		GridLayout glTop = new GridLayout();
		glTop.marginHeight = 5;
		glTop.marginWidth = 5;
		group.setLayout(glTop);
	}

	/**
	 * 创建头部内容
	 * 
	 * @param comp
	 */
	public void createHeadArea(Composite comp) {
		HComposite headComp = new HComposite(comp, SWT.NONE);
		headComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Six columns hold label, field and marker cells. Row one holds 编制人 and 复核人, each followed
		// by a red '*'. Row two holds 编制类别, its combo and an empty placeholder label, then the 导则
		// label and combo, so both rows stay aligned.
		GridLayout gl = new GridLayout(6, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		headComp.setLayout(gl);

		Label label = new Label(headComp, SWT.NONE);
		label.setText("编   制   人：");
		txtBZR = new Text(headComp, SWT.BORDER);
		txtBZR.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		SurveyItem item = ProjectHelperManager.getInstance().getActiveProject().getSurvey().getItemByName("编制人");
		txtBZR.setText(item.getValue());

		Label lbl=createLabel(headComp, "*");
		lbl.setForeground(ColorUtils.COLOR_RED);
		
		label = new Label(headComp, SWT.NONE);
		label.setText("复   核   人 ：");
		txtFHR = new Text(headComp, SWT.BORDER);
		txtFHR.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		item = ProjectHelperManager.getInstance().getActiveProject().getSurvey().getItemByName("复核人");
		txtFHR.setText(item.getValue());
		
		Label lbl1=createLabel(headComp, "*");
		lbl1.setForeground(ColorUtils.COLOR_RED);
		
		label = new Label(headComp, SWT.NONE);
		label.setText("编制类别 ：");
		// Created before the 导则 combo because the 导则 selection listener fills this combo and is
		// fired later in this method.
		cmbBZLB = new Combo(headComp, SWT.READ_ONLY);
		cmbBZLB.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(headComp, SWT.NONE);

		createLabel(headComp, "选择导则:");

		// 导则列表倒序排列，且不含第一个类型
		XML_TYPE[] allXMLTypes = XML_TYPE.values();
		// The first XML_TYPE constant is left out and the rest are stored in reverse. With four
		// constants A, B, C, D the array has length 3, and i = 1, 2, 3 writes B to slot 2, C to
		// slot 1 and D to slot 0, giving D, C, B. The last-declared type is therefore listed
		// first.
		String[] xmlTypeNames = new String[allXMLTypes.length - 1];
		for (int i = 1; i < allXMLTypes.length; i++)
			xmlTypeNames[allXMLTypes.length - 1 - i] = allXMLTypes[i].getName();
		cmbDZ = WidgetFactory.createCombo(headComp, xmlTypeNames, new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				exportXMLType = XML_TYPE.getXMLType(cmbDZ.getText());
				fillBZLB();
			}
		},SWT.READ_ONLY);
		cmbDZ.select(0);
		// select() does not raise a Selection event in SWT, so the listener is fired by hand to
		// set exportXMLType and fill the 编制类别 list from the initial choice.
		cmbDZ.notifyListeners(SWT.Selection, new Event());
		cmbDZ.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		fillBZLB();
	}

	protected void fillBZLB() {
		Option optBZLB = null;
		// Types declared at or after XML2017 use the 2017 option list; earlier ones use the 2014
		// list.
		if (exportXMLType.ordinal() >= XML_TYPE.XML2017.ordinal())
			optBZLB = SystemOption.getOptionList("概况信息").getOptionByName("2017编制类型");
		else
			optBZLB = SystemOption.getOptionList("概况信息").getOptionByName("2014编制类型");
		// Without a matching option, the current 编制类别 items and selection are left as they were.
		if (optBZLB == null)
			return;

		// Cleared first so that switching guideline replaces the items instead of appending to
		// them.
		cmbBZLB.removeAll();
		for (OptionItem oi : optBZLB.getOptionItemList())
			cmbBZLB.add(oi.getName());
		String paramBZLB = param.getStringParam("BZLB");
		// -1 means there is no usable saved value. That is the case when BZLB is empty, or when it
		// is not among the current items, as can happen after switching between the 2014 and 2017
		// lists.
		int indexOf = -1;
		if (!StringUtil.isStringEmptyOrNull(paramBZLB))
			indexOf = cmbBZLB.indexOf(paramBZLB);
		if (indexOf < 0) {// 参数中没有之前设置的编制类别,则按概况信息中的编制类型选择
			SurveyItem SIbzlb = ProjectHelperManager.getInstance().getActiveProject().getSurvey().getItemByName("编制类型");
			// Index 0 is kept if no item contains the survey's 编制类型 value; otherwise the first
			// item whose name contains it as a substring is chosen.
			cmbBZLB.select(0);

			for (int i = 0; i < cmbBZLB.getItemCount(); i++) {
				String strBZLB = cmbBZLB.getItem(i);
				if (strBZLB.contains(SIbzlb.getValue())) {
					cmbBZLB.select(i);
					break;
				}
			}
		} else {
			cmbBZLB.select(indexOf);
		}
	}

	/**
	 * 创建中间部分内容
	 * 
	 * @param comp
	 */
	private void createTopArea(Composite comp) {
		// Uses the same grid scheme file as the right-hand grid and AddTZXMDialog.
		topComposite = new RecordFeatureTopComposite(comp, SWT.BORDER,FEATURE_GRID_SCHEME);
		topComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	private static final String FEEPROJECT_GRID_SCHEME = "unitProjectScheme.xml";

	/**
	 * 创建底部左边内容
	 * 
	 * @param comp
	 */
	private void createLeftArea(Composite comp) {
			leftComposite = new RecordFeatureLeftComposite(comp, FEEPROJECT_GRID_SCHEME);
			leftComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
	}

	/**
	 * 创建底部右边内容
	 * 
	 * @param comp
	 */
	private void createRightArea(Composite comp) {
		rightComposite = new RecordFeatureRightComposite(comp, SWT.NULL,FEATURE_GRID_SCHEME);
		rightComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	public RecordFeatureTopComposite getTopComposite() {
		return topComposite;
	}

	public RecordFeatureLeftComposite getLeftComposite() {
		return leftComposite;
	}

	public RecordFeatureRightComposite getRightComposite() {
		return rightComposite;
	}

	/**
	 * Returns the single 编制类别 combo, whichever guideline's list it currently holds.
	 */
	public Combo getCmbBzlb2014() {
		return cmbBZLB;
	}

	public Grid getGrid() {
		// Delegates to the 工程特征 grid, so it works only after createTopArea has run in the
		// constructor.
		return this.topComposite.getGrid();
	}

	public Text getTxtBZR() {
		return txtBZR;
	}

	public Text getTxtFHR() {
		return txtFHR;
	}

}
