/*
 * A modal dialog for batch-setting indicator templates. It reuses the parent pop-up tree dialog's
 * options, initial value and split character, and replaces only the title, size and button bar.
 * The OK button first asks the user to confirm that existing filing features will be overwritten.
 * It then runs fetchSelValue and then okPressed. The Close button only closes the dialog.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.basic.ui.grid.celleditor.SplitStringPopTreeDialog;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class BatchSetZBTempDialog extends SplitStringPopTreeDialog {

	public BatchSetZBTempDialog(Shell parentShell, List<String> opts, String iniValue,
			String splitChar) {
		super(parentShell, opts, iniValue, splitChar);
		 // Replaces the style the parent constructor may have set with a trimmed,
		 // application-modal shell. The rest of the application is blocked until this dialog
		 // closes.
		 int extendStyle = SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL;
	     setShellStyle(extendStyle |getDefaultOrientation());
	}
	
	/**
	 * This override is empty, so the parent's deactivation handling for the new shell is not
	 * added.
	 */
	@Override
	public void addDeactiveListiner(Shell newShell) {
	}
	
	@Override
	protected Point getInitialSize() {
		// A fixed 600 by 400 pixel start size.
		return new Point(600, 400);
	}

	@Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("批量设置指标模板");
    }

	@Override
	protected Control createButtonBar(Composite parent) {
		HComposite cmpContainer = new HComposite(parent, SWT.NONE);
		cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Two columns, one for each button. The OK button's layout data aligns it to the end and
		// takes the spare width, so both buttons sit at the right.
		GridLayout layout = LayOutUtil.createFillGridLayout(2);    
		layout.marginWidth=5;
		layout.horizontalSpacing =5;
		layout.marginTop = 5;
		layout.marginBottom =5;
		cmpContainer.setLayout(layout);
		
		WidgetFactory.createButton(cmpContainer, "确定", ShareIcons.getIcons("正确.png"),
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						if(!DialogAssistant.openConfirm("设置指标模板会覆盖已设置的备案特征内容，是否继续?")) {
							return;
						}
						// fetchSelValue runs before okPressed because okPressed closes the dialog
						// and disposes its widgets.
						fetchSelValue();
						okPressed();
					}

				}).setLayoutData(new GridData(SWT.END, SWT.DEFAULT, true, false));
		WidgetFactory.createButton(cmpContainer, "关闭", ShareIcons.getIcons("cancel.png"),
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// Closes without calling fetchSelValue or okPressed, so no selection is
						// collected.
						BatchSetZBTempDialog.this.close();
					}

				});
		return cmpContainer;
	}

}
