/*
 * Builds the group rows for the equipment grid in a fixed order: first the one from
 * getMateEquipments, then the one from getUserEquipments. A null list gives an empty result, so no
 * group rows are shown.
 */
package com.drametia.atom.shell.project.equipment.dataviewer;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.atom.shell.project.equipment.VirtualEquipment;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 生成虚拟设备
 */
public class VirtualEquipmentGenerator
{
    public List<VirtualEquipment> genVirtualEquipments(EquipmentList equipmentList, CostItem item)
    {
        List<VirtualEquipment> result = CollectionUtil.createList();
        if (equipmentList == null)
        {
            return result;
        }
        
        // Each group gets its children from the matching getter of the equipment list.
        VirtualEquipment temp = new VirtualEquipment();
        temp.setName("人材机中的设备");
        temp.setEquipments(equipmentList.getMateEquipments());
        result.add(temp);
        
        temp = new VirtualEquipment();
        temp.setName("用户添加的设备");
        temp.setEquipments(equipmentList.getUserEquipments());
        result.add(temp);
        
        return result;
    }
}
