/*
 * A radio-button panel for choosing one sheet from the inherited lstSheet list. The constructor
 * builds one radio per sheet, marks the first as selected and sets selectSheet to that first
 * sheet. When the user picks another radio, doTemplateChangeAction receives that button's Sheet;
 * the base version only records it in selectSheet, and subclasses may override it to react.
 * Subclasses also supply the key listener attached to every radio.
 */
package com.drametia.atom.shell.exportei.composite;

import com.drametia.mole.commonservice.jjzb.model.Sheet;
import com.drametia.support.tools.CollectionUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * 设置工程特性模板选择面板
 * 
 * 
 */
public abstract class ExportEITypeComposite extends SimpleExportEITypeComposite {

    public ExportEITypeComposite(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        // The group is built inside the constructor, so lstSheet must already be filled by the
        // superclass constructor. buildKeyListener also runs here, before any subclass field
        // initializers.
        this.createtEITemplateTypeGroup(this);
    }

    /**
     * 创建 经济指标模板选择面板的组件
     * @param parent
     */
    private void createtEITemplateTypeGroup(Composite parent) {
        Group grpTemplateType = new Group(parent, SWT.NONE);
        grpTemplateType.setText("选择经济指标类型");
        GridLayout glGrpTemplateType = new GridLayout(2, true);
        glGrpTemplateType.marginWidth = 10;
        glGrpTemplateType.marginHeight = 25;
        glGrpTemplateType.horizontalSpacing = 10;
        glGrpTemplateType.verticalSpacing = 25;
        grpTemplateType.setLayout(glGrpTemplateType);
        // With a null or empty lstSheet the group stays empty and selectSheet is left unchanged.
        if (!CollectionUtil.isEmpty(lstSheet)) {
            for (int i = 0; i < lstSheet.size(); i++) {
                Sheet sheet = lstSheet.get(i);
                Button btnTemplateType = new Button(grpTemplateType, SWT.RADIO);
                btnTemplateType.setText(sheet.getName());
                // The Sheet is stored on the button so the selection handler can get it back from
                // the event widget.
                btnTemplateType.setData(sheet);
                // Only index 0 starts selected, matching the selectSheet assignment after the
                // loop.
                btnTemplateType.setSelection(i==0);
                // A new listener is built per button, so buildKeyListener runs once for each
                // sheet.
                btnTemplateType.addKeyListener(buildKeyListener());
                // 设置选择事件侦听
                btnTemplateType.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                    	// SWT notifies radio buttons on deselection as well as selection, so only
                    	// the button that is now selected is acted on.
                    	if (((Button)e.widget).getSelection()) {
                    		doTemplateChangeAction((Sheet)e.widget.getData());
                    	}
                    }
                });
            }
            selectSheet = lstSheet.get(0);
        }
    }
    
    /**
     * Called during construction of this class, before subclass constructors run.
     */
    protected abstract KeyAdapter buildKeyListener();

    /**
     * Overriders should keep setting selectSheet, or call super, so it keeps tracking the chosen
     * radio.
     */
    protected void doTemplateChangeAction(Sheet sheet) {
    	selectSheet = sheet;
    }
}
