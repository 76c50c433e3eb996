/*
 * Modal dialog that asks for an export folder and whether existing files with the same name are
 * overwritten. The folder can be typed or picked with a system directory chooser. Values are
 * stored only when OK passes validation, so getExportDir and isOverride return null and false
 * until then.
 */
package com.drametia.atom.shell.report.export;

import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExportDirectoryDialog extends CommonDialog {
	private Text txtDir;
	private Button overwriteButton;
	private String fileType;
	
	private String exportDir;
	
	private boolean override;
	
	public boolean isOverride() {
		return override;
	}

	
	public ExportDirectoryDialog(Shell parentShell,String fileType) {
		super(parentShell);
		setShellStyle(SWT.PRIMARY_MODAL | SWT.BORDER | SWT.TITLE | SWT.CLOSE);
		this.fileType=fileType;
	}


	public String getExportDir() {
		return exportDir;
	}


	@Override
	protected Control createDialogArea(Composite parent ) {
		Composite container = (Composite) super.createDialogArea(parent);
		
		// Three columns: the label, the stretching text field, and the browse button.
		GridLayout layout=new GridLayout(3,false);
		container.setLayout(layout);
		Label label=new Label(container, SWT.NULL);
		label.setText("导出目录：");
		
		txtDir=new Text(container, SWT.BORDER);
        txtDir.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button dirDialogButton=new Button(container, SWT.NULL);
        dirDialogButton.setToolTipText("选择目录");
        dirDialogButton.setText("...");
        dirDialogButton.addSelectionListener(new SelectionAdapter(){
        	@Override
        	public void widgetSelected(SelectionEvent e) {
				final DirectoryDialog dialog=new DirectoryDialog(getShell());
				dialog.setText("设置导出路径");
				dialog.setMessage(new StringBuilder("请指定文件夹用于保存导出").append(fileType).toString());
				String selected=dialog.open();
				// open() returns null when the user cancels
				if(selected!=null) {
					txtDir.setText(selected);
				}
        	}
        });

        // Empty placeholder so the checkbox sits in the second column, under the text field.
        new Label(container, SWT.NULL);
        overwriteButton = new Button(container, SWT.CHECK);
        overwriteButton.setText("同名文件存在时自动覆盖");
        // Overwriting is on by default.
        overwriteButton.setSelection(true);
        
        
		return container;
	}
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定",true);
		createButton(parent, IDialogConstants.CANCEL_ID, "关闭",false);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 150);
	}
	
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导出文件设置");
	}
	
	private boolean validate() {
		if("".equals(txtDir.getText().trim())) {
			DialogAssistant.openInfomation("请选择导出目录！");
			return false;
		}
		
		String dir=txtDir.getText().trim();
		// Accepts a drive letter and a colon, optionally followed by segments starting with a
		// backslash or slash. For example, C: and D:\exports pass, while a relative path or a path
		// such as \\server\share fails.
		if(!dir.matches("([a-z]|[A-Z])[:](([\\\\]|/)(.|\\s)*)*")) {
			DialogAssistant.openInfomation("请输入正确的目录！");
			return false;
		}
		
		return true;
	}
	
	
	@Override
	protected void okPressed() {
		// On failed validation the dialog stays open because super.okPressed is not called.
		if(validate()) {
			// Stores the text as typed, not the trimmed text that was validated.
			exportDir=txtDir.getText();
			override=overwriteButton.getSelection();
			super.okPressed();
		}
	}



}
