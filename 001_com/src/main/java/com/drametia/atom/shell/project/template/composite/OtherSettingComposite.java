/*
 * Collects the settings for turning the current project into a template: project name and code, a
 * read-only save path picked through a directory dialog, and three clearing and update checkboxes.
 * The name field and the save path are linked. Choosing a folder builds the path from that folder,
 * the current name and the project file extension, and each edit of the name rewrites the
 * file-name part of the path. setTemplateSettingModel must be called before
 * setValueToTemplateSettingModel, which validates the inputs, asks about overwriting and copies
 * the values into that model.
 */
package com.drametia.atom.shell.project.template.composite;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.shell.project.template.TemplateSettingModel;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HGroup;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.HTipText;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;

public class OtherSettingComposite extends HComposite{

	private HTipText txtProjectName;
	private HTipText txtProjectNO;
	private HText saveURL;
	private HButton btnMore;

	private HButton btnClearQTY;
	private HButton btnToNewVersion;
	private HButton btnClearListing;
	private ProjectDataModel pdm;
	private TemplateSettingModel templateSettingModel;
	/**
	 * @param templateSettingModel the templateSettingModel to set
	 */
	public void setTemplateSettingModel(TemplateSettingModel templateSettingModel) {
		this.templateSettingModel = templateSettingModel;
	}
	/**
	 * 构造函数
	 * @param parent
	 * @param pdm
	 * @param style
	 */
	public OtherSettingComposite(Composite parent, ProjectDataModel pdm, int style) {
		super(parent, style);
		this.pdm = pdm;
		this.setLayout(new GridLayout());
		// createMain has to run first, because the listener added next reads the txtProjectName
		// and saveURL fields that it creates.
		this.createMain();
		this.addListener();
	}

