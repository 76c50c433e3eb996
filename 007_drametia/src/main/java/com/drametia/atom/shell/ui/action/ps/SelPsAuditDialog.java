/*
 * A dialog that lets the user choose one progress-settlement audit type from a vertical group of
 * radio buttons. createDialogArea fills the group from PSAuditAction.PSAUDIT_TYPE's list of names.
 * okPressed records the label of the selected button, and the caller reads it through getAuditName
 * after the dialog closes.
 */
package com.drametia.atom.shell.ui.action.ps;

import com.drametia.atom.shell.ui.action.PSAuditAction;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.util.CommonDialog;

import org.eclipse.nebula.jface.viewer.radiogroup.RadioGroupViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 选择进度结算数据类型
 * 
 * @Class Name SelPsAuditDialog
 */
public class SelPsAuditDialog extends CommonDialog
{

    private RadioGroupViewer rgpAuditType;

    /**
     * Stays null unless OK is pressed while a button is selected, so a cancelled dialog yields
     * null.
     */
    private String auditName;

    /**
     * Create the dialog.
     * 
     * @param parentShell
     */
    public SelPsAuditDialog(Shell parentShell)
    {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite cmpContainer = (Composite) super.createDialogArea(parent);

        rgpAuditType = new RadioGroupViewer(cmpContainer, SWT.VERTICAL);
        // The cast expects the radio group to use a RowLayout. Margins and spacing are set on that
        // layout object directly.
        RowLayout rLayout = (RowLayout) rgpAuditType.getRadioGroup().getLayout();
        rLayout.marginHeight = 15;
        rLayout.marginWidth = 20;
        rLayout.spacing = 20;
        rgpAuditType.setContentProvider(new CommonContentProvider());
        rgpAuditType.setInput(PSAuditAction.PSAUDIT_TYPE.getPSAuditNames());
        return cmpContainer;
    }

    @Override
    protected void okPressed()
    {
        // With no selection, pressing OK does nothing and the dialog stays open, because
        // super.okPressed is not reached.
        if (rgpAuditType.getRadioGroup().getSelection() == null)
        {
            return;
        }
        // The button's displayed text is stored, so getAuditName returns the label exactly as
        // listed.
        auditName = rgpAuditType.getRadioGroup().getSelection().getText();
        super.okPressed();
    }

    /**
     * 取得审核字段名称
     * 
     * @return
     */
    public String getAuditName()
    {
        return auditName;
    }

    /**
     * Create contents of the button bar.
     * 
     * @param parent
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        super.createButtonsForButtonBar(parent);
    }

    /**
     * Return the initial size of the dialog.
     */
    @Override
    protected Point getInitialSize()
    {
        // The size is fixed at 300 by 200 pixels and is not computed from the number of options.
        return new Point(300, 200);
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        newShell.setText("审核类型");
        super.configureShell(newShell);
    }
}
