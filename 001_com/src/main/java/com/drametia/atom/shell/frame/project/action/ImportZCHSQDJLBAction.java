/*
 * Menu action that lets a non-free user pick an Excel file, then opens ExcelImportZCHSQDJLBDialog
 * on it with a fresh ZCJLBIdentify for the active project.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.excel.ui.ExcelImportZCHSQDJLBDialog;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.xls.impl.ZCJLBIdentify;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.support.tools.StringUtil;

import java.io.File;

public class ImportZCHSQDJLBAction extends ProjectTreeAction {

    /**
     * Concrete-typed alias of prjTreeProvider, used for the dialog's parent shell.
     */
    private ProjectTreeComposite projectTreeComposite;

    public ImportZCHSQDJLBAction(ProjectTreeComposite prjTreeProvider) {
        super(prjTreeProvider);
        projectTreeComposite = prjTreeProvider;
        setText("导入核算清单计量表(示例公司结算)");
    }

    @Override
    public void run() {
        // 试用版禁止导入
        if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) {
            // Free users get no message; the action just ends.
            return;
        }
        // A null or empty name ends the action without a message.
        String fileName = FileDialogCreator.selExcelFile(projectTreeComposite.getShell());
        if (StringUtil.isStringEmptyOrNull(fileName)) {
            return;
        }
        File file = new File(fileName);
        // The chosen path is checked before use, and a missing file is reported instead of opening
        // the dialog.
        if (!file.exists()) {
            DialogAssistant.openInfomation("选取的文件不存在");
            return;
        }
        ExcelImportZCHSQDJLBDialog dialog = new ExcelImportZCHSQDJLBDialog(
                projectTreeComposite.getShell(), fileName, new ZCJLBIdentify(),
                ProjectViewUtils.getActiveProject());
        dialog.open();
    }
}
