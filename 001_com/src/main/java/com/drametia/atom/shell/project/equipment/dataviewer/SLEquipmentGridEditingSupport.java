/*
 * Equipment grid editing support that lets every user equipment row be edited and turns off cell
 * editing for the "isZD" field; all other behaviour comes from EquipmentGridEditingSupport.
 */
package com.drametia.atom.shell.project.equipment.dataviewer;

import com.drametia.atom.shell.util.inf.ISelectionDialogReceiver;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.widgets.grid.Grid;

/**
 * 设备编辑支持类，继承 EquipmentGridEditingSupport，并重写如下方法
 * 	(1) canEditUserEquip
 * 	(2) getCellEditor
 */
public class SLEquipmentGridEditingSupport extends EquipmentGridEditingSupport
{
    public SLEquipmentGridEditingSupport(GridTreeViewer gridTreeViewer, String fieldName,
            Map<Class<?>, AbstractDataViewer> mapDataViewers, Grid grid, ISelectionDialogReceiver dialogReceiver)
    {
        super(gridTreeViewer, fieldName, mapDataViewers, grid, dialogReceiver);
    }

    @Override
    protected boolean canEditUserEquip(Object element)
    {
        // Returns true for any element, so this check never locks a user equipment row.
        return true;
    }
    
    @Override
    public CellEditor getCellEditor(Object element)
    {
        if (StringUtil.sameStr(getFieldName(), "isZD"))
        {
            // A null editor leaves this column's cells uneditable on every row.
            return null;
        }
        return super.getCellEditor(element);
    }
}
