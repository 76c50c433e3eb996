/*
 * Shows a resizable quota picker and hands the chosen quota to a QuotaBatchReplaceMainComp. The
 * dialog area builds a SelectQuotaComposite over all quota spec databases. It then preselects a
 * database by specCode or else the first one, registers the main composite as the selection
 * receiver and scrolls to the starting quota. Double-click, select and close only hide the shell
 * because close() is overridden, so the same instance can be shown again, and closeAndFreeDialog
 * is what really closes it.
 */
package com.drametia.atom.shell.quota.batch;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaDefSingleton;
import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.shell.listingconv.query.select.SelectQuotaComposite;
import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;

public class QuotaSelectDialog extends CommonDialog {
    private QuotaBatchReplaceMainComp batchReplaceMainComp;
    private SelectQuotaComposite quotaComposite;
    private Quota quota;
    private String specCode;

    /**
     * Parents the dialog to the active workbench window's shell, so it must be built while a
     * workbench window is active.
     */
    public QuotaSelectDialog(QuotaBatchReplaceMainComp batchReplaceMainComp, Quota quota) {
        super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        this.batchReplaceMainComp = batchReplaceMainComp;
        this.quota = quota;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(LayOutUtil.createFillGridLayout());
        // createQuotaComp assigns quotaComposite, which setQuotaComposite then uses, so these two
        // calls can't be swapped.
        createQuotaComp(container);
        setQuotaComposite();
        createButtonPart(container);
        return container;
    }

    private Composite createButtonPart(Composite container) {
        Composite buttonBar = addButton(container);
        buttonBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return buttonBar;
    }

    private void createQuotaComp(Composite container) {
        OptionParams optionParams = new OptionParams(false,false,false);
        quotaComposite = new SelectQuotaComposite(container,optionParams);
        // A double-click hides the dialog without calling insertSelection itself.
        quotaComposite.addSelectContentListener(SWT.MouseDoubleClick, new Listener() {
            @Override
            public void handleEvent(Event event) {
            	QuotaSelectDialog.this.close();
            }
        });
        quotaComposite.setQuotaDBs(QuotaDefSingleton.getAllQuotaSpecs(), 0);
        quotaComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The column headed 价格 is disposed when present, so the picker shows no such column; a
        // missing column is skipped.
        TableColumn column = quotaComposite.getColumn("价格");
        if(column != null) {
        	column.dispose();
        }
    }

    private void setQuotaComposite() {
        // specCode is read only here, while the dialog area is built, so setSpecCode must be
        // called before the dialog opens to take effect; a null or empty code falls back to the
        // first database.
        if(StringUtil.isStringEmptyOrNull(specCode)) {
            quotaComposite.selectFirstDB();
        } else {
            quotaComposite.selectQuotaDBByCode(specCode);
        }
        if (batchReplaceMainComp != null){
            quotaComposite.setSelectionReceiver(batchReplaceMainComp);
        }
        if(quota != null){
            quotaComposite.locateQuota(quota);
        }
    }

    private Composite addButton(Composite parent) {
        Composite buttomBar = new Composite(parent, SWT.NONE);
        buttomBar.setLayout(new GridLayout(2, false));

        Button convert = new Button(buttomBar, SWT.NONE);
        convert.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                List<Object> seleted = quotaComposite.getSelectedElements();
                // Only the first selected element is inserted, and nothing is inserted when the
                // selection is empty or there is no main composite; the dialog hides in every
                // case.
                if (!CollectionUtil.isEmpty(seleted) && batchReplaceMainComp != null) {
                    batchReplaceMainComp.insertSelection(seleted.get(0),
                            null);
                }
                close();
            }
        });
        convert.setText("  选  择  ");
        // GRAB_HORIZONTAL with HORIZONTAL_ALIGN_END pushes the select button, and the close button
        // after it, to the right of the bar.
        convert.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END));

        Button cancel = new Button(buttomBar, SWT.NONE);
        cancel.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	QuotaSelectDialog.this.close();
            }
        });
        cancel.setText("  关  闭  ");
        return buttomBar;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(900, 480);
    }


    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("选择定额");
    }

    /**
     * No inherited button bar is built here; the dialog's buttons come from createButtonPart
     * inside the dialog area.
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        return null;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * Calls the inherited close, skipping the hide-only override below.
     */
    public void closeAndFreeDialog(){
        super.close();
    }

    @Override
    public boolean close() {
        // Hides instead of disposing, so widgets and selection survive for the next show; returns
        // true even when the shell is already gone.
        if(getShell() != null && !getShell().isDisposed()){
            getShell().setVisible(false);
        }
        return true;
    }

    public void setSpecCode(String specCode) {
        this.specCode = specCode;
    }
}
