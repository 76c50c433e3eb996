/*
 * Asks the user to confirm changing the project's cost level to the given value and offers options
 * for the change. Each option is read from a checkbox, and the split option appears only for
 * "分部工程取费". On OK the switch runs inside a progress dialog. If it fails, an information message is
 * shown and the dialog closes as cancelled; otherwise the dialog closes with OK. A value matching
 * neither known level switches nothing, but the dialog still closes with OK.
 */
package com.drametia.atom.shell.survey;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.project.CostLevelChangeUtil;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 切换取费层次提示框
 * 
 */
public class CostLevelSwitchDialog extends CommonDialog{

	/**
	 * The value is compared with "单位工程取费" and "分部工程取费", both to show the split option and to
	 * choose the switch.
	 */
	private String value;
	private Project project;
	/**
	 * btnSplitQTXMF stays null unless the value is "分部工程取费"; okPressed then reads it as false.
	 */
	private Button btnRedoFallEffect, btnKeepCtrlPrice, btnSplitQTXMF;
	
	/**
	 * 显示切换取费层次提示框
	 * @param parentShell
	 * @param project
	 * @param value 切换层次
	 */
	public CostLevelSwitchDialog(Shell parentShell, Project project, String value) {
		super(parentShell);
		this.value = value; 
		this.project = project;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		container.setLayout(gridLayout);

		// 提示
		Label notice = new HLabel(container, SWT.NONE);
		notice.setText("确定要修改取费层次为【" + value + "】？");
		
		btnRedoFallEffect = new Button(container, SWT.CHECK);
		btnRedoFallEffect.setText("重做关联定额降效");
		btnRedoFallEffect.setSelection(true);
		
		//控制价
		btnKeepCtrlPrice = new HButton(container, SWT.CHECK);
		btnKeepCtrlPrice.setText("保留费用表控制价");
		btnKeepCtrlPrice.setSelection(true);
		
		if("分部工程取费".equals(value)) {
			btnSplitQTXMF = new Button(container, SWT.CHECK);
			btnSplitQTXMF.setText("拆分其他项目费");
			btnSplitQTXMF.setSelection(false);
		}
		
		// The filler label grabs the remaining space, which pushes the caution note to the bottom.
		new Label(container,SWT.NONE).setLayoutData(new GridData(GridData.FILL_BOTH));

		// 注
		Label caution = new HLabel(container, SWT.NONE);
		caution.setText("注：切换后造价会有偏差,审核数据、发包价数据会清空");
		caution.setForeground(ResourceManager.getColor(0, 0, 255));
		
		return container;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("切换取费层次");
	}

	@Override
	protected Point getInitialSize() {
		// Fixed initial size of 350 by 220.
		return new Point(350, 220);
	}
	
	@Override
	protected void okPressed() {
		// The checkbox states are read into final locals before the runnable starts, so the switch
		// works with plain values rather than widgets.
		final boolean redoFallEffect = btnRedoFallEffect.getSelection();
		final boolean keepCtrlPrice = btnKeepCtrlPrice.getSelection();
		final boolean splitQTXMF = btnSplitQTXMF == null ? false:btnSplitQTXMF.getSelection();
	
		ProgressDialog dialog = new ProgressDialog(null, "正在切换取费层次");
		try {
			dialog.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// IProgressMonitor.UNKNOWN gives indeterminate progress, since the switch
					// reports no steps.
					monitor.beginTask("正在切换取费层次……", IProgressMonitor.UNKNOWN);
					
					switchProjectCostLevel(redoFallEffect, keepCtrlPrice, splitQTXMF);
					
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			// A failed switch is reported and the dialog closes as cancelled.
			e.printStackTrace();
			DialogAssistant.openInfomation("切换取费层次失败。");
			cancelPressed();
			return;
		} catch (InterruptedException e) {
			// An interruption is only printed; execution falls through and the dialog still closes
			// with OK.
			e.printStackTrace();
		}
		
		// Closes the dialog with OK once the switch has run.
		super.okPressed();
	} 
	
	/**
	 * Only the two known level names trigger a switch; any other value does nothing.
	 */
	private void switchProjectCostLevel(boolean redoFallEffect, boolean keepCtrlPrice, boolean splitQTXMF) {
		if("单位工程取费".equals(value)) {
			CostLevelChangeUtil.switch2UnitCost(project, redoFallEffect, keepCtrlPrice);
		}else if("分部工程取费".equals(value)){
			
			CostLevelChangeUtil.switch2SpecCost(project, redoFallEffect, keepCtrlPrice, splitQTXMF);
		}
	}
	
}
