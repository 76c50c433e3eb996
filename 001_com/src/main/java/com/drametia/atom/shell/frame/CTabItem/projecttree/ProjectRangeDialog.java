/*
 * Shows a dialog where the user picks which cost items of the selected item's tree to process and
 * how quotas are applied automatically: an auto-apply checkbox, 17/05 radio options and an
 * old-quota checkbox, shown above a check tree. createDialogArea builds the settings group before
 * the tree, so the settings sit on top. The starting widget state depends on whether the active
 * project is a 17-quota project and, if it is not, on a privilege check. okPressed copies every
 * widget state and the checked items into fields, which callers read through the getters after the
 * dialog closes; after Cancel they keep their defaults, a null list and false flags.
 */
package com.drametia.atom.shell.frame.CTabItem.projecttree;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.ui.checkTree.CommonCheckTreeComposite;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HButton;

import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class ProjectRangeDialog extends CommonDialog {
	private List<CostItem> checkedItems;

	private boolean isAutoSetQuota;
	private Button autoSetQuotaBtn;

	private boolean isAutoSetQuota_OLD;// 旧定额
	private Button autoSetQuotaBtn_OLD;

	private CommonCheckTreeComposite treeComposite;

	private CostItem curSelectItem;
	private Group gr;

	private Button quotaBtn_17;
	private Button quotaBtn_05;

	private boolean quota_17;
	private boolean quota_05;

	public ProjectRangeDialog(Shell parentShell, CostItem curSelectItem) {
		super(parentShell);
		this.curSelectItem = curSelectItem;
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout());

		createSetRange(composite);

		createProjectTree(composite);

		return composite;
	}

	private void createProjectTree(Composite composite) {
		this.treeComposite = new CommonCheckTreeComposite(composite, SWT.NONE);
		treeComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		treeComposite.setInput(genInput());
		treeComposite.initCheckedItems(curSelectItem);
	}

	private void createSetRange(Composite composite) {
		Group group = new Group(composite, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 20;
		group.setLayout(gl);
		group.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());

		group.setText("自动套用定额专业设置");

		autoSetQuotaBtn = new HButton(group, SWT.CHECK);
		autoSetQuotaBtn.setText("自动套定额");
		autoSetQuotaBtn.setSelection(true);
		autoSetQuotaBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean isAutoSetQuota = autoSetQuotaBtn.getSelection();
				if (isAutoSetQuota) {
					// Turning auto-apply back on resets to the 17 option (or 05 when 17 is disabled)
					// with the old-quota box cleared, whatever was chosen before.
					gr.setEnabled(true);
					gr.setVisible(true);
					quotaBtn_17.setSelection(quotaBtn_17.getEnabled());
					quotaBtn_05.setSelection(!quotaBtn_17.getEnabled());
					autoSetQuotaBtn_OLD.setSelection(false);
				} else {
					gr.setEnabled(false);
					gr.setVisible(false);
					quotaBtn_17.setSelection(false);
					quotaBtn_05.setSelection(false);
					autoSetQuotaBtn_OLD.setSelection(false);
				}
			}
		});

		// 分为17定额、05定额和旧定额
		gr = new Group(group, SWT.NONE);
		gr.setText("定额");
		// gr is placed by the outer group's two-column GridLayout, but gr itself has no layout, so
		// the buttons inside it are positioned only by their setBounds coordinates.
		gr.setBounds(10, 10, 300, 100);

		quotaBtn_17 = new Button(gr, SWT.RADIO);
		quotaBtn_17.setText("17定额");
		quotaBtn_17.setSelection(true);
		quotaBtn_17.setBounds(10, 20, 70, 20);
		quotaBtn_17.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT also fires this when the radio is deselected; in that case 05 is selected so
				// that one option stays chosen. Choosing 17 also clears the old-quota box, which
				// can only stay checked together with 05.
				boolean isAutoSetQuota_17 = quotaBtn_17.getSelection();
				if (isAutoSetQuota_17) {
					quotaBtn_05.setSelection(false);
					autoSetQuotaBtn_OLD.setSelection(false);
				} else {
					quotaBtn_05.setSelection(true);
				}
			}
		});

		quotaBtn_05 = new Button(gr, SWT.RADIO);
		quotaBtn_05.setText("05定额");
		quotaBtn_05.setSelection(false);
		quotaBtn_05.setBounds(10, 40, 70, 20);
		quotaBtn_05.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Like the 17 listener, this keeps exactly one of the two radios selected, but it
				// leaves the old-quota box as it is.
				boolean isAutoSetQuota_05 = quotaBtn_05.getSelection();
				if (isAutoSetQuota_05) {
					quotaBtn_17.setSelection(false);
				} else {
					quotaBtn_17.setSelection(true);
				}
			}
		});

		// 旧定额
		autoSetQuotaBtn_OLD = new Button(gr, SWT.CHECK);
		autoSetQuotaBtn_OLD.setText("旧定额");
		autoSetQuotaBtn_OLD.setSelection(false);
		autoSetQuotaBtn_OLD.setBounds(80, 40, 70, 20);
		autoSetQuotaBtn_OLD.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The old-quota box can stay checked only while 05 is selected; otherwise every
				// click is undone and the box is forced off. While 05 is selected, the user's new
				// state is kept.
				boolean isAutoSetQuota_05 = quotaBtn_05.getSelection();
				if (isAutoSetQuota_05) {
					if (autoSetQuotaBtn_OLD.getSelection()) {
						autoSetQuotaBtn_OLD.setSelection(true);
					} else {
						autoSetQuotaBtn_OLD.setSelection(false);
					}
				} else {
					autoSetQuotaBtn_OLD.setSelection(false);
				}
			}
		});

		Project project = ProjectViewUtils.getActiveProject();
		// A 17-quota project locks the choice to 17: 05 is disabled and the old-quota box hidden,
		// so okPressed reports quota_17 true and the old-quota flag false unless auto-apply is
		// unchecked.
		if (project.is17CostQuota()) {
			autoSetQuotaBtn.setSelection(true);
			quotaBtn_17.setSelection(true);
			quotaBtn_05.setSelection(false);
			quotaBtn_05.setEnabled(false);
			autoSetQuotaBtn_OLD.setVisible(false);
		} else {
			boolean canUse = enableAutoSetQuota("自动套定额");
			// Without the privilege, auto-apply starts unchecked and both labels get the
			// paid-feature suffix; the radios keep their initial 17 selection.
			if (!canUse) {
				autoSetQuotaBtn.setText(autoSetQuotaBtn.getText() + "（会员版付费功能）");
				autoSetQuotaBtn.setSelection(false);
				autoSetQuotaBtn_OLD.setText(autoSetQuotaBtn_OLD.getText() + "（会员版付费功能）");
				autoSetQuotaBtn_OLD.setVisible(false);
			} else {
				// With the privilege on a non-17 project, 17 is disabled and 05 is preselected,
				// which is also what the auto-apply listener falls back to when it is re-checked.
				autoSetQuotaBtn.setSelection(true);
				quotaBtn_17.setSelection(false);
				quotaBtn_17.setEnabled(false);
				quotaBtn_05.setEnabled(true);
				quotaBtn_05.setVisible(true);
				quotaBtn_05.setSelection(true);

				autoSetQuotaBtn_OLD.setSelection(false);
			}
		}
	}

	/**
	 * The tree shows the whole hierarchy that contains the selected item, starting at its root;
	 * with no item, the tree gets a null input.
	 */
	private Object genInput() {
		if (curSelectItem == null)
			return null;
		else
			return curSelectItem.getRoot();
	}

	protected void okPressed() {
		// Widget states must be read before super.okPressed, which closes the dialog and disposes
		// the widgets; the getters then return these saved copies.
		setQuota_05(quotaBtn_05.getSelection());
		setQuota_17(quotaBtn_17.getSelection());
		setAutoSetQuota_OLD(autoSetQuotaBtn_OLD.getSelection());
		setAutoSetQuota(autoSetQuotaBtn.getSelection());
		this.checkedItems = treeComposite.getCheckedCostItems();
		super.okPressed();
	}

	protected Point getInitialSize() {
		return new Point(400, 450);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("选择范围");
	}

	public List<CostItem> getCheckedItems() {
		return checkedItems;
	}

	public void setAutoSetQuota_OLD(boolean isAutoSetQuota_OLD) {
		this.isAutoSetQuota_OLD = isAutoSetQuota_OLD;
	}

	public boolean isAutoSetQuota_OLD() {
		return isAutoSetQuota_OLD;
	}

	public void setAutoSetQuota(boolean isAutoSetQuota) {
		this.isAutoSetQuota = isAutoSetQuota;
	}

	public boolean isAutoSetQuota() {
		return isAutoSetQuota;
	}

	public boolean isQuota_17() {
		return quota_17;
	}

	public void setQuota_17(boolean quota_17) {
		this.quota_17 = quota_17;
	}

	public boolean isQuota_05() {
		return quota_05;
	}

	public void setQuota_05(boolean quota_05) {
		this.quota_05 = quota_05;
	}

	/**
	 * Creates the privilege service through ServiceFactory on each call and returns its
	 * canUseStatus answer for the given feature name.
	 */
	private boolean enableAutoSetQuota(String power) {
		IPrivilegeService service = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		boolean canUse = service.canUseStatus(power, false);
		return canUse;
	}

}
