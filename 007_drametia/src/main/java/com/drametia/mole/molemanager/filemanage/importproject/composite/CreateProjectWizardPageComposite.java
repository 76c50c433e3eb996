/*
 * Wizard-page panel that lets the user pick a project file, shows a matching import options panel,
 * and later imports that file into a ProjectDataModel. Browsing checks the file, records which
 * dialog filter was used, and switches a StackLayout between two XML panels and an Excel panel;
 * other extensions hide the stack. doingImport dispatches by extension to an XML, BA or Excel
 * importer. The XML and Excel importers read settings from the panel shown earlier, and each
 * importer leaves its model in pdm for getPdm.
 */
package com.drametia.mole.molemanager.filemanage.importproject.composite;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.ba.util.BAProjectHandler;
import com.drametia.mole.molemanager.filemanage.backing.FileContentCompositeOperation;
import com.drametia.mole.molemanager.filemanage.importproject.wizard.CreateProjectWizard;
import com.drametia.mole.molemanager.filemanage.importproject.wizard.CreateProjectWizardPage;
import com.drametia.mole.molemanager.filemanage.util.ImportProjectExcelUtil;
import com.drametia.mole.molemanager.filemanage.util.ImportProjectXMLUtil;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

public class CreateProjectWizardPageComposite extends HComposite {
	/**
	 * 新建工程向导页面对象
	 */
	private CreateProjectWizardPage createProjectWizardPage;
	/**
	 * 工程操作类对象
	 */
	private FileContentCompositeOperation fileOperation;
	/**
	 * 工程文件地址
	 */
	private HText txtFilePath;
	/**
	 * The folder of the last accepted dialog result, so the next browse opens there; null before
	 * the first browse.
	 */
	protected String pathOfDialog;
	private static final String IMPORT_COMMON_FILE_TYPE = "常用文件(*.mqd,*.ba,*.xml)";
	private static final String IMPORT_COMMON_EX_TYPE = "*.mqd;*.ba;*.xml";
	/**
	 * True only when the file was picked through the fifth dialog filter (index 4); it is passed
	 * to both the Excel panel and the Excel importer.
	 */
	private boolean isDrametiaExcel;
	private HComposite stackCom;
	private StackLayout stackLayout;
	private ImportXMLComposite importXMLComposite;
	private ImportCXXMLComposite importCXXMLComposite;
	private ImportExcelComposite importExcelComposite;
	/**
	 * 导入后生成的ProjectDataModel对象
	 */
	private ProjectDataModel pdm;

	/**
	 * fileOperation is taken from the page before createContentArea builds the widgets that rely
	 * on it.
	 */
	public CreateProjectWizardPageComposite(Composite parent, int style,
			CreateProjectWizardPage createProjectWizardPage) {
		super(parent, style);
		GridLayoutFactory.fillDefaults().extendedMargins(5, 5, 20, 0).applyTo(this);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(this);
		this.createProjectWizardPage = createProjectWizardPage;
		this.fileOperation = createProjectWizardPage.getFileOperation();
		createContentArea();
	}

	/**
	 * The select row is created first, so the grid layout places it above the stacked panels.
	 */
	private void createContentArea() {
		createSelectFileArea();
		createStackArea();
	}

	/**
	 * All three panels share one parent, and StackLayout shows only topControl. The stack stays
	 * hidden and topControl unset until doBtnChooseFileAction picks a panel.
	 */
	private void createStackArea() {
		stackCom = new HComposite(this, SWT.NONE);
		stackLayout = new StackLayout();
		stackCom.setLayout(stackLayout);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(stackCom);
		importXMLComposite = new ImportXMLComposite(stackCom, null, SWT.NONE);
		GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 5, 0).applyTo(importXMLComposite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(importXMLComposite);
		importCXXMLComposite = new ImportCXXMLComposite(stackCom, null, SWT.NONE);
		GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 5, 0).applyTo(importCXXMLComposite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(importCXXMLComposite);
		importExcelComposite = new ImportExcelComposite(stackCom, null, SWT.NONE, null, true);
		GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 5, 0).applyTo(importExcelComposite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(importExcelComposite);
		stackCom.setVisible(false);
	}

	private void createSelectFileArea() {
		HComposite composite = new HComposite(this, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(4).applyTo(composite);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(composite);

		Label lblFlag1 = new HLabel(composite, SWT.NONE);
		lblFlag1.setText("*");
		lblFlag1.setForeground(ResourceManager.getColor(255, 0, 0));
		GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).applyTo(lblFlag1);

		Label lblFile = new HLabel(composite, SWT.NONE);
		lblFile.setText("文 件 名:");
		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).applyTo(lblFile);

		// Read-only, so the path can only come from Browse or initFilePath.
		txtFilePath = new HText(composite, SWT.BORDER | SWT.READ_ONLY);
		txtFilePath.setText("");
		txtFilePath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtFilePath.setBackground(ColorUtils.COLOR_CONTROL_CONTAINER);