	/**
	 * 创建选项主界面
	 */
	private void createMain(){

		//输入工程名称、编号
		Group g1 = new HGroup(this, SWT.NONE);
		g1.setText("请输入工程名称、编号：");
		g1.setLayoutData(new GridData(GridData.FILL_BOTH));
		g1.setLayout(new GridLayout(4, false));

		HLabel temp = new HLabel(g1, SWT.NONE);
		temp.setText("工程名称：");
		txtProjectName = new HTipText(g1, SWT.BORDER, "请输入工程名称");
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		gd1.horizontalSpan = 2;
		txtProjectName.setLayoutData(gd1);
		HLabel star1 = new HLabel(g1, SWT.NONE);
		star1.setText("*");
		star1.setForeground(ResourceManager.getColor(255, 0, 0));

		buildTxtPrjNameEvent(txtProjectName);

		temp = new HLabel(g1, SWT.NONE);
		temp.setText("工程编号：");
		txtProjectNO = new HTipText(g1, SWT.BORDER, "请输入工程编号");
		GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
		gd2.horizontalSpan = 2;
		txtProjectNO.setLayoutData(gd2);
		// With a null pdm both fields keep their initial contents.
		if(pdm!=null){
			if(!StringUtil.isStringEmptyOrNull(pdm.getName())){
				txtProjectName.setText(pdm.getName());
			}else{
				txtProjectName.setText("");
			}
			if(!StringUtil.isStringEmptyOrNull(pdm.getCode())){
				txtProjectNO.setText(pdm.getCode());
			}else{
				txtProjectNO.setText("");
			}
		}
		HLabel star2 = new HLabel(g1, SWT.NONE);
		star2.setText(" ");

		Group g3 = new HGroup(this, SWT.NONE);
		g3.setText("请选择保存路径：");
		g3.setLayoutData(new GridData(GridData.FILL_BOTH));
		g3.setLayout(new GridLayout(4, false));

		HLabel temp1 = new HLabel(g3, SWT.NONE);
		temp1.setText("保存路径：");
		saveURL = new HText(g3, SWT.BORDER);
		saveURL.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		saveURL.setEditable(false);
		btnMore = new HButton(g3, SWT.NONE);
		btnMore.setText("浏览...");
		btnMore.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				dialog.setText("请选择");
				dialog.setMessage("请指定文件夹用于保存工程文件");
				String filePath = saveURL.getText();
				// The dialog opens at the parent folder of the current path. With an empty path
				// getParent returns null, and no start folder is given.
				String dirPath = new File(filePath).getParent();

				dialog.setFilterPath(dirPath);
				String path = dialog.open();
				if(!StringUtil.isStringEmptyOrNull(path)){
					// Worked example: a picked path of "D:\" already ends with the separator, so
					// the result is "D:\" + name + extension. A picked "D:\work" gets a separator
					// inserted between the folder and the name.
					String temp = checkIsDiskOrFolder(path);
					saveURL.setText(path + temp + txtProjectName.getTrimRealText() + FileExtension.FILE_EXTENSION);
				}
			}
		});
		HLabel star3 = new HLabel(g3, SWT.NONE);
		star3.setText("*");
		star3.setForeground(ResourceManager.getColor(255, 0, 0));

		Group g2 = new HGroup(this, SWT.NONE);
		g2.setText("请选择：");
		g2.setLayoutData(new GridData(GridData.FILL_BOTH));
		g2.setLayout(new GridLayout(3, false));

		btnClearListing = new HButton(g2,SWT.CHECK);
		btnClearListing.setText("清除模板中的清单定额");
		GridData ggd = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true, 3, 1);
		btnClearListing.setLayoutData(ggd);
		btnClearListing.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clearing the listing implies clearing quantities, so that box is forced on and
				// locked. Unchecking re-enables it but leaves it checked.
				if(btnClearListing.getSelection()){
					btnClearQTY.setSelection(true);
					btnClearQTY.setEnabled(false);
				}else{
					btnClearQTY.setEnabled(true);
				}
			}
		});
		
		btnClearQTY = new HButton(g2,SWT.CHECK);
		btnClearQTY.setText("清单定额工程量清零  ");
		GridData ggdd = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true, 3, 1);
		// The indent shows the quantity box as a sub-option of the box above it.
		ggdd.horizontalIndent = 30;
		btnClearQTY.setLayoutData(ggdd);
		
		btnToNewVersion = new HButton(g2, SWT.CHECK);
		btnToNewVersion.setText("更新为最新的取费设置");
		GridData gdd = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true, 3, 1);
		btnToNewVersion.setLayoutData(gdd);
		
	}

	/**
	 * 监听工程名称的修改，同步更新保存路径中的文件名
	 */
	public void addListener(){
		txtProjectName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				HTipText text = ((HTipText)e.getSource());
				String projectName = text.getTrimRealText();
				String url = saveURL.getText();
				File file = new File(url);
				String newSaveUrl = "";
				// The path is rebuilt only when its last part ends with the project extension.
				// Otherwise, as before any folder is chosen, the path field is set to empty.
				if(file.getName().endsWith(FileExtension.FILE_EXTENSION)){
					String temp = checkIsDiskOrFolder(file.getParent());
					newSaveUrl = file.getParent() + temp + projectName + FileExtension.FILE_EXTENSION;
				}
				saveURL.setText(newSaveUrl);
			}
		});
	}

	/**
	 * 验证输入,把各个选项的选择值保存到模板设置模型
	 *
	 * @return 验证是否通过
	 */
	public boolean setValueToTemplateSettingModel() {
		// The name and code are written into the model before the path checks. A later failure
		// therefore still leaves them updated in the model.
		if (txtProjectName.isEmpty()) {
			this.openInformation(txtProjectName.getTipMessage());
			txtProjectName.forceFocus();
			return false;
		}
		if (!FileUtil.checkFileNameLegality(txtProjectName.getTrimRealText().trim())) {
			openInformation("工程名称包含无效字符！");
			txtProjectName.forceFocus();
			return false;
		}
		templateSettingModel.setProjectName(txtProjectName.getTrimRealText().trim());
		// An empty code leaves whatever code the model already holds.
		if (!txtProjectNO.isEmpty()) {
			templateSettingModel.setCode(txtProjectNO.getTrimRealText());
		}
		if (saveURL.getText().trim().equals("")) {
			this.openInformation("请选择保存路径！");
			saveURL.forceFocus();
			return false;
		}
		if(StringUtil.isWin32Valid(saveURL.getText())){
			this.openInformation("路径不正确！");
			saveURL.forceFocus();
			return false;
		}
		if (!isOverWrite()) {
			return false;
		}
		// The path and checkbox values reach the model only after the overwrite check passes.
		templateSettingModel.setSaveURL(saveURL.getText());
		
		templateSettingModel.setClearQTY(btnClearQTY.getSelection());
		templateSettingModel.setToNewVersion(btnToNewVersion.getSelection());
		templateSettingModel.setClearListing(btnClearListing.getSelection());
		return true;
	}

	/**
	 * 判断所保存的文件是否可以覆盖
	 * @return
	 */
	private boolean isOverWrite() {
		String fileName = saveURL.getText();
		// The open-project check runs first and applies even when the file does not exist yet.
		if(ProjectHelperManager.getInstance().isOpen(new File(fileName))){
			DialogAssistant.openInfomation("工程文件被打开，无法保存为模板");
			return false;
		}
		if(isFileExit(fileName)){
			if(new File(fileName).isDirectory()){
				// Ampersands are doubled so the message shows them literally instead of as SWT
				// mnemonic markers.
				this.openInformation("当前目录中已经存在名称为【" + fileName.trim().replaceAll("&", "&&") + "】的文件夹，请重新选择路径" + "。");
				return false;
			}
			// The user's answer becomes the result: declining to overwrite makes validation fail.
			return openQuestion("名称为【" + fileName.trim().replaceAll("&", "&&") + "】的文件在当前目录中已经存在，是否要覆盖" + "？");
		}
		return true;
	}

	/**
	 * 判断文件是否存在
	 * @param fullFileName 全文件名
	 * @return true - 存在，false - 否则
	 */
	private boolean isFileExit(String fullFileName) {
		File file = new File(fullFileName);
		return file.exists();
	}

	/**
	 * 构建工程名称文本框的键事件
	 *
	 * @param text 文本框
	 */
	private void buildTxtPrjNameEvent(final HTipText text) {
		text.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Setting doit to false drops the keystroke, so characters that
				// FileUtil.legalityInput rejects never reach the name field.
				e.doit = FileUtil.legalityInput(Character.toString(e.character));
			}
		});
	}

	/**
	 * @return the saveURL
	 */
	public HText getSaveURL() {
		return saveURL;
	}

	public HTipText getTxtProjectName() {
		return txtProjectName;
	}

	/**
	 * 判断路径是【盘符】还是文件夹
	 *
	 * @param path
	 * @return 判断结果
	 */
	private String checkIsDiskOrFolder(final String path) {
		// The result is the separator to insert between a folder and a file name. It is "" when
		// the path already ends with File.separator, as a drive root does, and also for an empty
		// path, where both sides equal -1.
		return path.lastIndexOf(File.separator) == path.length() - 1 ? "" : File.separator;
	}
}
