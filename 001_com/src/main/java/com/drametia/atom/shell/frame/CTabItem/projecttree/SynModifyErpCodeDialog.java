/*
 * Asks a yes/no question with an extra checkbox, checked by default, that decides whether material
 * codes already changed are also updated. The checkbox listener copies its state into
 * isSynModifyErp, which callers read after the dialog closes; leaving the box untouched keeps the
 * default true. createButtonBar uses the custom bar so that createCustomButtonForButtonBar can add
 * the checkbox, after widening the grid by one column to fit it.
 */
package com.drametia.atom.shell.frame.CTabItem.projecttree;

import com.drametia.basic.ui.util.CommonMessageDialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 *
 * @description 修改ERP物资编码修改对话框
 *
 */
public class SynModifyErpCodeDialog extends CommonMessageDialog {
    private boolean isSynModifyErp = true;

    public SynModifyErpCodeDialog(Shell parent, String message) {
        super(parent, "提示信息", MessageDialog.QUESTION, message);
    }

    protected Control createButtonBar(Composite parent) {
        return super.createCustomButtonBar(parent);
    }

    protected void createCustomButtonForButtonBar(Composite parent) {
        ((GridLayout) parent.getLayout()).numColumns++;
        Button btn = new Button(parent, SWT.CHECK);
        btn.setText("同步更新已修改过的材料物资编码");
        btn.setSelection(true);
        btn.addSelectionListener(buildListener());
    }

    private SelectionAdapter buildListener() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Button btn = (Button) e.widget;
                isSynModifyErp = btn.getSelection();
            }
        };
    }

    public boolean isSynModifyErp() {
        return isSynModifyErp;
    }

    /**
     * Changes only the field, not the checkbox, so a call made after the checkbox exists is
     * overwritten by the next click.
     */
    public void setSynModifyErp(boolean isSynModifyErp) {
        this.isSynModifyErp = isSynModifyErp;
    }
}
