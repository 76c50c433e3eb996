/*
 * A small dialog, titled for exporting a performance filing, where the user chooses between the
 * 2017 building and decoration project filing and other project filings. The choice is held in
 * exeV2_0, which is true for the first option. It uses the same radio-like toggle logic as the
 * wizard page, but each click closes the dialog instead of moving on, so the choice stays in the
 * flag and is read through isExeV2_0. If the dialog is closed without a click, the flag keeps its
 * default of true.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ChooseYJBAGuidVersionDialog extends CommonDialog {

    /**
     * true selects the 2017 building and decoration filing. It stays true when the user closes the
     * dialog without clicking either button.
     */
    private boolean exeV2_0 = true;
    private HButton btnv2_0;
    private HButton btnv1_1;

    public ChooseYJBAGuidVersionDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = new GridLayout(1, true);
        composite.setLayout(gridLayout);

        btnv2_0 = WidgetFactory.createButton(composite, "17房屋建筑与装饰项目备案", SWT.TOGGLE, null,
            new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Clicking the button that is already chosen turns its toggle off. It is
                    // forced back on, 1.1 is kept off, and the dialog closes with the choice
                    // unchanged.
                    if (exeV2_0) {
                        e.doit = false;// 取消当前事件，当前按钮一直选中
                        btnv2_0.setSelection(true);
                        btnv1_1.setSelection(false);
                        close();
                        return;
                    }
                    // Reached only when exeV2_0 was false, so the toggle has just turned on and
                    // the flag becomes true.
                    exeV2_0 = ((Button) e.widget).getSelection();
                    btnv2_0.setImage(ShareIcons.getIcons("ok.png"));
                    btnv1_1.setImage(null);
                    btnv1_1.setSelection(!exeV2_0);
                    close();
                }

            });

        // Both buttons share this GridData: a 250 by 50 size hint, centered in the single column.
        GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        gridData.widthHint = 250;
        gridData.heightHint = 50;
        gridData.verticalIndent = 0;
        gridData.verticalSpan = 0;
        btnv2_0.setLayoutData(gridData);

        btnv1_1 = WidgetFactory.createButton(composite, "其他项目备案", SWT.TOGGLE, null,
            new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    if (!exeV2_0) {
                        e.doit = false;// 取消当前事件，当前按钮一直选中
                        btnv2_0.setSelection(false);
                        btnv1_1.setSelection(true);
                        close();
                        return;
                    }

                    // Reached only when the first option was chosen. Selecting this button sets
                    // the flag to false and deselects the first button.
                    exeV2_0 = !((Button) e.widget).getSelection();
                    btnv2_0.setSelection(exeV2_0);
                    btnv1_1.setImage(ShareIcons.getIcons("ok.png"));
                    btnv2_0.setImage(null);
                    close();
                }

            });
        btnv1_1.setLayoutData(gridData);

        // The initial selection and check image match the default exeV2_0 of true.
        btnv2_0.setSelection(true);
        btnv2_0.setImage(ShareIcons.getIcons("ok.png"));
        return composite;
    }

    public boolean isExeV2_0() {
        return exeV2_0;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        // Returns null instead of building a bar, so no button bar is created here. Every way out
        // of the dialog goes through the toggle buttons or the shell's close control.
        return null;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    @Override
    protected Point getInitialSize() {
        // A 300 by 200 pixel start size, which fits the two stacked 50-pixel-high buttons.
        return new Point(300, 200);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("导出业绩备案");
    }

}
