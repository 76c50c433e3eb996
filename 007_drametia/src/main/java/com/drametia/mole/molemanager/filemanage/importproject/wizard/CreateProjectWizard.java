/*
 * Drives the new-project wizard: addPages creates its one page, and performFinish reads the chosen
 * file path from that page's composite and imports the file. On success it records the file as
 * recent, opens the project, refreshes the workbench and rebuilds the recent-open menu.
 * doingImport picks the import route by file extension, and the resulting ProjectDataModel is held
 * in the pdm field between doingImport and performFinish. getFilePath and doingImport dereference
 * the page and its composite, so performFinish works only after addPages and the page's
 * createControl have run.
 */
package com.drametia.mole.molemanager.filemanage.importproject.wizard;

import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.shell.ui.action.WorkbenchMutualUtil;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.dilaog.CommonWizardDialog;
import com.drametia.mole.molemanager.filemanage.backing.FileContentCompositeOperation;
import com.drametia.mole.molemanager.filemanage.importproject.composite.CreateProjectWizardPageComposite;
import com.drametia.mole.molemanager.frame.MenuHandler;
import com.drametia.mole.molemanager.ui.action.OpenSelectProjectAction;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Button;

/**
 * 导入招标文件的向导页面对象
 */
public class CreateProjectWizard extends Wizard {

    public static String newTitle = "新建工程";

    private FileContentCompositeOperation fileOperation;
    private CreateProjectWizardPage createProjectWizardPage;
    
    public static String EXCEL = ".xls"; 
    public static String EXCELX = ".xlsx"; 
    public static String BA = ".ba";
    public static String XML = ".xml";

    /**
     * Result of the last doingImport call, overwritten on every attempt; the native route sets it
     * to null when importProject returns null.
     */
    private ProjectDataModel pdm;
    
    private String projectPath;

    /**
     * 构造器
     *
     */
    public CreateProjectWizard(FileContentCompositeOperation fileOperation) {
        super();
        setWindowTitle(newTitle);
        this.fileOperation = fileOperation;

    }

    /**
     * 向导结束方法
     */
    @Override
    public boolean performFinish() {
        //获取到文件路径
        String filePath = getFilePath();
        // An empty path returns false before any button or page state changes, so the wizard stays
        // open and Cancel stays enabled.
        if (StringUtil.isEmpty(filePath)) {
            return false;
        }

        // 导入期间取消按钮暂时失效
        disbaleCancel(false);
        // While the import runs, Cancel is disabled and the page is marked incomplete so the
        // wizard cannot be finished a second time; both are reverted below if the import fails.
        createProjectWizardPage.setPageComplete(false);
        
        boolean result = doingImport(filePath);

        // Both checks are needed because the composite route reports its success flag and its
        // model separately.
        if (result && pdm != null) {

            // The project is registered as a recent file before buildRecentOpenMenu runs at the
            // end, so the rebuilt menu includes it.
            ProjectHelperManager.getInstance().addRecentFiles(pdm.getPath(), pdm.getName());
            // 导入成功之后打开对应的工程
            new OpenSelectProjectAction(pdm, true, false).run();

            // 刷新工作台中的文件
            WorkbenchMutualUtil.refreshFile(pdm, ApplicationInfo.ApplicationType);
            MenuHandler.buildRecentOpenMenu();
            return true;
        }
        // 使取消按钮可用
        disbaleCancel(true);
        // Restoring Cancel and page completion lets the user correct the input and press Finish
        // again.
        createProjectWizardPage.setPageComplete(true);
        return false;
    }

    /**
     * 进行导入操作的方法
     * @param filePath
     * @return
     */
    private boolean doingImport(String filePath) {
        boolean result = false;
        // The extension is compared case-insensitively with FileExtension.FILE_EXTENSION. A
        // matching file is imported directly through fileOperation and flagged as newly created. A
        // null model from that import fails the finish.
        if (StringUtil.sameStrIgnoreCase(FileUtil.getFileExtension(filePath), FileExtension.FILE_EXTENSION)) {
            pdm = fileOperation.importProject(filePath);
            if (pdm == null) {
                return false;
            }
            pdm.setNewCreate(true);
            result = true;
        } else {
            //获取到导入工程页面对象
            CreateProjectWizardPageComposite projectWizardPageComposite = createProjectWizardPage
                    .getCreateProjectWizardPageComposite();
            // Any other extension is handed to the page composite, which performs the import and
            // then exposes the model it built through getPdm.
            result = projectWizardPageComposite.doingImport(filePath);
            pdm = projectWizardPageComposite.getPdm();
        }
        return result;
    }

    /**
     * 获取文件路径
     *
     * @return
     */
    protected String getFilePath() {
        CreateProjectWizardPageComposite projectWizardPageComposite = createProjectWizardPage
                .getCreateProjectWizardPageComposite();

        // Throws NullPointerException if addPages or the page's createControl has not run yet,
        // because the page or its composite is still null.
        return projectWizardPageComposite.getTxtFilePath();
    }

    /**
     * 添加选择“导入“时候对应的页面对象
     */
    public void addPages() {
        // The page receives the same FileContentCompositeOperation that this wizard uses for
        // native imports.
        createProjectWizardPage = new CreateProjectWizardPage("新建工程", fileOperation);
        addPage(createProjectWizardPage);
    }

    // 设置取消按钮是否可用
    public void disbaleCancel(boolean isEnable) {
        // The button is toggled only when the container is a CommonWizardDialog; otherwise only
        // updateButtons runs.
        IWizardContainer container = getContainer();
        container.updateButtons();
        if (container instanceof CommonWizardDialog) {
            CommonWizardDialog d = (CommonWizardDialog) container;
            Button btn = d.getButton(IDialogConstants.CANCEL_ID);
            if (null != btn) {
                btn.setEnabled(isEnable);
            }
        }
    }

    public String getProjectPath() {
        return projectPath;
    }

    public void setProjectPath(String projectPath) {
        this.projectPath = projectPath;
    }

}
