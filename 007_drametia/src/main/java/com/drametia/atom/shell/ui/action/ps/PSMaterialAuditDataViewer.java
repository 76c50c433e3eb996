/*
 * Provides cell values for material audit columns by the same path as PSAuditDataViewer: a tree
 * node is unwrapped, RATIO fields go to the service and other fields are read as doubles. It adds
 * one branch for fields ending in _JC. Those values are computed from the row item together with
 * the id of the cost item currently selected in the active project detail view. A _JC value
 * therefore depends on the UI selection when the cell is read, not only on the row.
 */
package com.drametia.atom.shell.ui.action.ps;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.atom.shell.frame.views.ProjectDetailView;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.grid.dataviewer.CommonDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;

public class PSMaterialAuditDataViewer extends CommonDataViewer
{

    @Override
    public Object getFieldValue(Object obj, String fieldName)
    {
        if (obj instanceof TreeNode)
        {
            TreeNode node = (TreeNode) obj;
            obj = node.getData();
        }
        if (obj instanceof BaseItem)
        {
            BaseItem bItem = (BaseItem) obj;
            if (fieldName.endsWith("RATIO"))// 比例，取取费
            {
                IProgressSettlementService service = ServiceFactory
                        .createService(IProgressSettlementService.class);
                if (service != null)
                {
                    return service.getAuditRatio(bItem, PSConstantUtil.getPrefix(fieldName));
                }
                else
                {
                    return PSConstantUtil.getDoubleValue(bItem, fieldName);
                }
            }
            else if (fieldName.endsWith("_JC"))// 甲材设备扣款
            {
                // This branch needs an active project detail view with a selected item, because
                // both returned objects are dereferenced directly.
                ProjectDetailView view = ProjectViewUtils.getActiveProjectDetailView();
                CostItem item = view.getSelectedItem();
                long id = item.getId();
                return PSConstantUtil.getAuditJCValue(bItem, fieldName, id);
            }
            else
            {
                return PSConstantUtil.getDoubleValue(bItem, fieldName);
            }
        }
        // Rows that are not a BaseItem give no value.
        return null;
    }

}
