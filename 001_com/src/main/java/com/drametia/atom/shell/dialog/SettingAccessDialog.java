/*
 * Dialog that edits a project's access control and the person who sets it. It builds name and
 * phone fields, one radio button per AccessControlType, and a stacked panel per type: an
 * authorized-person table, a deadline date with unlock password, and an empty read-only panel.
 * defaultType holds the selected type name. It starts from the project's existing control, or
 * AUTHORIZED when there is none, and it chooses the first checked radio and visible panel. Picking
 * another radio updates it and resizes the shell. On OK, a new AccessControl of that type and a
 * new SettingPerson with a service serial number replace the project's values; the clear button
 * sets both to null.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.listing.AccessControl;
import com.drametia.atom.cost.business.listing.AccessControl.AccessControlType;
import com.drametia.atom.cost.business.listing.SettingPerson;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.extend.AccessControl.AuthorizedPersonManager;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DPIScaleUtils;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.widgets.datechooser.DateChooserCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * @description:设置工程授权
 */
public class SettingAccessDialog extends CommonDialog {
	private Text nameText;
	private Text phoneText;
	private Text passwordText;

	private DateChooserCombo deadlineDateTime;

	/**
	 * The StackLayout shows one type panel at a time through topControl.
	 */
	private StackLayout deTailLayout;
	private Project project;

	/**
	 * Name of the currently selected type; read by okPressed, getInitialSize and adjustBoundle and
	 * changed by doChangeSelection.
	 */
	private String defaultType;
	private Composite authorizedCmp;
	private Composite deadlineCmp;
	private Composite readOnlyCmp;
	private AuthorizedPersonCmp personCmp;

	/**
	 * Keys are AccessControlType names, the same strings used as radio labels, which is how
	 * doChangeSelection finds the panel for a clicked button.
	 */
	private Map<String, Composite> controlType = new HashMap<>();
	private static int TEXT_WIDTH = 175;

	public SettingAccessDialog(Shell shell, Project project) {
		super(shell);
		this.project = project;
		// Resolved before any widget is built, because the checked radio, the first visible panel
		// and the initial size all depend on it.
		this.defaultType = getDefaultType();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 设置人; 名称、电话
		createSettingPerson(composite);
		// 设置权限类别；单机授权、期限控制、只读
		createControlType(composite);
		// 各权限内容
		createAccessInfo(composite);
		return composite;
	}

	/**
	 * 各权限内容
	 * 
	 * @param composite
	 */
	private void createAccessInfo(Composite composite) {
		Composite cmpcontainer = new Composite(composite, SWT.NONE);
		deTailLayout = new StackLayout();
		cmpcontainer.setLayout(deTailLayout);
		cmpcontainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		// 授权
		authorizedCmp = createAuthorizedCmp(cmpcontainer);
		// 期限
		deadlineCmp = createDeadlineCmp(cmpcontainer);
		// 只读
		readOnlyCmp = createReadOnlyCmp(cmpcontainer);

		controlType.put(AccessControl.AccessControlType.AUTHORIZED.getName(), authorizedCmp);
		controlType.put(AccessControl.AccessControlType.DEADLINE.getName(), deadlineCmp);
		controlType.put(AccessControl.AccessControlType.READONLY.getName(), readOnlyCmp);

		// 初始化权限信息
		initData();

		// The visible panel follows the project's stored type; e.g. a DEADLINE project opens on
		// the date and password panel.
		deTailLayout.topControl = controlType.get(defaultType);
	}

	/**
	 * 初始化权限信息
	 */
	private void initData() {
		// 设置人信息
		SettingPerson person = project.getPerson();
		// Without a stored person, the access data is not loaded either, so every field keeps its
		// default.
		if (person == null) {
			return;
		}
		nameText.setText(StringUtil.getStringWhetherNull(person.getName()));
		phoneText.setText(StringUtil.getStringWhetherNull(person.getPhone()));

		// 权限信息
		AccessControl accessControl = project.getAccessControl();
		if (accessControl == null) {
			return;
		}
		AccessControlType type = accessControl.getType();
		// Only AUTHORIZED and DEADLINE have stored data to show; the read-only panel has no
		// fields.
		if (type == AccessControlType.AUTHORIZED) {
			// 表格数据
			Tuples<String, String> persons = accessControl.getAuthorizedPersons();
			if (persons == null) {
				personCmp.setInput(new Tuples<String, String>());
			} else {
				personCmp.setInput(persons);
			}
		} else if (type == AccessControlType.DEADLINE) {
			passwordText.setText(StringUtil.getStringWhetherNull(accessControl.getPassword()));
			// A stored date of 0 or less leaves the picker on today, as set in createDeadlineCmp.
			if (accessControl.getDate() > 0) {
				deadlineDateTime.setValue(new Date(accessControl.getDate()));
			}
		}
	}