		WidgetFactory.createButton(composite, "浏览...", new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doBtnChooseFileAction();
			}
		});

		// This must run after txtFilePath has been created, since it writes into it.
		initFilePath();
	}

	/**
	 * The page is marked complete for any accepted file. Extensions without an options panel, such
	 * as .ba, hide the stack again.
	 */
	protected void doBtnChooseFileAction() {
		String path = openSelectionDialog();
		if (StringUtil.isEmpty(path)) {
			return;
		}
		txtFilePath.setText(path);
		txtFilePath.setFocus();
		createProjectWizardPage.setPageComplete(true);
		stackCom.setVisible(true);
		String fileExtension = FileUtil.getFileExtension(path);
		if (StringUtil.sameStrIgnoreCase(fileExtension, CreateProjectWizard.XML)) {
			setXMLComposite(path);
		} else if (StringUtil.sameStrIgnoreCase(fileExtension, CreateProjectWizard.EXCEL)
				|| StringUtil.sameStrIgnoreCase(fileExtension, CreateProjectWizard.EXCELX)) {
			stackLayout.topControl = importExcelComposite;
			importExcelComposite.setFilePath(path, isDrametiaExcel);
		} else {
			stackCom.setVisible(false);
		}
		// Re-layout is needed for the new topControl or visibility change to appear.
		stackCom.layout();
	}

	/**
	 * isFJXMLFormat is used again in importXMLProject, so the panel shown and the importer run
	 * always agree.
	 */
	private void setXMLComposite(String filePath) {
		if (fileOperation.isFJXMLFormat(filePath)) {
			stackLayout.topControl = importXMLComposite;
			importXMLComposite.setFilePath(filePath);
		} else {
			stackLayout.topControl = importCXXMLComposite;
			importCXXMLComposite.setFilePath(filePath);
		}
	}

	/**
	 * Returns null when the dialog is cancelled or checkFile rejects the file. In either case
	 * isDrametiaExcel keeps its previous value.
	 */
	private String openSelectionDialog() {
		FileDialog openDialog = new FileDialog(getShell(), SWT.OPEN | SWT.SINGLE);
		openDialog.setText("选择工程文件");
		List<String> lstFilterNames = new ArrayList<String>();
		List<String> lstFilterExts = new ArrayList<String>();
		this.setDefaultFile(lstFilterNames, lstFilterExts);
		openDialog.setFilterNames(lstFilterNames.toArray(new String[0]));
		openDialog.setFilterExtensions(lstFilterExts.toArray(new String[0]));

		openDialog.setFilterPath(pathOfDialog);
		String realPath = openDialog.open();
		if (StringUtil.isStringEmptyOrNull(realPath)) {
			return null;
		}

		// The folder is remembered even if checkFile then rejects the file.
		pathOfDialog = openDialog.getFilterPath();

		if (!checkFile(realPath)) {
			return null;
		}
		int filterIndex = openDialog.getFilterIndex();
		// Indexes follow setDefaultFile's order: 0 common, 1 project, 2 XML, 3 .ba, 4 and 5 the
		// two Excel types. Both Excel entries share "*.xls;*.xlsx", so only index 4 versus 5 tells
		// them apart.
		if (filterIndex == 4) {
			isDrametiaExcel = true;
		} else {
			isDrametiaExcel = false;
		}
		return realPath;
	}

	/**
	 * Names and extensions are added in parallel, so position i of each list describes the same
	 * filter. Reordering them changes the meaning of the filterIndex == 4 test.
	 */
	private void setDefaultFile(List<String> lstFilterNames, List<String> lstFilterExts) {
		if (lstFilterNames == null) {
			lstFilterNames = new ArrayList<String>();
		}
		if (lstFilterExts == null) {
			lstFilterExts = new ArrayList<String>();
		}
		lstFilterNames.add(IMPORT_COMMON_FILE_TYPE);
		lstFilterNames.add(FileExtension.getFileFilterName());
		lstFilterNames.add("XML招标清单(.xml)");
		lstFilterNames.add("业绩备案(*.ba)");
		lstFilterNames.add("云帆Excel(*.xls,*.xlsx)");
		lstFilterNames.add("晨曦Excel(*.xls,*.xlsx)");

		lstFilterExts.add(IMPORT_COMMON_EX_TYPE);
		lstFilterExts.add(FileExtension.getFileFilter());
		lstFilterExts.add("*.xml");
		lstFilterExts.add("*.ba");
		lstFilterExts.add("*.xls;*.xlsx");
		lstFilterExts.add("*.xls;*.xlsx");
	}

	/**
	 * Accepts only the five listed extensions, compared ignoring case, and only for a file that
	 * exists. Each rejection shows an error dialog and returns false.
	 */
	private boolean checkFile(String realPath) {
		String fileExtension = FileUtil.getFileExtension(realPath);
		if (!StringUtil.sameStrIgnoreCase(fileExtension, FileExtension.FILE_EXTENSION)
				&& !StringUtil.sameStrIgnoreCase(fileExtension, CreateProjectWizard.EXCEL)
				&& !StringUtil.sameStrIgnoreCase(fileExtension, CreateProjectWizard.EXCELX)
				&& !StringUtil.sameStrIgnoreCase(fileExtension, CreateProjectWizard.BA)
				&& !StringUtil.sameStrIgnoreCase(fileExtension, CreateProjectWizard.XML)) {
			DialogAssistant.openError("导入的文件格式不正确，请重新导入！");
			return false;
		}
		File file = new File(realPath);
		if (!file.exists()) {
			DialogAssistant.openError("导入的文件不存在，请重新导入！");
			return false;
		}
		return true;
	}

	/**
	 * 获取工程文件路径
	 * 
	 * @return 返回工程文件路径
	 */
	public String getTxtFilePath() {
		// Returns "" for an empty field, otherwise the trimmed path.
		return StringUtil.isEmpty(txtFilePath.getText()) ? "" : txtFilePath.getText().trim();
	}

	/**
	 * 初始化工程文件路径文本框
	 */
	public void initFilePath() {
		// Prefills from the wizard's project path. It sets neither a panel nor isDrametiaExcel.
		String projectPath = createProjectWizardPage.getWizard().getProjectPath();
		if (StringUtil.isEmpty(projectPath)) {
			return;
		}
		txtFilePath.setText(projectPath);
		createProjectWizardPage.setPageComplete(true);
	}

	public boolean isDrametiaExcel() {
		return isDrametiaExcel;
	}

	/**
	 * 进行工程导入
	 * 
	 * @param filePath
	 * @return true 导入成功；false 导入失败
	 */
	public boolean doingImport(String filePath) {
		// Any extension not matched below yields false without touching pdm.
		boolean isImportSuccess = false;
		String fileExtension = FileUtil.getFileExtension(filePath);
		if (StringUtil.sameStrIgnoreCase(fileExtension, CreateProjectWizard.XML)) {
			isImportSuccess = importXMLProject(filePath);
		} else if (StringUtil.sameStrIgnoreCase(fileExtension, CreateProjectWizard.BA)) {
			isImportSuccess = importBAProject(filePath);
		} else if (StringUtil.sameStrIgnoreCase(fileExtension, CreateProjectWizard.EXCEL)
				|| StringUtil.sameStrIgnoreCase(fileExtension, CreateProjectWizard.EXCELX)) {
			isImportSuccess = importExcelProject(filePath);
		}
		return isImportSuccess;
	}

	/**
	 * Decrypts the file to a temporary copy, parses that copy into pdm, marks it as newly created,
	 * and then deletes the copy.
	 */
	private boolean importBAProject(String filePath) {
		File openFile = new File(filePath);
		BAProjectHandler baProjectHandler = new BAProjectHandler();
		String decProjectFile = baProjectHandler.getDecProjectFile(openFile);
		if (StringUtil.isStringEmptyOrNull(decProjectFile)) {
			return false;
		}
		// 进行数据解析
		this.pdm = fileOperation.importProject(decProjectFile);
		if (this.pdm == null) {
			return false;
		}
		pdm.setNewCreate(true);
		// 解密成功并解析入对象之后删除工程文件
		FileUtil.deleteFile(decProjectFile);
		return true;
	}

	/**
	 * A null workbook means the file could not be read. Otherwise the importer applies the Excel
	 * panel's settings and isDrametiaExcel, and pdm takes the tuple's model whatever the success
	 * flag says.
	 */
	private boolean importExcelProject(String filePath) {
		Workbook book = ImportProjectExcelUtil.readExcelWithInfo(filePath);
		if (book == null) {
			return false;
		}

		Tuple<Boolean, ProjectDataModel> tuple = ImportProjectExcelUtil.importExcelToPdm(importExcelComposite, isDrametiaExcel,
				book, true);
		pdm = tuple.right();
		return tuple.left();
	}

	/**
	 * Picks the same panel that setXMLComposite showed, so the user's settings on that panel drive
	 * the import.
	 */
	private boolean importXMLProject(String filePath) {
		if (fileOperation.isFJXMLFormat(filePath)) {
			Tuple<Boolean, ProjectDataModel> tuple = ImportProjectXMLUtil.importXMLToPdm(importXMLComposite, true);
			pdm = tuple.right();
			return tuple.left();
		} else {
			Tuple<Boolean, ProjectDataModel> tuple = ImportProjectXMLUtil.importCXXMLToPdm(importCXXMLComposite, true);
			pdm = tuple.right();
			return tuple.left();
		}
	}

	/**
	 * Null until an import has assigned a model.
	 */
	public ProjectDataModel getPdm() {
		return pdm;
	}

}
