/*
 * Builds the SWT panel for editing one spec's 降效 conditions: a left list of operation names with
 * add and delete tools, and a right details form with a save button. The operations come from
 * CGJXHelp for specCode, and list row i carries its OptionOperate under the data key "operate"+i.
 * Save and delete find the matching OptionOperate inside groupModels by option name, change it
 * there, write all groups through FallEffectService, then reload and rebuild the list and reselect
 * a row. Save and delete are enabled only for user-defined options.
 */
package com.drametia.atom.shell.falleffective.composite;

import com.drametia.atom.shell.falleffective.dialog.CGJXAddDialog;
import com.drametia.atom.shell.falleffective.model.CGJXHelp;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonMessageDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HSimpleSashForm;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.commonservice.falleffect.FallEffectService;
import com.drametia.mole.commonservice.falleffect.model.ManualCGGroupModel;
import com.drametia.mole.commonservice.falleffect.model.OptionOperate;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 降效条件设计组件
 * 
 */
public class CGJXDesignComposite extends HComposite {

	/**
	 * 保存按钮
	 */
	private Button saveBtn;

	/**
	 * 排序条件列表
	 * */
	private List sortListControl;

	/**
	 * 该说明书下的所有操作
	 */
	private java.util.List<OptionOperate> optionOperates;

	/**
	 * Prefix for list data keys; row 2's operation is stored under "operate2".
	 */
	private static final String OPERATE = "operate";

	/**
	 * 详细信息组件
	 * */
	private CGJXDetailsComposite detailsComposite;

	/**
	 * Every spec's group, written back as a whole after each save or delete and replaced by a
	 * fresh read on refresh.
	 */
	private java.util.List<ManualCGGroupModel> groupModels;

	private String specCode;

	private ToolItem deleteItem;

	/**
	 * 
	 * @param parent
	 * @param style
	 * @param specCode
	 * @param groupModels
	 */
	public CGJXDesignComposite(final Composite parent, int style,
			String specCode, java.util.List<ManualCGGroupModel> groupModels) {
		super(parent, style);
		this.groupModels = groupModels;
		this.specCode = specCode;
		getAllCGJXOperates(specCode);
		GridLayout glThis = new GridLayout();
		glThis.marginWidth = 2;
		glThis.marginHeight = 2;
		this.setLayout(glThis);
		// Must come before initListValue, because selecting a row uses detailsComposite,
		// sortListControl, saveBtn and deleteItem.
		createContentArea(this);
		initListValue();
	}

	private void getAllCGJXOperates(String specCode) {
		if (optionOperates == null) {
			optionOperates = new ArrayList<OptionOperate>();
		}
		// The same list object is cleared and refilled, so a reference handed out earlier, such as
		// the one passed to the add dialog, sees the reloaded contents.
		optionOperates.clear();
		optionOperates.addAll(CGJXHelp.getCGJXOperates(specCode));
	}

	/**
	 * 初始化列表数据
	 * */
	private void initListValue() {
		// 初始化排序条件列表
		initSortListControl();
		// 选择第一个条件
		initSelect(0);
	}

	/**
	 * Fills the details form, sets the button state and highlights row index; with no operations
	 * or an index past the end, nothing changes.
	 */
	private void initSelect(int index) {
		if (CollectionUtil.isEmpty(optionOperates)) {
			return;
		}
		if (index >= optionOperates.size()) {
			// 超出不选择
			return;
		}
		detailsComposite.setTextValues(optionOperates.get(index));
		setDeleteAndSaveBtnEnable(optionOperates.get(index));
		this.sortListControl.select(index);
	}

	private void initSortListControl() {
		// 把操作的名称放到列表中
		sortListControl.removeAll();
		int i = 0;
		for (OptionOperate operate : optionOperates) {
			sortListControl.add(operate.getOption().getOptionName());
			// Row i and key "operate"+i both point to optionOperates.get(i), which lets a
			// selection index be mapped back to its operation.
			sortListControl.setData(OPERATE + (i++), operate);
		}
	}

