/*
 * Dialog that lists the JGTJJJ rate entries from ManualRateService in a JGTJJJGridComposite and
 * preselects one from the active project's survey area. OK, or a double click, stores the first
 * selected ManualRateInfo and the checkbox state, which JGTJJJDialogCellEditor then reads. The
 * checkbox appears only when the project has a quota that is not a template tab.
 */
package com.drametia.atom.shell.project.rate;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.fee.ManualRateInfo;
import com.drametia.atom.cost.extend.feeRate.ManualRateService;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick one ManualRateInfo. getRateInfo returns it only after OK succeeds, otherwise
 * null. isApplyToQuota gives the apply-to-all checkbox as it was at OK, true when it is not shown.
 */
public class JGTJJJSetDialog extends CommonDialog {

	private JGTJJJGridComposite gridCmp;
	private Button btnSave;
	/**
	 * Active project captured once at construction; initSelection and hasOwnerRate both read it.
	 */
	private Project project;
	private ManualRateInfo rateInfo;
	private boolean applyToQuota = true;

	public JGTJJJSetDialog(Shell parentShell) {
		super(parentShell);
		initProject();

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FillLayout());
		gridCmp = new JGTJJJGridComposite(container, SWT.NONE, "JGTJJJGridScheme.xml");
		List<ManualRateInfo> inputData = ManualRateService.getInstance().getJGTJJJInfos();
		gridCmp.setInput(inputData);
		// The listener sits on the grid itself, so a double click anywhere in it runs the same
		// checks as the OK button.
		gridCmp.getGrid().addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				// double click confirms the selection
				okPressed();
			}
		});
		initSelection(inputData);
		return container;
	}

	private void initProject() {
		project = ProjectHelperManager.getInstance().getActiveProject();
	}

	// preselects the entry matching the project's survey area, else the first row
	private void initSelection(List<ManualRateInfo> inputData) {
		// With no project nothing is preselected, not even the first row.
		if (project == null) {
			return;
		}
		// getSurveyArea is passed as city and getSurveyCity as county; rows are matched by name
		// and the first equal row wins.
		String city = project.getSurveyArea();
		String county = project.getSurveyCity();
		ManualRateInfo selectInfo = ManualRateService.getInstance().getManualRateInfoBYCounty(city, county);
		for (ManualRateInfo info : inputData) {
			if (StringUtil.sameStr(info.getName(), selectInfo.getName())) {
				gridCmp.getGridTreeViewer().setSelection(new StructuredSelection(info));
				return;
			}
		}
		gridCmp.getGrid().select(0);
	}

	@Override
	protected void okPressed() {
		// Only the first selected item is used. With no selection a message is shown and the
		// dialog stays open; data that is not a ManualRateInfo also keeps it open, with no
		// message.
		GridItem[] selections = gridCmp.getGrid().getSelection();
		if (CollectionUtil.isEmpty(selections)) {
			DialogAssistant.openInfomation("\u8bf7\u9009\u62e9\u9700\u8981\u8bbe\u7f6e\u7684\u4ef7\u683c\u8c03\u8282\u57fa\u91d1");
			return;
		}
		Object data = selections[0].getData();
		if (!(data instanceof ManualRateInfo)) {
			return;
		}
		rateInfo = (ManualRateInfo) data;
		applyToQuota = btnSave == null || btnSave.getSelection();
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("\u8bbe\u7f6e\u4ef7\u683c\u8c03\u8282\u57fa\u91d1");
	}

	@Override
	protected Composite createLeftCustomButtonBar(Composite parent) {
		if (hasOwnerRate()) {
			Composite composite = super.createLeftCustomButtonBar(parent);
			GridLayout layout = (GridLayout) composite.getLayout();
			// One more layout column makes room for the checkbox, which starts checked.
			layout.numColumns++;
			btnSave = new Button(composite, SWT.CHECK);
			btnSave.setText("\u5e94\u7528\u8d39\u7387\u5230\u6240\u6709\u72ec\u7acb\u53d6\u8d39\u5b9a\u989d");
			btnSave.setSelection(true);
			return composite;
		}
		return super.createLeftCustomButtonBar(parent);
	}

	// true when the project has a quota that is not a template tab
	private boolean hasOwnerRate() {
		// For example, a project whose quotas are all template tabs, or that has no quotas, gives
		// false and the checkbox is not shown.
		List<Quota> quotas = project.getChildrenByClass(Quota.class);
		if (CollectionUtil.isEmpty(quotas)) {
			return false;
		}
		for (Quota quota : quotas) {
			if (!quota.isTemplateTab()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK and Cancel share one 65 by 25 size, and OK is the default button.
		GridData gridData = new GridData();
		gridData.heightHint = 25;
		gridData.widthHint = 65;
		Button btnOK = createButton(parent, IDialogConstants.OK_ID, "\u786e\u5b9a", true);
		btnOK.setLayoutData(gridData);
		Button btnCancel = createButton(parent, IDialogConstants.CANCEL_ID, "\u53d6\u6d88", false);
		btnCancel.setLayoutData(gridData);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return createCustomButtonBar(parent);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 360);
	}

	public ManualRateInfo getRateInfo() {
		return rateInfo;
	}

	public boolean isApplyToQuota() {
		return applyToQuota;
	}

}
