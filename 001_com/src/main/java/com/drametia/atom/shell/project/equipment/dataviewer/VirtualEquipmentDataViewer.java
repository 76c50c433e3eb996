/*
 * Shows and edits the two grouping rows that stand for sets of equipment. On a group row only the
 * equipCode column shows a value, which is the group name. Ticking the purchase box or the
 * audit-total box on a group row is pushed down to every equipment in the group, and the owning
 * project is then recalculated. setCostItem supplies the cost item used for the audit and for
 * finding the project root.
 */
package com.drametia.atom.shell.project.equipment.dataviewer;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.audit.FeeHolderAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.shell.project.equipment.VirtualEquipment;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class VirtualEquipmentDataViewer extends EasyDataViewer
{
    private CostItem item;
    
    @Override
    public Object getFieldValue(Object obj, String columnProperty)
    {
        // Rows that are not groups are read the normal way.
        if (!(obj instanceof VirtualEquipment))
        {
            return super.getFieldValue(obj, columnProperty);
        }
        
        VirtualEquipment virtualEquipment = (VirtualEquipment)obj;
        if ("equipCode".equals(columnProperty))
        {
            return virtualEquipment.getName();
        }
        // Every other column of a group row is blank.
        return "";
    }
    
    @Override
    public AbstractDataViewer.RefreshType setFieldValue(Object obj, String columnProperty, Object element)
    {
        // The checkbox value is copied into each equipment of the group; an empty or missing list
        // stops here without a refresh.
        if (columnProperty.equals("equipPurchase") && obj instanceof VirtualEquipment)
        {
            VirtualEquipment virtualEquipment = (VirtualEquipment)obj;
            List<? extends Equipment> equipments = virtualEquipment.getEquipments();
            if (CollectionUtil.isEmpty(equipments))
            {
                return AbstractDataViewer.RefreshType.NONE;
            }
            
            for (Equipment e : equipments)
            {
                e.setNeedsAddToTotal((Boolean)element);
            }
            recalc();
        }
        // 处理审计模式下勾选“计入审计价格”的处理
        if ("equipmentAudit.needAddToAuditTotal".equalsIgnoreCase(columnProperty)
                && obj instanceof VirtualEquipment)
        {
            VirtualEquipment virtualEquipment = (VirtualEquipment)obj;
            List<? extends Equipment> equipments = virtualEquipment.getEquipments();
            if (CollectionUtil.isEmpty(equipments))
            {
                return AbstractDataViewer.RefreshType.NONE;
            }
            
            // The fee holder's unchangeable SBF data is cleared before the flags change. Equipment
            // without an EquipmentAudit is skipped, and each of the others gets the flag and an
            // UPMSG_TYPE audit notice.
            IAudit audit = item.getAudit();
            if (audit instanceof FeeHolderAudit)
            {
                FeeHolderAudit holderAudit = (FeeHolderAudit)audit;
                holderAudit.clearUnchangeableSBF();
            }
            
            for (Equipment e : equipments)
            {
                EquipmentAudit equipmentAudit = e.getEquipmentAudit();
                if (equipmentAudit != null)
                {
                    equipmentAudit.setNeedAddToAuditTotal((Boolean)element);
                    e.notifyAuditCalc(IMessage.MsgType.UPMSG_TYPE);
                }
            }
            recalc();
        }
        // Any edit that gets this far asks for a full table refresh, including rows or columns
        // that neither branch handles.
        return AbstractDataViewer.RefreshType.TABLE;
    }
    
    private void recalc()
    {
        // Nothing is recalculated when there is no cost item or when its root is not a Project.
        if (item != null)
        {
            IBaseItem root = item.getRoot();
            if (root instanceof Project)
            {
                ((Project)root).calc();
            }
        }
    }
    
    public void setCostItem(CostItem costItem)
    {
        this.item = costItem;
    }
}
