/*
 * Supplies a date-picker cell editor for one column of the material tree grid. The editor is built
 * on the first request and that same instance is then reused for every row. Reading and writing
 * the cell value are left to the DefaultEditingSupport base class.
 */
package com.drametia.atom.shell.project.material.materialcomposite;

import com.drametia.basic.ui.grid.celleditor.DateChooserComboCellEditorEx;
import com.drametia.basic.ui.grid.celleditor.DefaultEditingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

/**
 * 材料机械详细组合图 日期编辑
 *
 */
public class MaterialDateEdittingSupport extends DefaultEditingSupport {
    /** 弹出日期编辑框Cell */
    private CellEditor datePickerCellEditor;


    /**
     * 构造
     *
     * @param gridTreeViewer 表格树查看器
     * @param fieldName 字段名
     * @param mapDataViewers 公共表格查看器
     * @wbp.parser.constructor
     */
    public MaterialDateEdittingSupport(GridTreeViewer gridTreeViewer, String fieldName,
            Map<Class<?>, AbstractDataViewer> mapDataViewers) {
        super(gridTreeViewer, fieldName, mapDataViewers);
    }

    @Override
    public CellEditor getCellEditor(Object element) {
        // The editor is created against the inherited grid only when first asked for, so all rows
        // share one editor.
        if (datePickerCellEditor == null) {
            //增加日期选择编辑器
            datePickerCellEditor = new DateChooserComboCellEditorEx(getGrid());
        }
        return datePickerCellEditor;
    }
}
