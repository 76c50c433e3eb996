/*
 * Menu action that lets a non-free user pick an Excel file, then opens ExcelImportTable11Dialog on
 * it for the active project, whatever is selected in the tree.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.excel.ui.ExcelImportTable11Dialog;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.xls.impl.FXBIdentify;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.support.tools.StringUtil;

import java.io.File;

public class ImportTable11Action extends ProjectTreeAction {

    /**
     * The same object as prjTreeProvider, kept with its concrete type to reach getShell.
     */
    private ProjectTreeComposite projectTreeComposite;

    public ImportTable11Action(ProjectTreeComposite prjTreeProvider) {
        super(prjTreeProvider);
        projectTreeComposite = prjTreeProvider;
        setText("导入08清单表11单价分析表(已有清单)");
    }

    @Override
    public void run() {
        // 试用版禁止导入
        if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) {
            return;
        }
        // A null or empty name means no file was chosen, so the action ends quietly.
        String fileName = FileDialogCreator.selExcelFile(projectTreeComposite.getShell());
        if (StringUtil.isStringEmptyOrNull(fileName)) {
            return;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            DialogAssistant.openInfomation("选取的文件不存在");
            return;
        }
        // A new identify object is built from the named resource on every run and passed with the
        // active project.
        ExcelImportTable11Dialog dialog = new ExcelImportTable11Dialog(
                projectTreeComposite.getShell(), fileName, new FXBIdentify("FXB11IdentifyGrid.xml"),
                ProjectViewUtils.getActiveProject());
        dialog.open();
    }
}
