/*
 * Shows a resizable dialog that embeds a material selection composite with its own Select and
 * Close buttons, and passes the first selected material to an ISelectionDialogReceiver before
 * closing. createDialogArea builds the composite first, then the buttons, then calls
 * initSelection. initSelection gives the composite the same receiver and, when a material was
 * supplied, asks the composite to locate it. The standard button bar is suppressed, so the two
 * custom buttons are the only dialog actions. The composite's close hook is redirected to close
 * this dialog.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.shell.listingconv.query.MaterialSelectComposite;
import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.mole.resourcemanager.define.ShareIcons;
import com.drametia.support.tools.CollectionUtil;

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
import org.eclipse.swt.widgets.Shell;

/**
 * 用途：材料选择
 */
public class MaterialSelectDialog extends CommonDialog {

    /** 接收选择结果的对象 */
    private ISelectionDialogReceiver cgjxCmp;
    /** 材料选择组合控件 */
    private MaterialSelectComposite materialComposite;
    
    /** 需要定位的材料 */
    private Material material;
    /**
     * @param composite 接收选择材料的组合控件
     * @param material 需要定位的材料
     * @param parentShell
     */
    public MaterialSelectDialog(ISelectionDialogReceiver composite, Material material, Shell parentShell) {
        super(parentShell);
        this.material = material;
        cgjxCmp = composite;
    }

    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout());
        
        // The anonymous subclass overrides the composite's close hook, so whenever the composite
        // closes itself, the whole dialog closes instead of leaving an empty shell.
        materialComposite = new MaterialSelectComposite(container, SWT.NONE){
            protected void close() {
                MaterialSelectDialog.this.close();
            }
        };
        
        this.createButtons(container);
        // initSelection dereferences materialComposite, so it must run after the composite is
        // constructed above; calling it earlier would throw a NullPointerException.
        initSelection();
        return container;
    }
    
    private void createButtons(Composite parent){
        Composite btnCmp = new Composite(parent, SWT.END);
        btnCmp.setLayout(new GridLayout(2, false));
        btnCmp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        
        Button btnConvert = new Button(btnCmp, SWT.NONE);
        btnConvert.setText(" 选 择 ");  
        btnConvert.setImage(ShareIcons.getIcons("InsertSelect.png"));    
        btnConvert.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                List<Object> selections = materialComposite.getSelection();
                // With no selection the dialog shows a hint and stays open, so the receiver is
                // never called with a missing material.
                if (CollectionUtil.isEmpty(selections)) {
                    DialogAssistant.openInfomation("请选择需要的材料");
                    return;
                }
                // Only the first selected element is handed over, even if the composite returns
                // several; the second argument is passed as null.
                cgjxCmp.insertSelection(selections.get(0), null);
                close();
            }
        });
        
        Button btnCancel = new Button(btnCmp, SWT.NONE);
        btnCancel.setText(" 关 闭 ");
        btnCancel.setImage(ShareIcons.getIcons("关闭s.png"));
        btnCancel.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                close();
            }
        });
    }
    
    private void initSelection() {
        // The composite gets the same receiver as the Select button, so selections made inside the
        // composite reach the same target.
        materialComposite.setSelectionDialogReceiver(cgjxCmp);
        if (material != null) {
            materialComposite.locateMaterial(material);
        }
    }

    protected Point getInitialSize() {
        return new Point(850, 480);
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("选择材料");
    }

    /**
     * Returning null suppresses the inherited OK/Cancel bar; the buttons built in createButtons
     * replace it.
     */
    protected Control createButtonBar(Composite parent) {
        return null;
    }
    
    @Override
    protected boolean isResizable() {
        return true;
    }

}
