/*
 * Cell editing rules for the price-difference material grid. Only the selected, jsPrice, fxCoef
 * and standardPrice columns can be edited, and only for non-reverse materials already flagged for
 * adjustment while a project is active. A new jsPrice is stored through the settlement service and
 * the row's adjusted price is recomputed; every other column falls back to the parent class.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.cost.business.util.ReverseCLFUtil;
import com.drametia.atom.shell.project.intf.IMateEditingSupport;
import com.drametia.atom.shell.project.material.materialcomposite.MaterialEdtingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

public class PSMaterialTJEdtingSupport extends MaterialEdtingSupport implements IMateEditingSupport
{

    private IProgressSettlementService ps = ServiceFactory.createService(IProgressSettlementService.class);
    private PSMatrtialUpdateHandler updateMaterialHandler = new PSMatrtialUpdateHandler();

    public PSMaterialTJEdtingSupport(GridTreeViewer viewer, String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers, MaterialComposite materialComposite)
    {
        super(viewer, fieldName, dataViewers, materialComposite);
    }

    @Override
    public boolean canEdit(Object element)
    {
        // The cast comes before the column check, so every element reaching here is treated as a
        // Material.
        if (ReverseCLFUtil.isReverseMate((Material)element)) {
            return false;
        }

        if (!StringUtil.sameStr("selected", getFieldName()) && !StringUtil.sameStr("jsPrice", getFieldName())
            && !StringUtil.sameStr("fxCoef", getFieldName()) && !StringUtil.sameStr("standardPrice", getFieldName())) {
            return false;
        }

        Material mate = (Material)element;
        Project project = ProjectHelperManager.getInstance().getActiveProject();
        if (project == null) {
            return false;
        }

        // The adjust flag gates all four columns, including selected.
        return ps.isAdjustPrice(mate);
    }

    @Override
    public void setValue(Object element, Object value)
    {
        if (value == null) {
            return;
        }

        if ("jsPrice".equals(getFieldName())) {
            Material material = (Material)element;

            // Text that is not a number is ignored, and the old price stays.
            if (!NumberUtil.isDouble((String)value)) {
                return;
            }

            // Rounded with FuncMath.roundFloatTo before comparing, so input equal to the stored
            // price after rounding changes nothing, the source included.
            double jsValue = FuncMath.roundFloatTo(Double.valueOf((String)value), -6);
            if (jsValue == ps.getJSPrice(material)) {
                return;
            }

            ps.setJSPrice(material, jsValue);
            // A typed price sets the source to 自行询价, replacing whatever source the material had.
            ps.setJsSource(material, "自行询价");

            // The adjusted price is recomputed from the new price, then only this row is
            // refreshed.
            updateMaterialHandler.updateMateTJPrice(material);

            gridTreeViewer.refresh(element);
            return;
        }

        super.setValue(element, value);
    }

}