	/**
	 * 创建只读
	 * 
	 * @param parent
	 * @return
	 */
	private Composite createReadOnlyCmp(Composite parent) {
		Composite cmpcontainer = new Composite(parent, SWT.NONE);
		cmpcontainer.setLayout(LayOutUtil.createFillGridLayout());
		cmpcontainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		return cmpcontainer;
	}

	/**
	 * 创建期限控制
	 * 
	 * @param parent
	 * @return
	 */
	private Composite createDeadlineCmp(Composite parent) {
		Composite cmpcontainer = new Composite(parent, SWT.NONE);
		cmpcontainer.setLayout(LayOutUtil.createFillGridLayout());
		cmpcontainer.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group group = WidgetFactory.createGroup(cmpcontainer, "期限控制", 4, false);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(group, SWT.NONE).setText("使用期限：");
		deadlineDateTime = new DateChooserCombo(group, SWT.BORDER | SWT.SINGLE);
		deadlineDateTime.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Defaults to today, so OK always has a date even if the user never opens the picker.
		deadlineDateTime.setValue(Calendar.getInstance().getTime());

		new Label(group, SWT.NONE).setText("解锁密码：");
		passwordText = WidgetFactory.createText(group, "", SWT.BORDER);
		passwordText.setLayoutData(new GridData(TEXT_WIDTH, SWT.DEFAULT));
		return cmpcontainer;
	}

	/**
	 * 创建单机授权控件
	 * 
	 * @param parent
	 * @return
	 */
	private Composite createAuthorizedCmp(Composite parent) {
		Composite cmpcontainer = new Composite(parent, SWT.NONE);
		cmpcontainer.setLayout(LayOutUtil.createFillGridLayout());
		cmpcontainer.setLayoutData(new GridData(GridData.FILL_BOTH));

		personCmp = new AuthorizedPersonCmp(cmpcontainer, SWT.NONE);
		personCmp.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Starts empty; initData replaces the input when the project has authorized persons.
		personCmp.setInput(new Tuples<>());
		return cmpcontainer;
	}

	/**
	 * 创建权限
	 * 
	 * @param composite
	 */
	private void createControlType(Composite composite) {
		AccessControlType[] values = AccessControlType.values();
		// The column count equals the number of types, so all radio buttons sit in one row.
		Group group = WidgetFactory.createGroup(composite, "授权方式", values.length, false);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (AccessControlType accessControl : values) {
			// The radio whose label equals defaultType starts checked.
			WidgetFactory.createRadioButton(group, accessControl.getName(), buildTypeListener(),
					StringUtil.sameStr(defaultType, accessControl.getName()));
		}
	}

	private String getDefaultType() {
		AccessControl projectControl = project.getAccessControl();
		if (projectControl == null) {
			return AccessControlType.AUTHORIZED.getName();
		}
		AccessControlType type = projectControl.getType();
		if (type == null) {
			return AccessControlType.AUTHORIZED.getName();
		}
		return type.getName();
	}

