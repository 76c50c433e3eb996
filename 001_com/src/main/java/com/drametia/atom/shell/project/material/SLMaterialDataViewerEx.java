/*
 * Data viewer that adds the isZD field to material rows and uses MaterialDataViewerEx for every
 * other field and row type. Reading isZD returns isZDItem. Writing is ignored for non-main
 * materials; for main ones it sets the flag, sends an up message and recalculates the active
 * project.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewerEx;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.support.tools.StringUtil;

public class SLMaterialDataViewerEx extends MaterialDataViewerEx {
    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        if (!(obj instanceof Material)) {
            return super.getFieldValue(obj, fieldName);
        }
        Material material = (Material) obj;
        if (StringUtil.sameStr(fieldName, "isZD")) {
            return material.isZDItem();
        }

        return super.getFieldValue(obj, fieldName);
    }

    @Override
    public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fieldName, Object element) {
        if (!(obj instanceof Material)) {
            return super.setFieldValue(obj, fieldName, element);
        }
        Material material = (Material) obj;
        if (!material.isMainMate() && StringUtil.sameStr(fieldName, "isZD")) {
            // Only the cell is refreshed, so the checkbox redraws with its unchanged value.
            return AbstractDataViewer.RefreshType.CELL; // 不可编辑
        }
        if (StringUtil.sameStr(fieldName, "isZD")) {
            // The cast expects the check column to pass a Boolean value.
            material.setZD((Boolean) element);
            Project project = ProjectViewUtils.getActiveProject();
            // With no active project, the flag is stored but there is no notification or
            // recalculation, and the whole table still refreshes.
            if (project == null)
                return AbstractDataViewer.RefreshType.TABLE;
            // Listeners are notified before project.calc runs.
            material.notify(material, IMessage.MsgType.UPMSG_TYPE);
            project.calc();
            return AbstractDataViewer.RefreshType.TABLE;
        }
        return super.setFieldValue(obj, fieldName, element);

    }
}
