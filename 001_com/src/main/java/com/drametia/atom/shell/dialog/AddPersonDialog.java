/*
 * Hosts an AddPersonCmp in a 400 by 400 dialog titled 添加授权人, and fills the grid with the given
 * history tuples. Pressing OK reads the trimmed name and serial number from the component. When
 * both are empty, the dialog shows an information message and stays open; otherwise it keeps the
 * values for getName and getSno. A double-click in the list instead hands the row to the callback
 * and closes the dialog through onlyClose.
 */
package com.drametia.atom.shell.dialog;

import com.drametia.atom.shell.comm.inf.IAddAuthorizedPerson;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 * 增加授权人的主界面。
 * </p>
 */
public class AddPersonDialog extends CommonDialog {

    private AddPersonCmp addPersonCmp;
    private String name;
    private String sno;
    private IAddAuthorizedPerson iAddPerson;
    /**
     * Passed unchanged as the grid input; rows appear only when it is a Tuples holding a non-empty
     * list.
     */
    private Tuples<String, String> historyData;

    public AddPersonDialog(Shell parentShell, IAddAuthorizedPerson iAddPerson,
                           Tuples<String, String> historyData) {
        super(parentShell);
        this.iAddPerson = iAddPerson;
        this.historyData = historyData;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite rootArea = (Composite) super.createDialogArea(parent);
        rootArea.setLayout(LayOutUtil.createFillGridLayout());
        rootArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        addPersonCmp = new AddPersonCmp(rootArea, SWT.NONE, iAddPerson, this);
        addPersonCmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        addPersonCmp.setInput(historyData);
        return rootArea;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("添加授权人");
    }

    @Override
    protected Point getInitialSize() {
        return new Point(400, 400);
    }

    @Override
    protected void okPressed() {
        name = addPersonCmp.getNameValue();
        sno = addPersonCmp.getSnoValue();

        // Only both values empty blocks closing; one filled value is enough, so an empty name with
        // serial A1 closes the dialog.
        if (StringUtil.isStringEmptyOrNull(name) && StringUtil.isStringEmptyOrNull(sno)) {
            openInformation("请输入名称、序列号或双击选择列表中已有授权人");
            return;
        }
        super.okPressed();
    }

    /**
     * Set only by an OK press that passes the check; a double-click close or a cancel leaves it
     * unset.
     */
    public String getName() {
        return name;
    }

    public String getSno() {
        return sno;
    }

    /**
     * Closes through the cancel path and skips the validation in okPressed.
     */
    public void onlyClose() {
        super.cancelPressed();
    }
}
