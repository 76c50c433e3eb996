/*
 * Combo-box cell editor for one replacement row that opens the quota selection dialog when the
 * user picks the OTHER_SELECT entry. It keeps the main panel and the row model so that the dialog
 * opens for that row; other choices are left to the base editor.
 */
package com.drametia.atom.shell.quota.batch;

import com.drametia.atom.shell.quota.batch.model.QuotaBatchReplaceModel;
import com.drametia.atom.shell.quota.batch.util.QuotaBatchReplaceUtil;
import com.drametia.basic.ui.grid.celleditor.ComboBoxCellReEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 *  <pre>
 * 定额替换下拉框编辑器 
 * </pre>
 *
 */
public class QuotaReplaceComboCellEditorEx extends ComboBoxCellReEditor {

    // 定额替换主面板
    private QuotaBatchReplaceMainComp mainComp;

    // 定额替换model
    private QuotaBatchReplaceModel model;

    /**
     * 构造函数
     *
     * @param parent
     * @param items
     */
    public QuotaReplaceComboCellEditorEx(Composite parent, String[] items, QuotaBatchReplaceMainComp mainComp,
            QuotaBatchReplaceModel model) {
        super(parent, items);
        this.mainComp = mainComp;
        this.model = model;
    }

    public QuotaBatchReplaceMainComp getMainComp() {
        return mainComp;
    }

    public void setMainComp(QuotaBatchReplaceMainComp mainComp) {
        this.mainComp = mainComp;
    }

    public QuotaBatchReplaceModel getModel() {
        return model;
    }

    public void setModel(QuotaBatchReplaceModel model) {
        this.model = model;
    }

    @Override
    public CellEditor.LayoutData getLayoutData() {
        CellEditor.LayoutData layoutData = super.getLayoutData();
        // A minimum width of zero lets the editor take the column's width instead of forcing a
        // wider combo.
        layoutData.minimumWidth = 0;
        return layoutData;
    }

    @Override
    protected Control createControl(Composite parent) {
        // The base class creates the combo held in comboBox, so the listener can only be added
        // after this call.
        super.createControl(parent);
        comboBox.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                int selection = comboBox.getSelectionIndex();
                // The index is range-checked because getSelectionIndex returns -1 when nothing is
                // selected. Only the item equal to OTHER_SELECT opens the dialog, for the model
                // given at construction or by setModel.
                if (selection < comboBox.getItemCount() && selection > -1) {
                    if (QuotaBatchReplaceMainComp.OTHER_SELECT.equals(comboBox.getItem(selection))) {

                        QuotaBatchReplaceUtil.setQuotaSelectDialog(mainComp, model);
                    }
                }
            }
        });

        return comboBox;
    }
}
