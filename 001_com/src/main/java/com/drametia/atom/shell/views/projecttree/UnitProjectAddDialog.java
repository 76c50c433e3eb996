/*
 * Modal SWT/JFace dialog that collects the settings for adding or inserting a unit project into a
 * Project. The user picks a unit type, a name and a cost-table scheme. Projects that are not
 * unit-cost also get a radio choice that fills a group of checkboxes with section names. Changing
 * the type refills the scheme combo, rebuilds the checkboxes and resets the default name.
 * okPressed copies the widget values into plain fields, which callers read through the getters
 * after the dialog has closed.
 */
package com.drametia.atom.shell.views.projecttree;

import com.drametia.atom.core.costlib.condition.Option;
import com.drametia.atom.core.costlib.condition.OptionItem;
import com.drametia.atom.cost.business.project.CostTabScheme;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.policy.PolicyExecutor;
import com.drametia.atom.cost.extend.option.SystemOption;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UnitProjectAddDialog extends CommonDialog {
	
	private Combo typeCombo;
	private Text projectNameText;
	private Project project;
	private String projectType;
	private String projectName;
	private String costTabScheme;
	/**
	 * Section names chosen at OK. For unit-cost projects this is always the single fixed entry set
	 * in okPressed.
	 */
	private List<String> specProjects;
	
	/**
	 * Only the value "insert" changes the dialog title; any other value gives the add title.
	 */
	private String mode;

	@Override
	protected boolean isResizable() {
		return true;
	}
	
	public List<String> getSpecProjects() {
		return specProjects;
	}

	/**
	 * Holds the section checkboxes. It is created only for projects that are not unit-cost, and
	 * its children are disposed and recreated on each rebuild.
	 */
	private Group grpContainer;
	private Composite container;
	private Combo cmbCostTemplate;
	private Button btnSys;
	private Button btnNew;
	private Button btnNone;

	public String getProjectName() {
		return projectName;
	}

	public String getProjectType() {
		return projectType;
	}

	/**
	 * The style bits make the dialog modal to its parent and give it a border, a title bar and a
	 * close box.
	 */
	public UnitProjectAddDialog(Shell parentShell, String mode, Project project) {
		super(parentShell);
		setShellStyle(SWT.PRIMARY_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE);

		this.mode = mode;
		this.project = project;
	}

	/**
	 * A blank or whitespace-only name shows a message and moves focus back to the name field.
	 */
	private boolean validate() {
		if ("".equals(projectNameText.getText().trim())) {
			DialogAssistant.openInfomation("请输入单位工程名称！");
			projectNameText.setFocus();
			return false;
		}

		return true;
	}

	/**
	 * When validation fails, super.okPressed is not reached, so the dialog stays open with its
	 * current input. The values must be copied here, before the widgets go away at close.
	 */
	@Override
	protected void okPressed() {
		if (validate()) {
			projectType = getUnitProjectType();

			projectName = projectNameText.getText().trim();
			if(project.isUnitCost()) {
				List<String> list = CollectionUtil.createList();
				list.add("新增分部工程");
				specProjects = list;
			}else {
				specProjects = getSelectSpecProject();				
			}
			costTabScheme = cmbCostTemplate.getText();
			super.okPressed();
		}
	}

	/**
	 * Set only when getUnitProjectType maps the extra XS_SPEC entry; otherwise it stays null.
	 */
	private String subType;
	private static String XS_SPEC = "修缮";
	private static String TJ_SPEC = "装饰";
	
	/**
	 * Only 17XM cost quota projects remap the type. For example, choosing the XS_SPEC entry sets
	 * subType and returns TJ_SPEC, so the caller receives the TJ_SPEC type plus a sub type. Every
	 * other entry is returned unchanged.
	 */
	private String getUnitProjectType() {
		if (!project.is17XMCostQuota())
			return typeCombo.getText();
		String text = typeCombo.getText();
		if (StringUtil.sameStr(text, XS_SPEC)) {
			subType = "单独发包的装饰工程";
			return TJ_SPEC;
		} else 
			return text;
	}

	/**
	 * The container uses a three-column grid of label, field and marker. init must run before
	 * iniCostTabTemplateCombo because the scheme list is read from the type combo's text.
	 * createSelectOptionComposit and createGrpContainer must run before buildDefaultSpecPrjPart,
	 * which reads the radio buttons and fills the group.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		container = (Composite) super.createDialogArea(parent);

		container.setLayout(new GridLayout(3, false));

		Label label = new Label(container, SWT.NONE);
		label.setText(" 工程类别");

		typeCombo = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		typeCombo.setVisibleItemCount(10);
		typeCombo.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		// init adds a second listener to this combo that resets the project name, so a single type
		// change triggers both.
		typeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				iniCostTabTemplateCombo();
				buildDefaultSpecPrjPart(grpContainer);
			}
		});

		Label mustInput = new Label(container, SWT.NONE);
		mustInput.setText("*");
		mustInput.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));

		Label projectLabel = new Label(container, SWT.NONE);
		projectLabel.setText(" 工程名称");

		projectNameText = new Text(container, SWT.BORDER);
		projectNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label mustInput_1 = new Label(container, SWT.NONE);
		mustInput_1.setText("*");
		mustInput_1.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		
		Label label_1 = new Label(container, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_1.setText(" 取费方案");

		cmbCostTemplate = new Combo(container, SWT.READ_ONLY);
		cmbCostTemplate.setVisibleItemCount(10);
		cmbCostTemplate.setBackground(ResourceManager.getColor(255, 255, 255));
		cmbCostTemplate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
				// Empty label that fills the third grid column of the scheme row.
				new Label(container, SWT.NONE);

		init();
		iniCostTabTemplateCombo();
		if (project != null && !project.isUnitCost()) {
			createSelectOptionComposit();
			createGrpContainer();
			buildDefaultSpecPrjPart(grpContainer);
		}
		container.pack();

		return container;
	}
	
	/**
	 * The wrapper spans all three columns of the container, and the group lays out its checkboxes
	 * in three equal-width columns.
	 */
	private void createGrpContainer() {
		Composite cmpBottom = new Composite(container, SWT.NONE);
		cmpBottom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		cmpBottom.setLayout(new GridLayout(1, false));
		
		grpContainer = new Group(cmpBottom, SWT.NONE);
		grpContainer.setText("分部模板");
		grpContainer.setLayout(new GridLayout(3, true));
		grpContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}
	
	/**
	 * The system template radio starts selected. Each radio rebuilds the checkbox group on
	 * selection. SWT also sends that event to the radio being deselected, so the group can be
	 * rebuilt twice per click.
	 */
	private void createSelectOptionComposit() {
		Composite optionCmp = new Composite(container, SWT.NONE);
		optionCmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		optionCmp.setLayout(layout);
		
		Label label_1 = new Label(optionCmp, SWT.NONE);
		label_1.setText(" 创建分部");
		
		Composite composite = new Composite(optionCmp, SWT.NONE);
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.spacing = 5;
		composite.setLayout(rowLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		btnSys = new Button(composite, SWT.RADIO);
		btnSys.setSelection(true);
		btnSys.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				buildDefaultSpecPrjPart(grpContainer);
			}
		});
		btnSys.setText("系统模板");
		
		btnNew = new Button(composite, SWT.RADIO);
		btnNew.setText("默认分部");
		btnNew.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				buildDefaultSpecPrjPart(grpContainer);
			}
		});
		
		btnNone = new Button(composite, SWT.RADIO);
		btnNone.setText("不创建");
		btnNone.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				buildDefaultSpecPrjPart(grpContainer);
			}
		});
	}
	
	/**
	 * The 17XM XS_SPEC entry takes its schemes from a separate path. Otherwise the scheme flagged
	 * as default is preselected; when several are flagged, the loop leaves the last one selected.
	 * With no flagged scheme nothing is selected, and getText then returns the empty string at OK.
	 */
	private void iniCostTabTemplateCombo() {
		String specType = typeCombo.getText();
		if (project.is17XMCostQuota() && StringUtil.sameStr(XS_SPEC, specType)) {
			iniXSCostTabTemplate();
			return;
		}
		List<CostTabScheme> schemes = project.getCostQuota().getCostTabSchemesBySpec(specType);
		String[] schemeNames = new String[schemes.size()];
		int defIndex = -1;
		for (int i = 0; i < schemes.size(); i++) {
			schemeNames[i] = schemes.get(i).getName();
			if (schemes.get(i).isDefScheme())
				defIndex = i;
		}
		cmbCostTemplate.setItems(schemeNames);
		if (defIndex >= 0)
			cmbCostTemplate.select(defIndex);		
	}
	
	/**
	 * Lists the TJ_SPEC schemes and preselects the last one whose name contains XS_SPEC.
	 */
	private void iniXSCostTabTemplate() {
		List<CostTabScheme> schemes = project.getCostQuota().getCostTabSchemesBySpec(TJ_SPEC);
		String[] schemeNames = new String[schemes.size()];
		int defIndex = -1;
		for (int i = 0; i < schemes.size(); i++) {
			schemeNames[i] = schemes.get(i).getName();
			if (schemeNames[i].contains(XS_SPEC))
				defIndex = i;
		}
		cmbCostTemplate.setItems(schemeNames);
		if (defIndex >= 0)
			cmbCostTemplate.select(defIndex);		
	}
	
	/**
	 * Clears the group, then looks up the option named after the current type plus a suffix in the
	 * system option list. When that option or its item list is missing, the system template radio
	 * is disabled and its selection moves to the default radio. The system template radio adds one
	 * checked box per option item, the default radio adds one fixed checked box, and the none
	 * radio leaves the group empty.
	 */
	private void buildDefaultSpecPrjPart(Composite parent) {
		
		if(project != null && project.isUnitCost())
			return;
				
		org.eclipse.swt.widgets.Control [] children = parent.getChildren();
		
		if(children != null && children.length > 0) {
			
			for(org.eclipse.swt.widgets.Control control : children) {
				control.dispose();
			}
		}	
		
		String specType = typeCombo.getText() + "默认分部";
		Option option = SystemOption.getOptionList("工程信息").getOptionByName(specType);
		
		//系统预制 按钮 禁用&&选择项更改
		if(option != null && option.getOptionItemList() != null)
			btnSys.setEnabled(true);
		else {
			btnSys.setEnabled(false);
			if(btnSys.getSelection()) {
				btnSys.setSelection(false);
				btnNew.setSelection(true);
			}
		}
		
		//初始化分部工程
		if(btnSys.getSelection()) {
			if(option != null && option.getOptionItemList() != null) {
				
				List<OptionItem> items = option.getOptionItemList();
				
				for(OptionItem oi : items) {
					Button btn = new Button(parent, SWT.CHECK );
					btn.setText(oi.getName());
					btn.setSelection(true);//TODO 选择项
					btn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
				}
			}else {
				Button btn = new Button(parent, SWT.CHECK );
				btn.setText("新增分部工程");
				btn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
				btn.setSelection(true);
			}
		}else if(btnNew.getSelection()) {
			Button btn = new Button(parent, SWT.CHECK );
			btn.setText("新增分部工程");
			btn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
			btn.setSelection(true);//TODO 选择项
		}
		
		//设置颜色
		ColorUtils.setControlBackground(parent);
		
		// A relayout is needed so that the newly created checkboxes appear after the old ones were
		// disposed.
		grpContainer.layout();
	}

	/**
	 * Returns the texts of the checked boxes in the order the children appear in the group, or an
	 * empty list when the group is empty.
	 */
	private List<String> getSelectSpecProject() {
		
		List<String> result = new ArrayList<String>();
		org.eclipse.swt.widgets.Control [] children = grpContainer.getChildren();
		
		if(children != null && children.length > 0) {
		
			for(org.eclipse.swt.widgets.Control control : children) {
				if(control instanceof Button) {
					Button btn = (Button) control;
					if(btn.getSelection())
						result.add(btn.getText());
				}
			}
			
		}
		
		return result;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭", false);
	}

	/**
	 * With no project nothing is filled, but the name-reset listener is still added. When the
	 * condition option exists, the combo lists its names plus the optional XS_SPEC entry, and the
	 * first entry is selected so the name field gets a default.
	 */
	private void init() {
		if(project == null) return;
		
		Option option = project.getCostQuota().getCondOption("单位工程类别", null);
		if (option != null) {
			List<String> nameList = new ArrayList<String>();
			option.getNameList(nameList);
			addXSSpec(nameList);
			String[] items = new String[nameList.size()];
			typeCombo.setItems(nameList.toArray(items));
			typeCombo.select(0);
			initProjectName();
		}
		

		
		initListener();
	}
	
	/**
	 * XS_SPEC is appended only when the project's policy executor exists and reports an XS policy
	 * file.
	 */
	private void addXSSpec(List<String> nameList) {
		if(nameList == null)
			return;
		PolicyExecutor executor = project.getExecutor();
		if(executor == null)
			return;
		if(executor.hasXSPolicyFile())
			nameList.add(XS_SPEC);
	}
	
	/**
	 * The default name is the selected type text followed by a fixed suffix.
	 */
	private void initProjectName() {
		String type = typeCombo.getText();
		projectNameText.setText(type + "单位工程");
	}

	private void initListener() {
		typeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				initProjectName();
			}
		});
	}

	/**
	 * Uses a fixed 350 by 310 size when the section template area is shown, and the default size
	 * otherwise.
	 */
	@Override
	protected Point getInitialSize() {
        if(project != null && !project.isUnitCost())
		    return new Point(350, 310);
        else 
        	return super.getInitialSize();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (mode.equals("insert")) {
			newShell.setText("插入单位工程");
		} else {
			newShell.setText("新增单位工程");
		}
	}

	public String getCostTabScheme() {
		return costTabScheme;
	}

	/**
	 * Null unless the user confirmed with the remapped XS_SPEC type selected.
	 */
	public String getSubType() {
		return subType;
	}
}
