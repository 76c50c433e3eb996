/*
 * Shows work-content strings in a single-column, headerless table that fills the composite.
 * refresh clears the table and adds one row for each string.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

import org.eclipse.nebula.widgets.opal.dynamictablecolumns.DynamicTable;
import org.eclipse.nebula.widgets.opal.dynamictablecolumns.DynamicTableColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

/**
 *  工作内容表
 */
public class WorkContentTableComposite extends HComposite {
    /**
     * 工作内容表
     */
    private DynamicTable tblDyn;

    /**
     * @param parent the parent composite
     * @param style the style
     */
    public WorkContentTableComposite(Composite parent, int style) {
        super(parent, style);

        // 添加Fill
        setLayout(new FillLayout());

        createTableComposite(this);
    }

    /**
     * 创建工作内容表格区
     * @param parent
     */
    private void createTableComposite(Composite parent) {
        // One row can be selected at a time, highlighted across its full width.
        final int style = SWT.SINGLE | SWT.FULL_SELECTION;

        // 创建表格
        tblDyn = new DynamicTable(parent, style);

        // 设置基本属性
        tblDyn.setHeaderVisible(false);

        tblDyn.setLinesVisible(false);

        // Uses the uneditable-text background color to mark the table as read-only.
        tblDyn.setBackground(ColorUtils.COLOR_CONTROL_TEXT_UNEDITABLE);

        // 第1列
        final DynamicTableColumn tblcId = new DynamicTableColumn(tblDyn, SWT.NONE);

        tblcId.setText("Name");

        // The percentage width makes the single column span the whole table.
        tblcId.setWidth("100%");

    }

    public void refresh(List<String> workContents) {
        // Clearing first means a null or empty list leaves an empty table.
        removeAll();
        if (CollectionUtil.isEmpty(workContents)) {
            return;
        }
        for (String workContent : workContents) {
            final TableItem item = new TableItem(tblDyn, SWT.NONE);
            // Rows follow the list order, one string per row.
            item.setText(new String[] { workContent });
        }
    }

    public void removeAll() {
        tblDyn.removeAll();
    }

    /**
     * @return the tblDyn
     */
    public DynamicTable getTblDyn() {
        return tblDyn;
    }


}
