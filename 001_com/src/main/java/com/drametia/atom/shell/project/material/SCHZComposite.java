/*
 * Grid panel, laid out by SCHZSchema.xml, that lists material tag items for a cost item.
 * setCostItem finds the owning Project, either the item itself or its root, and only then asks
 * MateTagUtil for recalculated tag items; otherwise the grid is emptied. setDataViewer installs a
 * viewer that blanks the qty column for items whose unit is 元.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.MateTagItem;
import com.drametia.atom.cost.business.listing.MateTagUtil;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class SCHZComposite extends BaseGridComposite {

    public SCHZComposite(Composite parent, int style) {
        super(parent, "SCHZSchema.xml", style);
    }

    /**
     * 重置DataViewer
     */
    public void setDataViewer() {
        // Replaces the viewer for MateTagItem rows; other fields use EasyDataViewer's default
        // lookup.
        columnGenerator.registDataViewer(MateTagItem.class, new EasyDataViewer() {
            @Override
            public Object getFieldValue(Object obj, String fieldName) {
                if (obj instanceof MateTagItem && "qty".equals(fieldName)) {
                    if ("元".equals(((MateTagItem) obj).getUnit())) {
                        return "";
                    }
                    return ((MateTagItem) obj).getQty();
                }
                return super.getFieldValue(obj, fieldName);
            };
        });
    }

    public void setCostItem(CostItem costItem) {
        // Clears the selection first so no row from the previous input stays selected.
        grid.deselectAll();
        if (costItem == null) {
            setInput(null);
            return;
        }
        List<MateTagItem> mateTags = null;
        Project project = null;
        if (costItem instanceof Project) {
            project = (Project) costItem;
        } else {
            IBaseItem root = costItem.getRoot();
            if (root instanceof Project) {
                project = (Project) root;
            }
        }
        // If neither the item nor its root is a Project, mateTags stays null and the grid is
        // cleared, just as for a null cost item; the recalculation uses costItem, not the project.
        if (project != null) {
            mateTags = MateTagUtil.reCalcLCTypeQty(costItem);
        }
        setInput(mateTags);

    }

}
