/*
 * A message dialog for fee rate settings that adds a check box to its button bar and reports
 * whether it is ticked. The constructor stores the box label and its starting state. The
 * button-bar builder creates the box from these values, and its listener copies each toggle into
 * remainUserSet. Callers read the final choice through isRemain after the dialog closes.
 */
package com.drametia.atom.shell.project.rate;

import com.drametia.basic.ui.util.CommonMessageDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * <pre>
 * 应用费率系统
 * </pre>
 *
 */
public class ApplyFeeRateDialog extends CommonMessageDialog {

    /**
     * Starts as the value passed to the constructor and is then overwritten on every toggle of the
     * check box.
     */
    private boolean remainUserSet;
    private String text;

    /**
     * applyFeeRateDialog的构造函数。 Constructor for applyFeeRateDialog.
     *
     * @param parentShell
     * @param message
     * @param text
     * @param remainUserSet
     */
    public ApplyFeeRateDialog(Shell parentShell, String message, String text, boolean remainUserSet) {
        super(parentShell, "费率设置", 5, message);
        this.text = text;
        this.remainUserSet = remainUserSet;
    }

    private SelectionListener buildSelectionListener() {
        SelectionListener selectionListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Object tag = e.widget;
                if (tag instanceof Button) {
                    Button btn = (Button) tag;
                    // The box's state is read after the toggle, so the field holds the value the
                    // user now sees.
                    remainUserSet = btn.getSelection();
                }
            }
        };
        return selectionListener;
    }

    public boolean isRemain() {
        return remainUserSet;
    }

    /**
     * creatButtonBar
     *
     * @param parent
     * @return
     */
    protected Control createButtonBar(Composite parent) {
        // The dialog uses CommonMessageDialog's custom bar builder rather than the default one.
        return super.createCustomButtonBar(parent);
    }

    /**
     * 自定义按钮
     */
    protected void createCustomButtonForButtonBar(Composite parent) {
        ((GridLayout) parent.getLayout()).numColumns++;
        // The column count was raised by one just above, so the check box gets its own cell beside
        // the buttons instead of wrapping onto a new row.
        Button button = new Button(parent, SWT.CHECK);
        button.setText(this.text);
        button.addSelectionListener(this.buildSelectionListener());
        // SWT's setSelection does not fire a selection event, so the listener is not triggered by
        // this initial state.
        button.setSelection(this.remainUserSet);
    }
}