	/**
	 * 创建权限选择监听器
	 * 
	 * @return
	 */
	private SelectionListener buildTypeListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Widget widget = e.widget;
				if (widget instanceof Button) {
					Button button = (Button) widget;
					// SWT fires selection for both the newly checked and the unchecked radio; only
					// the checked one switches the panel.
					if (button.getSelection()) {
						doChangeSelection(button.getText());
					}
				}
			}
		};
	}

	/**
	 * 改变权限
	 * 
	 * @param text
	 */
	protected void doChangeSelection(String text) {
		// Reselecting the current type does nothing, which avoids a needless resize.
		if (StringUtil.sameStr(defaultType, text)) {
			return;
		}
		Composite composite = controlType.get(text);
		deTailLayout.topControl = composite;
		this.defaultType = text;
		adjustBoundle();
		// The stack container must be laid out again for the new topControl to appear.
		composite.getParent().layout(true);
	}

	/**
	 * 调整窗口范围
	 */
	private void adjustBoundle() {
		Point size = null;
		// Uses the same sizes as getInitialSize, scaled for DPI: 500x400 for authorized, 500x230
		// for read-only and 500x300 otherwise.
		if (StringUtil.sameStr(AccessControlType.AUTHORIZED.getName(), defaultType)) {
			size = new Point(500, 400);
		} else if (StringUtil.sameStr(AccessControlType.READONLY.getName(), defaultType)) {
			size = new Point(500, 230);
		} else {
			size = new Point(500, 300);
		}
		size = DPIScaleUtils.scaleShellSize(size);

		// 局中定位
		Point location = getInitialLocation(size);
		// Recentres the shell for the new size and keeps it within the display bounds.
		getShell().setBounds(getConstrainedShellBounds(new Rectangle(location.x, location.y, size.x, size.y)));
	}

	/**
	 * 创建设置人
	 * 
	 * @param composite
	 */
	private void createSettingPerson(Composite composite) {
		HGroup group = WidgetFactory.createGroup(composite, "设置人信息", 4, false);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(group, SWT.NONE).setText("姓名：");
		nameText = WidgetFactory.createText(group, "", SWT.BORDER);
		nameText.setLayoutData(new GridData(TEXT_WIDTH, SWT.DEFAULT));

		new Label(group, SWT.NONE).setText("电话：");
		phoneText = WidgetFactory.createText(group, "", SWT.BORDER);
		phoneText.setLayoutData(new GridData(TEXT_WIDTH, SWT.DEFAULT));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "应用权限", true);
		// 100: 清除权限按钮
		createButton(parent, 100, "清除权限", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "退出", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Custom id 100 is the clear button; clearPressed closes the dialog itself when the user
		// confirms.
		if (buttonId == 100) {
			// 清除权限
			clearPressed();
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * 清除权限
	 */
	private void clearPressed() {
		if (!openConfirm("确定清除权限？")) {
			return;
		}
		// Removes both the access control and the setting person from the project.
		project.setAccessControl(null);
		project.setPerson(null);
		super.close();
	}

	@Override
	protected Point getInitialSize() {
		if (StringUtil.sameStr(AccessControlType.AUTHORIZED.getName(), defaultType)) {
			return new Point(500, 400);
		} else if (StringUtil.sameStr(AccessControlType.READONLY.getName(), defaultType)) {
			return new Point(500, 230);
		}
		return new Point(500, 300);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("设置工程权限");
	}

	@Override
	protected void okPressed() {
		AccessControl control = new AccessControl();
		// A fresh AccessControl is built each time, so data entered for other types is not carried
		// over.
		AccessControlType type = AccessControl.getTypeByName(defaultType);
		control.setType(type);
		// 设置当前时间
		control.setCurrentDate(Calendar.getInstance().getTime().getTime());
		if (type == AccessControlType.AUTHORIZED) {
			// The table content becomes the authorized persons and the control never expires; the
			// table's history is also saved through AuthorizedPersonManager.
			Tuples<String, String> input = personCmp.getInput();
			control.setAuthorizedPersons(input);
			control.setForever(true);
			// 保存历史数据
			AuthorizedPersonManager.saveHistoryData(personCmp.saveHistoryData());
		} else if (type == AccessControlType.DEADLINE) {
			// 密码不能为空
			String password = passwordText.getText().trim();
			// A blank password shows a message and returns before the project is changed, so the
			// dialog stays open.
			if (StringUtil.isStringEmptyOrNull(password)) {
				openInformation("请设置解锁密码！");
				return;
			}
			control.setPassword(password);

			Date value = deadlineDateTime.getValue();// 日期
			// Moves the chosen day to 23:59:59 by adding the gap for each field; e.g. 09:15:30
			// becomes 23:15:30 after +14 h, 23:59:30 after +44 min, and 23:59:59 after +29 s.
			// Milliseconds are left as they are.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(value);
			// 时间改为最后时刻
			calendar.add(Calendar.HOUR_OF_DAY, 23 - calendar.get(Calendar.HOUR_OF_DAY));
			calendar.add(Calendar.MINUTE, 59 - calendar.get(Calendar.MINUTE));
			calendar.add(Calendar.SECOND, 59 - calendar.get(Calendar.SECOND));
			control.setDate(calendar.getTime().getTime());
		} else if (type == AccessControlType.READONLY) {
			// A read-only control never expires and needs no further data.
			control.setForever(true);
		}

		// 更新权限
		project.setAccessControl(control);

		// A new SettingPerson replaces any earlier one, and each OK fetches a new serial number
		// from the privilege service.
		SettingPerson person = new SettingPerson();
		// 产生授权序列号
		IPrivilegeService service = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		// 保存序列号
		person.setId(service.getSerialNumber());
		// 保存设置人信息
		person.setName(nameText.getText().trim());
		person.setPhone(phoneText.getText().trim());
		// 更新设置人
		project.setPerson(person);
		// The dialog closes with OK only after the project has been updated.
		super.okPressed();
	}
}
