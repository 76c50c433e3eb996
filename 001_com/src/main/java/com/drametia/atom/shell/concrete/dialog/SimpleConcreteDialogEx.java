/*
 * Extends the simplified concrete dialog with a wider button bar holding a close-after-convert
 * checkbox and a link that switches to the full concrete conversion mode. The checkbox writes the
 * same global setting that the base okPressed reads to decide whether to close after converting,
 * and the base bar is nested as the third cell of this bar.
 */
package com.drametia.atom.shell.concrete.dialog;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.speclisting.gridcomposite.ListingGridComposite;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.GlobalParamsUtils;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class SimpleConcreteDialogEx extends SimpleConcreteDialog {

    public SimpleConcreteDialogEx(Shell parentShell, Quota quota) {
        super(parentShell, quota);
    }

    public SimpleConcreteDialogEx(Shell parentShell, Quota quota, ListingGridComposite listingGridComposite) {
        super(parentShell, quota, listingGridComposite);
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Composite cmpContainer = new Composite(parent, SWT.NONE);
        cmpContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Three columns: checkbox, link, and the base class's own button bar.
        cmpContainer.setLayout(new GridLayout(3, false));

        // 自定义 记录是否关闭的选项
        WidgetFactory.createCheckButton(cmpContainer, "换算后关闭窗口", GlobalParamsUtils.getRemenberCloseConDialog(true),
                buildCheckListener());

        // 切换到完整模式的超链接
        Link lnkExtrange = new Link(cmpContainer, SWT.NONE);
        lnkExtrange.setText("<a><-切换到完整砼换算模式</a>");
        lnkExtrange.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // 更新配置信息
                GlobalParams.getParams().setProperty("CONCRETE_DIALOG_STYLE", String.valueOf(false));
                SimpleConcreteDialogEx.this.close();
                // Return code 32 is set after close, so callers reading getReturnCode can tell
                // this exit from OK or Cancel.
                SimpleConcreteDialogEx.this.setReturnCode(32);
            }
        });

        // The base bar takes this container as parent, so its message label and buttons form the
        // third cell.
        Control createButtonBar = super.createButtonBar(cmpContainer);
        createButtonBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return cmpContainer;
    }

    /**
     * 构建记录选择监听
     */
    private SelectionListener buildCheckListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Widget widget = e.widget;
                // Only a Button carries a selection state to store, so other widgets are ignored.
                if (widget instanceof Button) {
                    Button button = (Button) widget;
                    // 设置全局配置
                    GlobalParamsUtils.setRemenberCloseConDialog(button.getSelection());
                }
            }
        };
    }

    @Override
    protected Point getInitialSize() {
        // Larger than the base 460 x 140 to fit the checkbox and link.
        return new Point(600, 160);
    }

    @Override
    protected void setDialogStyle() {
        // Unlike the base, does not call setBlockOnOpen(false), so the blocking flag keeps its
        // inherited value.
        setShellStyle(SWT.BORDER | SWT.NO_TRIM);
    }

    @Override
    protected void addListener2ConfigShell(Shell newShell) {
        // Pure delegation, so losing activation still closes the dialog as in the base class.
        super.addListener2ConfigShell(newShell);
    }
}
