/*
 * Cell editing for the settlement-price column of the progress-settlement material grid; other
 * columns keep the MaterialEdtingSupport behaviour.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.ps.service.IProgressSettlementService;
import com.drametia.atom.shell.project.intf.IMateEditingSupport;
import com.drametia.atom.shell.project.material.materialcomposite.MaterialEdtingSupport;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;

import java.util.Map;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;

/**
 * PS模式材料单价单元编辑
 *
 */

public class PSMaterialEdtingSupport extends MaterialEdtingSupport implements IMateEditingSupport {

    /** 进度结算服务 */
    private IProgressSettlementService ps = ServiceFactory.createService(IProgressSettlementService.class);

    /** 材料统一处理 */
    private PSMatrtialUpdateHandler updateMaterialHandler = new PSMatrtialUpdateHandler();

    /**
     * 构造函数
     *
     * @param gridTreeViewer 材料价格表格视图
     * @param fieldName 该列的字段名称
     * @param dataViewers 数据显示类列表
     * @param materialComposite 工料组件
     */
    public PSMaterialEdtingSupport(GridTreeViewer gridTreeViewer, String fieldName,
            Map<Class<?>, AbstractDataViewer> dataViewers, MaterialComposite materialComposite)
    {
        super(gridTreeViewer, fieldName, dataViewers, materialComposite);
    }

    /**
     * Returns false for every element, so this support opens no cell editor.
     */
    @Override
    public boolean canEdit(Object element) {
        return false;
    }


    @Override
    public void setValue(Object element, Object value) {
        // A null value is ignored; nothing is stored or recalculated.
        if (value == null) {
        return;
        }
        if("jsPrice".equals(getFieldName())) {
            Material material = (Material) element;
            // value must be a numeric string, since Double.valueOf throws on other text; it is
            // rounded with precision -6 before storing. The TJ price update and recalc follow the
            // store, and refreshing the element redraws its row with the new figures.
            ps.setJSPrice(material,FuncMath.roundFloatTo(Double.valueOf((String)value),-6));
            updateMaterialHandler.updateMateTJPrice(material);
            recalc(material);
            gridTreeViewer.refresh(element);
        }else {
            super.setValue(element, value);
        }
    }
}
