/*
 * Wizard page that shows conflicting materials in a ConflictMaterialComposite and reloads them
 * each time the page becomes visible.
 */
package com.drametia.atom.shell.ui.copynpaste.wizard;

import com.drametia.atom.cost.extend.clipboard.CopyNPasteHandler;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/*
 * 冲突的材料管理页面
 */
public class ConflictMaterialPage extends WizardPage {
    private ConflictMaterialComposite conflictMateComposite;

    public ConflictMaterialPage() {
        super("Conflict");
        this.setTitle("材料价格冲突选项");
        this.setDescription("处理剪切板和当前工程编号相同的价格不同的材料。");
    }

    public void createControl(Composite parent) {
        // 材料合并框
        conflictMateComposite = new ConflictMaterialComposite(parent, SWT.NONE, "materialCombineNoSelectSchema.xml");
        setControl(conflictMateComposite);
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Order matters here: the handler moves to step 20 before its conflict list is read, and
        // the default option is marked after the input is set. All three steps repeat on every
        // showing.
        if (visible) {
            // 1、更新处理对象
            CopyNPasteHandler.getPasteMateHandler().gotoStep(20);

            // 2、重塑材料汇总框
            conflictMateComposite.setGridInput(CopyNPasteHandler.getPasteMateHandler().getConfictMates());

            // 3、取得上下文的默认处理冲突方式
            conflictMateComposite.setDefaultConflictPType(CopyNPasteHandler.context.getConflictOption());
        }
    }
}
