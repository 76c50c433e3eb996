/*
 * Single wizard page that hosts CreateProjectWizardPageComposite and keeps the
 * FileContentCompositeOperation handed over by the wizard. The page starts out incomplete when its
 * control is built. The composite receives the page itself and is exposed so the wizard can read
 * the file path and run non-native imports through it.
 */
package com.drametia.mole.molemanager.filemanage.importproject.wizard;

import com.drametia.mole.molemanager.filemanage.backing.FileContentCompositeOperation;
import com.drametia.mole.molemanager.filemanage.importproject.composite.CreateProjectWizardPageComposite;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 用于选择文件类型以及导入类型的页面对象
 */
public class CreateProjectWizardPage extends WizardPage {

    //导入工程页面的对象
    private CreateProjectWizardPageComposite createProjectWizardPageComposite;
    private FileContentCompositeOperation fileOperation;

    /**
     * 构造器
     *
     */
    protected CreateProjectWizardPage(String pageName, FileContentCompositeOperation fileContentCompositeOperation) {
        super(pageName);
        fileOperation = fileContentCompositeOperation;

        setTitle("选择招标文件");
        setMessage(
                "导入招标文件完成工程新建，目前支持xml、ba、mqd、excel格式的文件导入。");
    }

    /**
     * 获取当前的FileContentCompositeOperation对象
     *
     * @return
     */
    public FileContentCompositeOperation getFileOperation() {
        return fileOperation;
    }

    @Override
    public CreateProjectWizard getWizard() {
        // The cast holds only while the page belongs to a CreateProjectWizard, which is how
        // addPages sets it up; under any other wizard it raises ClassCastException.
        return (CreateProjectWizard) super.getWizard();
    }

    /**
     * 生成导入工程页面的组合框
     */
    public void createControl(Composite parent) {
        // The page is marked incomplete before the composite exists, so the wizard cannot finish
        // until setPageComplete(true) is called later.
        setPageComplete(false);
        createProjectWizardPageComposite = new CreateProjectWizardPageComposite(parent, SWT.NONE, this);
        setControl(createProjectWizardPageComposite);
    }

    /**
     * 获取导入工程页面对象
     *
     * @return
     */
    public CreateProjectWizardPageComposite getCreateProjectWizardPageComposite() {
        // Returns null until createControl has run.
        return createProjectWizardPageComposite;
    }

}
