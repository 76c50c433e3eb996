/*
 * Modal dialog that asks whether the current project should be appended to, or should override, a
 * same-named project in the filing system. Two radio buttons set a flag, and the caller reads that
 * flag through isOverride.
 */
package com.drametia.atom.shell.yjba;

import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.util.WidgetFactory;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 处理业绩备案同名项目的弹窗（相同名称的项目提示用户进行覆盖 或 追加操作）
 */
public class YJBAProcSameNameDialog extends CommonDialog {

    /**
     * Starts false, so append is the answer unless override is picked. Each radio selection
     * overwrites the flag, so the last click wins.
     */
    private Boolean overrid = false;

    public YJBAProcSameNameDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 20;
        gridLayout.marginHeight = 15;
        gridLayout.verticalSpacing = 10;
        container.setLayout(gridLayout);

        // The prompt is split into two labels with the radio pair between them, so the sentence
        // reads around the chosen option.
        Label lblTitle = createLabel(container, "业绩备案系统存在相同名称的项目，您希望将当前项目");
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
        lblTitle.setLayoutData(gridData);

        createOptionButton(container, "追加", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                overrid = false;
            }
        });

        createOptionButton(container, "覆盖", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                overrid = true;
            }
        });

        Label lblTitle2 = createLabel(container, "到业绩备案系统同名项目中。");
        lblTitle2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER));

        return container;
    }

    /**
     * Wraps WidgetFactory's radio creation and gives each button a bold 10-point font and blue
     * text to match the labels.
     */
    private Button createOptionButton(Composite parent, String text, SelectionAdapter selAdapter) {
        Button rdbtn = WidgetFactory.createRadioButton(parent, text, selAdapter);
        rdbtn.setFont(ResourceManager.getFont("宋体", 10, SWT.BOLD));
        GridData bGridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
        rdbtn.setLayoutData(bGridData);
        rdbtn.setForeground(ResourceManager.getColor(0, 0, 255));
        return rdbtn;
    }

    private Label createLabel(Composite parent, String text) {
        Label lblTitle = new HLabel(parent, SWT.NONE);
        lblTitle.setText(text);
        lblTitle.setFont(ResourceManager.getFont("宋体", 9, SWT.BOLD));
        lblTitle.setForeground(ResourceManager.getColor(0, 0, 255));
        return lblTitle;
    }

    /**
     * Returns the boxed flag: false until the override radio fires, and false again after a later
     * append click.
     */
    public Boolean isOverride() {
        return overrid;
    }

    @Override
    protected Point getInitialSize() {
        // Fixed starting size of 400 by 180 pixels, enough for the two label lines and the radio
        // pair.
        return new Point(400, 180);
    }

    @Override
    protected void configureShell(Shell newShell) {
        newShell.setText("处理同名项目");
        super.configureShell(newShell);
    }
}
