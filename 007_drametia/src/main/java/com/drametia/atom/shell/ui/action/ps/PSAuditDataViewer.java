/*
 * Supplies grid cell values for audit columns. A tree node is first unwrapped to its data item.
 * Fields ending in RATIO are fetched from the progress-settlement service as audit ratios, and
 * every other field of a BaseItem is read as a double through PSConstantUtil.
 */
package com.drametia.atom.shell.ui.action.ps;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.ps.service.impl.PSConstantUtil;
import com.drametia.basic.ui.grid.dataviewer.CommonDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;

/**
 * 报审录入数据接口
 *
 */
public class PSAuditDataViewer extends CommonDataViewer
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
                    // The ratio is looked up by the prefix that PSConstantUtil.getPrefix takes
                    // from the field name. When no service exists, the code falls back to a plain
                    // field read.
                    return service.getAuditRatio(bItem, PSConstantUtil.getPrefix(fieldName));
                }
                else
                {
                    return PSConstantUtil.getDoubleValue(bItem, fieldName);
                }
            }
            else
            {
                return PSConstantUtil.getDoubleValue(bItem, fieldName);
            }
        }
        // Rows that are not a BaseItem give no value; this covers null and nodes holding other
        // data.
        return null;
    }

}
