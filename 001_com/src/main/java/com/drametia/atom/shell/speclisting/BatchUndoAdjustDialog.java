/*
 * Asks which undo to apply and whether to go ahead, then undoes quota adjustments for the given
 * quotas: either only the last step or the whole adjustment list. okPressed runs a
 * BatchUndoAdjustCommand inside a progress dialog and passes it an error list. Any quotas in that
 * list are listed by display code before the dialog closes.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.command.speclisting.BatchUndoAdjustCommand;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.progress.JobProgress;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class BatchUndoAdjustDialog extends CommonDialog {

	private Button lastButton;
	private Button allButton;
	private List<Quota> quotas;

	public BatchUndoAdjustDialog(Shell parentShell, List<Quota> quotas) {
		super(parentShell);
		// The assert only runs when assertions are enabled. Callers must still pass a non-empty
		// list, because its size feeds the label and the monitor's total.
		assert quotas != null && !quotas.isEmpty();
		this.quotas = quotas;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("批量撤销定额换算");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
		fillLayout.marginWidth = 5;
		fillLayout.marginHeight = 5;
		composite.setLayout(fillLayout);
		Group group = new Group(composite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 15;
		group.setLayout(gridLayout);
		group.setText("撤销换算");
		Label label = new Label(group, SWT.NONE);
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gridData.verticalIndent = 6;
		label.setLayoutData(gridData);
		// The label shows how many quotas will be processed.
		label.setText(String.format("对进行过换算的%d条定额", quotas.size()));
		lastButton = new Button(group, SWT.RADIO);
		lastButton.setText("撤销最后一步换算");
		// Undoing only the last step is the default choice.
		lastButton.setSelection(true);
		allButton = new Button(group, SWT.RADIO);
		allButton.setText("清空换算列表");
		return composite;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(420, 220);
	}

	@Override
	protected void okPressed() {
		// true means undo only the last step; false means clear the whole list. The value is read
		// once and captured by the runnable.
		final boolean selection = lastButton.getSelection();
		String text = selection ? lastButton.getText() : allButton.getText();
		// If the user declines the confirmation, the dialog stays open and nothing runs.
		if (!DialogAssistant.openConfirm(new StringBuilder("确定对选定定额").append(text).append("吗？").toString())) {
			return;
		}
		// This list is handed to the command and then passed to showErrorIfExist, so any quotas
		// the command puts in it are reported.
		final List<Quota> errors = new ArrayList<Quota>();
		ProgressDialog dialog = new ProgressDialog(getShell(), "撤销换算");
		try {
			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// The total work equals the number of quotas. Progress reaches the command
					// through a JobProgress wrapper around the monitor.
					monitor.beginTask("批量撤销换算中", quotas.size());
					IProgressTool progressTool = new JobProgress(monitor);
					execute(new BatchUndoAdjustCommand(progressTool, selection, errors, quotas));
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		showErrorIfExist(errors);
		// 提交
		super.okPressed();
	}

	private void showErrorIfExist(List<Quota> errors) {
		if (errors.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder("撤销过程中，以下定额：\n");
		for (Quota error : errors) {
			sb.append(error.getDispCode()).append(",");
		}
		// The list is non-empty at this point, so there is always a trailing comma to remove. For
		// example, codes A and B give "A,B," and then "A,B".
		sb.deleteCharAt(sb.length() - 1).append("\n发生了错误，未能完成操作。");
		DialogAssistant.openInfomation(sb.toString());
	}
}
