/*
 * Turns text typed into the special creator row of the equipment grid into a new user equipment.
 * setCostItem must be called first, because the cost item is handed to EquipCompositeCtrl when the
 * equipment is added. The composite is then refreshed directly, so the viewer itself asks for no
 * refresh.
 */
package com.drametia.atom.shell.project.equipment.dataviewer;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.atom.shell.project.equipment.EquipCompositeCtrl;
import com.drametia.atom.shell.project.equipment.EquipmentComposite;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

/**
 * 用于处理 UserEquipCreator这个特殊的行
 */
public class UserEquipCreatorDataViewer extends EasyDataViewer
{
    private CostItem costItem;
    
    private EquipmentComposite equipmentComposite;

    public UserEquipCreatorDataViewer(EquipmentComposite equipmentComposite)
    {
        this.equipmentComposite = equipmentComposite;
    }

    public void setCostItem(CostItem costItem)
    {
        this.costItem = costItem;
    }

    @Override
    public AbstractDataViewer.RefreshType setFieldValue(Object obj, String columnProperty, Object element)
    {
        // Edits are ignored when they are not text, are blank after trimming, or are not on a
        // GridItemCreator row.
        if (!(element instanceof String))
        {
            return AbstractDataViewer.RefreshType.NONE;
        }
        
        String content = ((String)element).trim();
        if ("".equals(content))
        {
            return AbstractDataViewer.RefreshType.NONE;
        }
        if (!(obj instanceof GridItemCreator))
        {
            return AbstractDataViewer.RefreshType.NONE;
        }

        UserEquipment newUserEquip = new UserEquipment();
        // Only the column being edited is filled in: equipCode sets the device code and equipName
        // sets the name.
        if ("equipCode".equals(columnProperty))
        {
            newUserEquip.setDeviceCode(content);
        }
        if ("equipName".equals(columnProperty))
        {
            newUserEquip.setName(content);
        }
        EquipCompositeCtrl ctrl = new EquipCompositeCtrl(costItem);
        ctrl.addUserEquip(newUserEquip);
        equipmentComposite.refresh();
        return AbstractDataViewer.RefreshType.NONE;
    }
}
