/*
 * Shows an export's file path in a read-only text box, with buttons to open the file or its
 * folder, or to close. The open-file button appears only when canOpen is true. Both open actions
 * go through the IOSSupportService obtained from ServiceFactory, then end the dialog through
 * okPressed.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IOSSupportService;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/***
 * 显示导出结果对话框
 *
 */
public class ExportFileInfoDialog extends CommonDialog {
	private String path;
	private boolean canOpen;

	/**
	 * canOpen is unboxed into the primitive field, so passing null throws NullPointerException.
	 */
	public ExportFileInfoDialog(Shell parentShell, String path, Boolean canOpen) {
		super(parentShell);
		this.path = path;
		this.canOpen = canOpen;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite cmpContainer = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 10;
		cmpContainer.setLayout(gridLayout);

		HLabel lblTop = new HLabel(cmpContainer, SWT.NONE);
		lblTop.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
		lblTop.setText("导出文件路径:");
		lblTop.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		HText txtContent = WidgetFactory.createText(cmpContainer, "", SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		txtContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		txtContent.setText(path);
		return cmpContainer;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		if (canOpen) {
			// The custom ids CLIENT_ID + 1 and CLIENT_ID + 2 are matched in buttonPressed. Close
			// is the default button.
			createButton(parent, IDialogConstants.CLIENT_ID + 1, "打开文件(&O)", false);
		}
		createButton(parent, IDialogConstants.CLIENT_ID + 2, "打开文件目录(&D)", false);
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CLIENT_ID + 1) {
			IOSSupportService service = ServiceFactory.createService(IOSSupportService.class);
			service.openFile(path);
			// okPressed closes the dialog with the OK return code once the file has been handed to
			// the service.
			okPressed();
		} else if (buttonId == IDialogConstants.CLIENT_ID + 2) {
			IOSSupportService service = ServiceFactory.createService(IOSSupportService.class);
			service.openInExplorer(path);
			okPressed();
		} else if (buttonId == IDialogConstants.CLOSE_ID) {
			// Close shuts the window directly, without going through okPressed.
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导出文件");
	}

	/**
	 * Fixed starting size; the text box fills the area and scrolls vertically for long paths.
	 */
	protected Point getInitialSize() {
		return new Point(400, 200);
	}
}
