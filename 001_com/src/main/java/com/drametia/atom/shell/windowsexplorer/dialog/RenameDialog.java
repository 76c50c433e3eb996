/*
 * Renames a file or folder on disk through its FileWrapper. The dialog shows the current name
 * without its extension and blocks keystrokes that FileUtil rejects. On OK it validates the new
 * name, adds the extension the wrapper type calls for, and renames. On success the wrapper is
 * replaced by one for the new file; on failure it becomes null and the dialog is cancelled, so the
 * caller reads the outcome from getFileWrapper.
 */
package com.drametia.atom.shell.windowsexplorer.dialog;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.shell.project.template.util.ProjectTemplateFileWrapper;
import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.atom.shell.windowsexplorer.util.WindowsExplorerUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.FileUtil;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <B>重命名对话框</B>
 *
 */
public class RenameDialog extends CommonDialog {

	private FileWrapper fileWrapper;
	private Text txtName;
	private String fileExtension;
	
	public RenameDialog(Shell shell, FileWrapper fileWrapper) {
		super(shell);
		this.fileWrapper = fileWrapper;
		// Project template wrappers use the ".mqt" extension, and all other wrappers use
		// FileExtension.FILE_EXTENSION.
		if(fileWrapper instanceof ProjectTemplateFileWrapper){
			this.fileExtension = ".mqt";
		}else{
			this.fileExtension = FileExtension.FILE_EXTENSION;
		}
		
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout());		
		createControls(composite);		
		return composite;
	}
	
	/**
	 * 设置表单界面
	 * @param parent
	 */
	private void createControls(Composite parent) {
		HComposite composite = new HComposite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(2, false);
		glComposite.marginHeight=10;
		composite.setLayout(glComposite);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		HLabel lblName = new HLabel(composite, SWT.NONE);
		lblName.setText("请输入新" + (fileWrapper.isDirectory()?"文件夹":"文件") + "名："); //$NON-NLS-1$
		GridData gdLblName = new GridData();
		gdLblName.horizontalSpan = 2;
		lblName.setLayoutData(gdLblName);
		
		txtName = new Text(composite,SWT.BORDER);
		// The field starts with the old base name fully selected, so typing replaces it.
		txtName.setText(getOldFileNameNoExtension());
		txtName.selectAll();
		txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtName.addKeyListener(new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				// Setting doit to false discards the key, so characters that
				// FileUtil.legalityInput rejects never reach the field.
				e.doit = FileUtil.legalityInput(Character.toString(e.character));
			}
		});
		HLabel label = new HLabel(composite, SWT.NONE);
		label.setText("*"); //$NON-NLS-1$
		label.setForeground(ResourceManager.getSystemColor(SWT.COLOR_RED));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定(&O)", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消(&C)", false);
	}
	
	@Override
	protected void okPressed() {
		if(validate()){
			File file = new File(fileWrapper.getParent(), getNewFileName());
			// On success the wrapper is rebuilt around the new File under the same super folder,
			// so callers see the new path. On failure fileWrapper is set to null before
			// cancelling, which is how callers learn the rename did not happen.
			if(fileWrapper.renameTo(file)){
				fileWrapper = WindowsExplorerUtil.wrapFile(fileWrapper.getSupFolder(), file);
				super.okPressed();
			}else{
				DialogAssistant.openInfomation("重命名工程失败，另一个程序已锁定文件的一部分，进程无法访问。");
				fileWrapper = null;
				cancelPressed();
			}
		}
	}
	
	/**
	 * 新名称合法性校验
	 */
	private boolean validate() {
		
		String text = txtName.getText().trim();
		String str = fileWrapper.isDirectory() ? "文件夹" : "文件";
		
		// The checks run in this order and stop at the first failure. Each one returns focus to
		// the field so the user can correct the entry.
		if(text.equals("")) {
			DialogAssistant.openInfomation("新文件名为空，请重新输入新" + str + "名。");
			txtName.setFocus();
			return false;
		}
		
		// The comparison uses the base name. For a template file plan.mqt, entering "plan" is
		// refused here. Entering "plan.mqt" passes here, keeps its extension, and is then refused
		// by the existence check.
		if(text.equals(getOldFileNameNoExtension())) {
			DialogAssistant.openInfomation("输入的新" + str + "名与旧" + str + "名相同，请重新输入新" + str + "名。");
			txtName.setFocus();
			return false;
		}
		
		if(text.equals(fileExtension)) {
			DialogAssistant.openInfomation("必须键入文件名。");
			txtName.setFocus();
			return false;
		}
		
		if(!FileUtil.checkFileNameLegality(text)){
			DialogAssistant.openInfomation("您输入的名称包含非法字符\\ / : * ? \" < > |，请修改名称。");
			txtName.setFocus();
			return false;
		}

		// The existence check uses the full name with its extension added, which is the same name
		// okPressed renames to.
		File file = new File(fileWrapper.getParent(), getNewFileName());
		if(file.exists()){
			DialogAssistant.openInfomation("无法重命名：" + getOldFileNameNoExtension() + "，输入的新" + str + "名与现有" + str + "重名，请重新输入新" + str + "名。");
			txtName.setFocus();
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * 获取旧文件名字（不带后缀）
	 */
	private String getOldFileNameNoExtension() {
		
		String oldFileName = fileWrapper.getName();
		
		if(!fileWrapper.isDirectory()){
			// The text after the last dot is dropped, so "a.b.mqt" gives "a.b". A name without a
			// dot, like any folder name, is kept whole.
			int index = oldFileName.lastIndexOf(".");
			if(index != -1)
				oldFileName = oldFileName.substring(0, index);
		}
		
		return oldFileName;
	}
	
	/**
	 * 获取新的文件或文件夹名称
	 */
	private String getNewFileName() {
		
		String newName = txtName.getText().trim();
		
		// Folders get no extension. For a file, the extension is appended unless the name already
		// ends with it in any letter case: with ".mqt", "plan" becomes "plan.mqt", while
		// "plan.MQT" is left unchanged.
		if(!fileWrapper.isDirectory()){
			if(fileExtension.equals(".mqt")){
				// ".+" needs at least one character before the dot, so a bare extension on its own
				// still gets the extension appended.
				if(!newName.matches(".+\\.[mM][qQ][tT]")){
					newName += fileExtension;
				}
			}
			
			if(fileExtension.equals(FileExtension.FILE_EXTENSION)){
				if(!newName.matches(".+\\.[mM][qQ][dD]")){
					newName += fileExtension;
				}
			}
		}

		return newName;
		
	}
	
	@Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("重命名");
    }
	
	@Override
	protected Point getInitialSize() {
		return new Point(500, 150);
	}
	
	public FileWrapper getFileWrapper() {
		return fileWrapper;
	}
	
}
