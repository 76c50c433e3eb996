/*
 * Shows a small resizable dialog that asks for a custom material group name of up to 10 characters
 * and, on OK, validates it and adds a new group to the current project's MaterialGroupManager. The
 * grouping criteria are not read from this dialog's own widgets but from the AddMaterialGroup
 * given to the constructor. Its selected tab decides between two kinds of group: a specify group
 * built from the checked Material rows of its grid, or a class group built from the three criteria
 * on its ClassGroupComposite. After a successful add it calls addInit on that object, closes, and
 * marks the active project view dirty.
 */
package com.drametia.atom.material;

import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.materialgroup.ClassGroup;
import com.drametia.atom.cost.business.materialgroup.MaterialGroup;
import com.drametia.atom.cost.business.materialgroup.MaterialGroupManager;
import com.drametia.atom.cost.business.materialgroup.SpecifyGroup;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.action.CostAuditExecuteAction;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddMaterialGroupDialog extends CommonDialog {
	private Label nameLabel;
	/**
	 * Holds the custom name; the widget stops input at 10 characters and okPressed checks the same
	 * limit again.
	 */
	protected Text txtName; // 自定义名称
	protected CTabFolder tabFolder;
	protected CTabItem classTabItem;
	protected CTabItem specifyTabItem;

	private Button ok, close; // 确定，关闭

	protected ClassGroupComposite classGroupComposite;
	protected SpecifyGroupComposite specifyGroupComposite;

	/**
	 * Source of the tab selection, grid and criteria composite that okPressed and the criteria
	 * getters read; it is refreshed through addInit after a group is added.
	 */
	private AddMaterialGroup addMaterialGroup;
	private Label tipLabel1;
	protected Composite leftComposite;
	protected Composite rightComposite;

	private Label tipLabel0;

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public AddMaterialGroupDialog(Shell parentShell, AddMaterialGroup addMaterialGroup) {
		super(parentShell);
		this.addMaterialGroup = addMaterialGroup;
	}

	public AddMaterialGroupDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Stacks the name row above the right-aligned button row in one column; the standard
		// button bar is removed by createButtonBar.
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout glContainer = new GridLayout(1, false);
		container.setLayout(glContainer);

		buildNameComposite(container); // 填写名称部分

		GridData gridData = new GridData(GridData.FILL_BOTH);
		buildButtonComposite(container);

		return container;
	}

	/**
	 * 填写名称时的布局
	 * @param parent
	 */
	protected void buildNameComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Four columns: prompt label, text field, red asterisk marking the field as required, and
		// the length hint.
		GridLayout glComposite = new GridLayout(4, false);
		composite.setLayout(glComposite);

		nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setText("请输入自定义名称：");

		txtName = new Text(composite, SWT.BORDER);

		txtName.setTextLimit(10);

		GridData gridData = new GridData(SWT.FILL, SWT.NONE, false, false);
		gridData.widthHint = 200;

		txtName.setLayoutData(gridData);

		tipLabel0 = new Label(composite, SWT.NONE); // 标星的提示信息
		tipLabel0.setText("*");
		tipLabel0.setForeground(ResourceManager.getColor(255, 0, 0));

		tipLabel1 = new Label(composite, SWT.NONE); // 最多设置10个字符
		tipLabel1.setText("(最多10个字符)");
	}

	private void buildButtonComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(1, false);
		glComposite.marginWidth = 0;
		glComposite.marginHeight = 0;
		composite.setLayout(glComposite);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		buildRightComposite(composite);
	}

	/**
	 * 右对齐的确定、关闭按钮
	 * @param composite
	 */
	protected void buildRightComposite(Composite composite) {
		rightComposite = new Composite(composite, SWT.NONE);
		// SWT.END together with grabbing the spare horizontal space pushes OK and Close to the
		// right edge.
		GridData rightComGridDate = new GridData(SWT.END, SWT.FILL, true, false);
		rightComposite.setLayoutData(rightComGridDate);
		GridLayout glRightComposite = new GridLayout(2, false);
		glRightComposite.marginWidth = 0;
		glRightComposite.marginHeight = 0;
		rightComposite.setLayout(glRightComposite);

		// One GridData instance is shared by both buttons, giving each a 60x25 size.
		GridData buttonGridData2 = new GridData();
		buttonGridData2.heightHint = 25;
		buttonGridData2.widthHint = 60;

		ok = new Button(rightComposite, SWT.NONE);
		ok.setText("确定");
		ok.setLayoutData(buttonGridData2);
		ok.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				okPressed();
			}
		});
		close = new Button(rightComposite, SWT.NONE);
		close.setText("关闭");
		close.setLayoutData(buttonGridData2);
		close.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				close(); // 关闭按钮的关闭动作

			}
		});
	}

	@Override
	protected void okPressed() {
		// getName already trims, so input such as ' Steel ' is checked and stored as 'Steel'.
		String name = getName().trim(); // 名称
		// The reserved category name is refused, and focus goes back to the field so the user can
		// retype.
		if (name.equals("没有自定义分类")) {
			DialogAssistant.openInfomation("\"没有自定义分类\"是预留分类名称，请选择其他名称");
			txtName.setFocus();
			return;
		}
		if (name.length() > 10) {
			DialogAssistant.openInfomation("分类名称最多允许10个字符");
			txtName.setFocus();
			return;
		}
		// A blank name falls through to the else branch, which asks for a name.
		if (name != null && !name.trim().equals("")) {
			Project project = CostAuditExecuteAction.getCurrentProject();
			MaterialGroupManager manager = project.getMaterialGroupManager();
			// Any selected tab whose title is not 材料分类 is handled as a specify group built from
			// checked grid rows.
			if (!addMaterialGroup.tabFolder.getSelection().getText().equals("材料分类")) {
				// 按指定分类
				Grid grid = addMaterialGroup.specifyGroupComposite.getGrid();
				SpecifyGroup specifyGroup = new SpecifyGroup();
				// The ID is requested before the name and material checks run, so it is generated
				// even when the attempt is then rejected.
				int id = manager.generateSpecifyGroupID();
				List<Material> mateList = new ArrayList<>();
				GridItem[] items = grid.getItems();
				for (GridItem item : items) {
					// Only rows that are checked and carry a Material as data are collected; other
					// rows are skipped.
					if (item.getChecked() && item.getData() instanceof Material) {
						mateList.add((Material) item.getData());
					}
				}
				specifyGroup.setId(id);
				specifyGroup.setName(name);
				// The clash check covers every group in the manager, so a specify group cannot
				// reuse a class group's name and the reverse.
				if (isNameExist(specifyGroup.getName())) {
					DialogAssistant.openInfomation("该名称已存在");
					return;
				}
				if (mateList == null || mateList.size() == 0) {
					DialogAssistant.openInfomation("没有指定材料");
					return;
				}
				manager.addSMaterialGroup(specifyGroup, mateList);
			}
			else {
				// 按类型分类
				String mainType = getMainType(); // 主要材料分类
				MateProvider partyType = getPartyType(); // 供方单位
				List<String> RCJTypeList = getRCJTypeList(); // 人材机分类
				// Each getter returns null for its not-grouped choice; with all three null the
				// group would cover all materials, so that combination is refused.
				if (mainType == null && partyType == null && RCJTypeList == null) {
					DialogAssistant.openInfomation("三个选项均为不分类即为全部材料");
					return;
				}
				ClassGroup classGroup = new ClassGroup(name, mainType, partyType, RCJTypeList);
				if (isNameExist(classGroup.getName())) {
					DialogAssistant.openInfomation("该名称已存在");
					return;
				}
				// A class group carries its criteria inside ClassGroup, so no material list is
				// passed.
				manager.addSMaterialGroup(classGroup, null);
			}
			// Order on success: the AddMaterialGroup is refreshed, this dialog is closed, the
			// project view is marked dirty, then the base OK handling runs.
			addMaterialGroup.addInit();
			close();
			ProjectViewUtils.setActiveDirty(true);
			super.okPressed();
		}
		else {
			DialogAssistant.openInfomation("请输入名称");
			txtName.setFocus();
		}
	}

	@Override
	public boolean close() {
		return super.close();
	}

	/**
	 * get the name that the user input
	 * @return
	 */
	protected String getName() {
		return this.txtName.getText().trim();
	}

	/**
	 * 获取主要材料选中的类型
	 * @return
	 */
	private String getMainType() {
		// The not-grouped radio maps to null, the main radio to "YES", and anything else, meaning
		// the non-main radio, to "NOT".
		if (addMaterialGroup.classGroupComposite.getMainAll().getSelection()) { return null; }
		if (addMaterialGroup.classGroupComposite.getMainYes().getSelection()) { return "YES"; }
		else { return "NOT"; }

	}

	/**
	 * 获取供方选中的分类
	 * @return
	 */
	private MateProvider getPartyType() {
		// The provider is the one tracked by the composite's radio listener or set through
		// setPartyType; null is passed on unchanged.
		MateProvider providerType = addMaterialGroup.classGroupComposite.getProviderType();
		if (providerType == null) { return null; }
		else {
			return providerType;
		}
	}

	/**
	 * 获取人材机分类选中的分类
	 * @return
	 */
	private List<String> getRCJTypeList() {
		// With the not-grouped box checked the result is null; otherwise it is the list of checked
		// type codes, which may be empty.
		if (addMaterialGroup.classGroupComposite.getRCJTypeAll().getSelection()) { return null; }
		else {
			return addMaterialGroup.classGroupComposite.getMateRCJSelections();
		}
	}

	/**
	 * 判断材料分组名称是否存在
	 * @param materialGroupName 材料分组名称
	 */
	public boolean isNameExist(String materialGroupName) {
		Project project = CostAuditExecuteAction.getCurrentProject();
		MaterialGroupManager manager = project.getMaterialGroupManager();
		List<MaterialGroup> materialGroupList = manager.getMaterialGroupList();
		// With no groups at all there is nothing to clash with.
		if (materialGroupList == null || materialGroupList.size() == 0) { return false; }
		for (MaterialGroup materialGroup : materialGroupList) {
			// Exact, case-sensitive String.equals match; the caller has already trimmed the name.
			if (materialGroup.getName().equals(materialGroupName)) { return true; }
		}
		return false;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		// Returning null leaves out the standard button bar; OK and Close come from
		// buildRightComposite instead.
		return null;
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// 500x150 fits the single name row and the button row.
		return new Point(500, 150);
	}

	/**
	 * 窗口标题
	 * @param newShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("请输入自定义分类名称");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

}
