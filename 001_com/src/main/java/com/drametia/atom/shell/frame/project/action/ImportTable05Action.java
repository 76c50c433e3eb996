/*
 * Menu action that lets a non-free user pick an Excel file, then opens ImportExcelTable05Dialog on
 * it for the first selected tree item, or for the active project when nothing is selected.
 */
package com.drametia.atom.shell.frame.project.action;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.authority.FunctionSwitcherFactory;
import com.drametia.atom.shell.excel.ui.ImportExcelTable05Dialog;
import com.drametia.atom.shell.frame.CTabItem.projecttree.ProjectTreeComposite;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.FileDialogCreator;
import com.drametia.support.tools.StringUtil;

import java.io.File;

public class ImportTable05Action extends ProjectTreeAction {

    /**
     * The same object as prjTreeProvider, kept with its concrete type for getShell and the
     * selection.
     */
    private ProjectTreeComposite projectTreeComposite;

    public ImportTable05Action(ProjectTreeComposite prjTreeProvider) {
        super(prjTreeProvider);
        projectTreeComposite = prjTreeProvider;
        setText("导入表5更新工程量");
    }

    @Override
    public void run() {
        // 试用版禁止导入
        if (FunctionSwitcherFactory.getFuncSwitch().isFreeUser()) {
            return;
        }
        // A null or empty name means no file was chosen, so the action ends here.
        String fileName = FileDialogCreator.selExcelFile(projectTreeComposite.getShell());
        if (StringUtil.isStringEmptyOrNull(fileName)) {
            return;
        }
        File file = new File(fileName);
        // A chosen path can still name a missing file. This is reported instead of opening the
        // dialog.
        if (!file.exists()) {
            DialogAssistant.openInfomation("选取的文件不存在");
            return;
        }
        CostItem costItem = projectTreeComposite.getFirstSelectItem();
        if (costItem == null) {
            costItem = ProjectViewUtils.getActiveProject();
        }
        ImportExcelTable05Dialog dialog = new ImportExcelTable05Dialog(
                projectTreeComposite.getShell(), fileName, costItem);
        dialog.open();
    }
}
