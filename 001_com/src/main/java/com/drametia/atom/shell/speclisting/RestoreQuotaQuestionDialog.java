/*
 * Message dialog for restoring problem quota groups, built on CommonMessageDialog with two extra
 * check boxes in its button bar. Each box starts from its field value, with remarks on and name
 * restoring off. Its listener writes every change back into the field, and callers read both
 * choices through the getters once the dialog has closed.
 */
package com.drametia.atom.shell.speclisting;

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
import org.eclipse.swt.widgets.Widget;

/**
 * 恢复问题定额组的提示框，可以选择多重选项
 */
public class RestoreQuotaQuestionDialog extends CommonMessageDialog {
   
    /**
     * 生成问题定额组后是否需要批注
     */
    private boolean needRemark = true;
    
    /**
     * 是否需要恢复未做换算定额名称
     */
    private boolean restoreName = false;

    /**
     * 消息框构造
     * @param parent 父窗口
     * @param msg 内容
     */
    public RestoreQuotaQuestionDialog(Shell parent, String msg) {
        // The title is fixed and msg becomes the body text.
        super(parent, "提示信息", 3, msg);
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        // Uses the base class's custom button bar instead of the default one.
        return super.createCustomButtonBar(parent);
    }
    
    @Override
    protected void createCustomButtonForButtonBar(Composite parent) {
        //提供自定义按钮的拓展
        //问题定额组后是否需要批注
        ((GridLayout)parent.getLayout()).numColumns++;
        Button BCPButton = new Button(parent, SWT.CHECK);
        BCPButton.setText("问题定额生成批注");
        BCPButton.setSelection(this.needRemark);
        BCPButton.addSelectionListener(this.buildRemarkListener());
        
        //是否需要恢复未做换算定额名称
        ((GridLayout)parent.getLayout()).numColumns++;
        Button btn2 = new Button(parent, SWT.CHECK);
        btn2.setText("恢复未做换算定额名称");
        btn2.setSelection(this.restoreName);
        btn2.addSelectionListener(this.buildResotreListener());
    }

    /**
     * 恢复未做换算定额名称监听器
     * @return
     */
    private SelectionListener buildResotreListener() {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
               Widget widget = e.widget;
               if (widget instanceof Button) {
                   // The state is read on every toggle, so the field always matches the last
                   // click.
                   RestoreQuotaQuestionDialog.this.restoreName = ((Button)widget).getSelection();
               }
           }
       };
    }

    /**
     * 批注监听器
     * @return
     */
    private SelectionListener buildRemarkListener() {
         return new SelectionAdapter() {
             public void widgetSelected(SelectionEvent e) {
                Widget widget = e.widget;
                if (widget instanceof Button) {
                    RestoreQuotaQuestionDialog.this.needRemark = ((Button)widget).getSelection();
                }
            }
        };
    }

    /**
     * 问题定额组是否需要批注
     * @return
     */
    public boolean isNeedRemark() {
        // Reads a field rather than the widget, so it still gives the choice after the dialog's
        // controls are gone.
        return this.needRemark;
    }

    /**
     * 是否需要恢复未做换算定额名称
     * @return
     */
    public boolean isRestoreName() {
        return this.restoreName;
    }
    
}