	/**
	 * 创建中部区域
	 * 
	 * @param parent
	 */
	private void createContentArea(Composite parent) {

		HSimpleSashForm sashForm = new HSimpleSashForm(parent, SWT.LEFT | SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 左侧檐口区域
		createLeftEavesComposite(sashForm);

		// to 中间部分 的右侧的信息区
		createRightDesignComposite(sashForm);

		// Splits the width between the list and the design area in a 38 to 62 ratio.
		sashForm.setWeights(new int[] { 38, 62 });

	}

	private void createLeftEavesComposite(Composite parent) {

		Composite composite = new HComposite(parent, SWT.BORDER);
		composite.setLayout(LayOutUtil.createFillGridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		ToolBar toolBar = WidgetFactory.createToolBar(composite);

		WidgetFactory.createToolItem(toolBar, "添加", "icons/添加.png",
				addCGJXListener());
		deleteItem = WidgetFactory.createToolItem(toolBar, "删除",
				"icons/delete.gif", deleteCGJXListener());

		// to 创建左侧列表
		createLeftListPart(composite);
		// Has to follow createLeftListPart, since it attaches listeners to sortListControl.
		addListener2ListControl();
	}

	/**
	 * 创建左侧的降效条件列表
	 * 
	 * @param parent
	 */
	private void createLeftListPart(Composite parent) {
		sortListControl = new List(parent, SWT.BORDER);
		sortListControl.setLayoutData(new GridData(GridData.FILL_BOTH));

	}

	/**
	 * 降效条件删除监听
	 * 
	 * @return
	 */
	private SelectionListener deleteCGJXListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				beforeDelete();
			}
		};
	}

	/**
	 * After a delete the list is one shorter: with three rows and the last (index 2) deleted, 2 is
	 * not less than the new size 2, so row 1 is selected; deleting row 0 selects the new row 0.
	 */
	private void initDelSelect(int index) {
		if (CollectionUtil.isEmpty(optionOperates)) {
			return;
		}
		if (index >= optionOperates.size()) {
			initSelect(optionOperates.size() - 1);
			return;
		}
		initSelect(index);
	}

	private void doDelete() {
		// 删除选中的条件
		OptionOperate operate = getSameOperate();
		if (operate == null) {
			return;
		}
		// Removes the matching object from every group for this spec, then writes all groups.
		for (ManualCGGroupModel model : groupModels) {
			if (model.getSpec().equals(specCode)) {
				model.getConditions().remove(operate);
			}
		}
		FallEffectService.writeManualCGJXCond(groupModels);
	}

	/**
	 * 降效条件添加监听
	 * 
	 * @return
	 */
	private SelectionListener addCGJXListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CGJXAddDialog dialog = new CGJXAddDialog(getShell(), null,
						getCurrentSpecGroup(), groupModels, optionOperates,
						specCode);
				// Only on OK are the data reloaded and the last row selected; a cancelled dialog
				// leaves the panel as it was.
				if (dialog.open() == Window.OK) {
					// 刷新当前组件
					refreashComposite();
					initSelect(optionOperates.size() - 1);
				}

			}
		};
	}

	/**
	 * 创建右侧综合设计主区域
	 * 
	 * @param parent
	 */
	private void createRightDesignComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.BORDER);
		composite.setLayout(LayOutUtil.createFillGridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		createRightTopPart(composite);

		createRightBottomButton(composite);

	}

	/**
	 * 创建右侧综合设计设置区
	 * 
	 * @param parent
	 */
	private void createRightTopPart(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginLeft = 5;
		layout.marginRight = 5;
		layout.marginHeight = 10;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 创建详细信息组件

		detailsComposite = new CGJXDetailsComposite(composite, 0, null,
				getCurrentSpecGroup());
	}

	/**
	 * 创建右侧综合设计按钮区
	 * 
	 * @param parent
	 */
	private void createRightBottomButton(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = LayOutUtil.createFillGridLayout();
		layout.marginRight = 10;
		layout.marginBottom = 5;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		saveBtn = WidgetFactory.createButton(composite, "保存修改", SWT.RIGHT_TO_LEFT, null,
				new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						// Checks run in order: a non-empty name, a name that CGJXHelp accepts for
						// this selection, and the details form's own validation; only then is
						// confirmation asked.
						if (StringUtil.isStringEmptyOrNull(detailsComposite
								.getJXName())) {
							DialogAssistant.openInfomation("名称不能为空！");
							return;
						}
						// 名字不能重复
						if (!CGJXHelp.nameCanUse(detailsComposite.getJXName(),
								getSelectionOperate(), optionOperates)) {
							return;
						}
						if (detailsComposite.isWriteHasWrong()) {
							DialogAssistant.openInfomation(detailsComposite
									.getWrongMessage());
							return;
						}
						makeSureToSave();

					}

				});

		saveBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true));
	}

	/**
	 * 保存当前值
	 */
	protected void doSave() {

		// 修改当前选择的对象
		OptionOperate operate = getSameOperate();
		if (operate == null) {
			return;
		}
		// Applies the form to the object held inside groupModels, since that list is what gets
		// written.
		detailsComposite.reSetOptionOperateValues(operate);
		FallEffectService.writeManualCGJXCond(groupModels);
		// The index is read before the refresh, which rebuilds the list and selects row 0, so that
		// the edited row can be reselected.
		int index = sortListControl.getSelectionIndex();
		refreashComposite();
		initSelect(index);
	}

	/**
	 * 获取相同名称的操作对象
	 * 
	 * @return
	 */
	private OptionOperate getSameOperate() {
		// Matches by option name and returns the first equal name among this spec's groups; it
		// returns null when nothing is selected or no name matches.
		OptionOperate selected = getSelectionOperate();
		if (selected == null) {
			return null;
		}
		String name = selected.getOption().getOptionName();
		for (ManualCGGroupModel model : groupModels) {
			if (model.getSpec().equals(specCode)) {
				java.util.List<OptionOperate> operates = model.getConditions();
				for (OptionOperate operate : operates) {
					if (name.equals(operate.getOption().getOptionName())) {
						return operate;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gives the first group whose spec equals specCode, or null when groupModels is null or no
	 * group matches.
	 */
	private ManualCGGroupModel getCurrentSpecGroup() {
		if (groupModels == null) {
			return null;
		}
		for (ManualCGGroupModel model : groupModels) {
			if (model.getSpec().equals(specCode)) {
				return model;
			}
		}
		return null;
	}

	private OptionOperate getSelectionOperate() {
		// With no selection the index is -1, and "operate-1" is never set, so getData returns
		// null.
		int index = sortListControl.getSelectionIndex();
		return (OptionOperate) sortListControl.getData(OPERATE
				+ index);
	}

	/**
	 * Reloads groups and operations and rebuilds the list, which ends with row 0 selected; callers
	 * reselect the row they need afterwards.
	 */
	private void refreashComposite() {
		groupModels = FallEffectService.readManualCGJXCond();
		getAllCGJXOperates(specCode);
		initListValue();
	}

	/**
	 * Replaces only groupModels; the operation list and the widgets are not rebuilt.
	 */
	public void reSetGroupModels() {
		this.groupModels = FallEffectService.readManualCGJXCond();
	}

	private void addListener2ListControl() {
		sortListControl.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					detailsComposite.setTextValues(getSelectionOperate());
					// Unlike initSelect, a click also hands the operation to the details form
					// through setOperate; exceptions are printed and the panel stays open.
					detailsComposite.setOperate(getSelectionOperate());
					setDeleteAndSaveBtnEnable(getSelectionOperate());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		sortListControl.addKeyListener(new KeyListener() {

			public void keyReleased(KeyEvent e) {

			}

			public void keyPressed(KeyEvent e) {
				// The Delete key goes through the same checks and confirmation as the toolbar
				// item.
				if (e.character == SWT.DEL) {
					beforeDelete();
				}
			}
		});

	}

	private void makeSureToSave() {
		// 提示用户是否保存
		String message = "";
		// The prompt names only the current option when the name is unchanged; otherwise it names
		// both the old and the new name.
		if (getSelectionOperate().getOption().getOptionName()
				.equals(detailsComposite.getJXName())) {
			message = "是否确认修改降效条件"
					+ "\"" + getSelectionOperate().getOption().getOptionName()
					+ "\"" + "?";
		} else {
			message = "是否将降效条件" + "\""
					+ getSelectionOperate().getOption().getOptionName() + "\""
					+ "改成" + "\"" + detailsComposite.getJXName() + "\""+"?";
		}
		CommonMessageDialog msgDlg = new CommonMessageDialog(getShell(), "提示信息",
				3, message) {

			@Override
			protected void buttonPressed(int buttonId) {
				// Only button id 0 runs doSave; every button then goes on to the dialog's own
				// handling.
				if (buttonId == 0) {
					CGJXDesignComposite.this.doSave();
				}
				super.buttonPressed(buttonId);
			}

		};
		msgDlg.open();
	}

	private void beforeDelete() {
		OptionOperate operate = getSameOperate();
		if (operate == null) {
			return;
		}
		// Options that are not user-defined cannot be deleted, so the request is dropped without a
		// prompt.
		if (!operate.getOption().isUser()) {
			return;
		}

		CommonMessageDialog msgDlg = new CommonMessageDialog(getShell(), "提示信息",
				3, "是否需要删除降效条件"
						+ "\""
						+ getSelectionOperate().getOption().getOptionName()
						+ "\"" + "?") {

			@Override
			protected void buttonPressed(int buttonId) {
				if (buttonId == 0) {
					// The index is captured before the delete and the refresh reset the selection,
					// so initDelSelect can pick the nearest remaining row.
					int index = CGJXDesignComposite.this.sortListControl.getSelectionIndex();
					CGJXDesignComposite.this.doDelete();
					CGJXDesignComposite.this.refreashComposite();
					CGJXDesignComposite.this.initDelSelect(index);
				}
				super.buttonPressed(buttonId);
			}

		};
		msgDlg.open();
	}

	private void setDeleteAndSaveBtnEnable(OptionOperate op) {
		// A null operation counts as not user-defined, so it disables both save and delete.
		boolean isUser = op == null ? false : op.getOption().isUser();
		saveBtn.setEnabled(isUser);
		deleteItem.setEnabled(isUser);
	}
}
