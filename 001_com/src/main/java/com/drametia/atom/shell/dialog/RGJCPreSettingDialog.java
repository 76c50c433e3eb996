/*
 * Edits three precision settings for the labour price difference: the workday count, the unit
 * price difference and the total difference. The values are stored as int parameters of the active
 * project, and for the "xm" type the keys carry an "XM_" prefix. When the dialog opens, it reads
 * the stored values into spinners. On OK, it writes the values back, sends a calculation notice,
 * also sends an audit calculation notice when the project is in auditing, recalculates the project
 * and then closes.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * 人工价差精度 设置
 * 
 *
 */
public class RGJCPreSettingDialog extends CommonDialog {
	private Label lblPreBase ; 
	private Label lblPreUnit ; 
	private Label lblPreTotal ; 
	private Spinner spnPreBase;
	private Spinner spnPreUnit ;
	private Spinner spnPreTotal ;
	private String type;
	public RGJCPreSettingDialog(Shell parentShell, String rgDiffType) {
		super(parentShell);
		type = rgDiffType;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		// Six columns hold all three label and spinner pairs in a single row.
		GridLayout gridLayout = new GridLayout(6, false);
		gridLayout.marginWidth = 20;
		gridLayout.marginHeight = 20;
		cmpContainer.setLayout(gridLayout);
		createMainBody(cmpContainer);
		return cmpContainer;
	}

	private void createMainBody(Composite parent) {
		lblPreBase = new Label(parent, SWT.NONE);
		lblPreBase.setText("工日数精度");
		spnPreBase = createPreSpiner(parent);
		
		lblPreUnit = new Label(parent, SWT.NONE);
		lblPreUnit.setText("单价价差精度");
		spnPreUnit = createPreSpiner(parent);
		
		lblPreTotal = new Label(parent, SWT.NONE);
		lblPreTotal.setText("总价差精度");
		spnPreTotal = createPreSpiner(parent);
		
		setInitPre();
	}
	/**
	 * 初始化
	 * 从当前工程中取得
	 */
	private void setInitPre() {
		// Example: for type "xm" the keys are "XM_PDS_PRE_BASE" and so on; for any other type,
		// including null, the key is "PDS_PRE_BASE".
		String prefix = getPrefix();
		IProjectParam projectParam = ProjectHelperManager.getInstance().getActiveProject().getProjectParam();
		int basePre = projectParam.getIntParam(prefix+"PDS_PRE_BASE");
		int unitPre = projectParam.getIntParam(prefix+"PDS_PRE_PRICE");
		int totalPre = projectParam.getIntParam(prefix+"PDS_PRE_TOTAL");
		//精度取绝对值显示
		spnPreBase.setSelection(Math.abs(basePre));
		spnPreUnit.setSelection(Math.abs(unitPre));
		spnPreTotal.setSelection(Math.abs(totalPre));
	}
	/**
	 * 创建控制精度的spiner
	 * 
	 * @param parent
	 * @return
	 */
	private Spinner createPreSpiner(Composite parent) {
		Spinner result = new Spinner(parent, SWT.BORDER|SWT.RIGHT);
		// Precision ranges from 0 to 7 in steps of 1. SWT's Spinner adjusts an out-of-range
		// selection into this range, so a stored 9 shows as 7.
		result.setMaximum(7);
		result.setMinimum(0);
		result.setIncrement(1);
		return result;
	}

	
	@Override
	protected void okPressed() {
		// The active project is read again here rather than kept from setInitPre, so the write
		// goes to whichever project is active when OK is pressed.
		Project project = ProjectHelperManager.getInstance().getActiveProject();
		IProjectParam projectParam = project.getProjectParam();
		String prefix = getPrefix();

		projectParam.setIntParam(prefix+"PDS_PRE_BASE", spnPreBase.getSelection());
		projectParam.setIntParam(prefix+"PDS_PRE_PRICE", spnPreUnit.getSelection());
		projectParam.setIntParam(prefix+"PDS_PRE_TOTAL", spnPreTotal.getSelection());
		
		// The parameters are written before the notices are sent, so both the normal and the audit
		// calculations use the new precision. calc then runs before the dialog closes.
		project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		//审计状态，同时计算审计数据
		if(project.isInAuditing()){
			project.calcAuditNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
		}		
		project.calc();
		super.okPressed();
	}

	private String getPrefix() {
		return "xm".equals(type)?"XM_":""; 
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("设置人工价差精度");
		super.configureShell(newShell);
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(400, 130);
	}
}
