/*
 * Maximized dialog with no button bar that shows a ReportComposite for the project, locked to the
 * default report scheme. The createTopSchemePart override replaces the scheme selector with a
 * stack in which a read-only text holding the default scheme name sits over the scheme combo.
 * After the composite is built and refreshed, the default scheme is selected in the combo. The
 * print list's add, remove, save and save-as actions and the single-report button are then
 * disabled.
 */
package com.drametia.atom.shell.tb;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.report.jasper.PrintListComposite;
import com.drametia.atom.shell.report.jasper.ReportComposite;
import com.drametia.atom.shell.report.jasper.ReportSchemeTableCombo;
import com.drametia.atom.shell.report.jasper.action.PrintListActionGrp;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HText;
import com.drametia.basic.ui.widget.util.WidgetFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 打印TB的对话框
 */
public class PrintTBDialog extends CommonDialog
{
    private Project          project;
    private ReportComposite  reportComposite;
    /**
     * Filled from the report composite's control inside createTopSchemePart, and used afterwards
     * to select the matching combo item.
     */
    private String           defSchemeName;

    public PrintTBDialog(Shell parentShell, Project project)
    {
        super(parentShell);
        setShellStyle(SWT.APPLICATION_MODAL | SWT.MAX | SWT.RESIZE);

        this.project = project;
    }

    @Override
    protected void initializeBounds()
    {
        super.initializeBounds();
        getShell().setMaximized(true);
    }
    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite cmpParent = (Composite) super.createDialogArea(parent);
        cmpParent.setLayout(new FillLayout());

        reportComposite = new ReportComposite(cmpParent, SWT.NONE, project)
        {
            @Override
            protected void createTopSchemePart(Composite composite)
            {
                // 报表方案
                Label lblReportSchema = new Label(composite, SWT.NONE);
                // The base implementation is not called, so this label and the stacked container
                // make up the whole top scheme part.
                lblReportSchema.setText("报表方案");

                Composite cmpContainer = new Composite(composite, SWT.NONE);
                cmpContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

                StackLayout layout = new StackLayout();
                cmpContainer.setLayout(layout);

                // Assigns the inherited schemeCombo field; the combo is created and kept, but the
                // stack below does not show it.
                schemeCombo = new ReportSchemeTableCombo(cmpContainer, this, SWT.READ_ONLY);
                schemeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

                PrintTBDialog.this.defSchemeName = getReportCompositeCtrl().getDefSchemeName();

                HText txtSchemeTop = WidgetFactory.createText(cmpContainer,PrintTBDialog.this.defSchemeName,SWT.READ_ONLY | SWT.BORDER);

                // StackLayout displays only topControl, so the user sees the read-only name and
                // has no visible way to pick another scheme.
                layout.topControl = txtSchemeTop;

            }
        };
        reportComposite.refresh();
        // Selects the default scheme in the hidden combo, so the combo's selection matches the
        // name shown in the text.
        reportComposite.getSchemeCombo().selectItem(defSchemeName);

        PrintListComposite listComposite = reportComposite.getListComposite();
        PrintListActionGrp printListActionGrp = listComposite.getPrintListActionGrp();

        // Disabling these four actions stops the print list from being added to, removed from or
        // saved from this dialog.
        printListActionGrp.getAddAction().setEnabled(false);
        printListActionGrp.getRemoveAction().setEnabled(false);
        printListActionGrp.getSaveAction().setEnabled(false);
        printListActionGrp.getSaveasAction().setEnabled(false);

        // Single-report mode is disabled as well, leaving only the fixed scheme's list.
        reportComposite.getBtnSingleReport().setEnabled(false);
        return cmpParent;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
       // No OK or Cancel buttons are created.
       return null; 
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);

        newShell.setText("打印TB文件");

    }

}
