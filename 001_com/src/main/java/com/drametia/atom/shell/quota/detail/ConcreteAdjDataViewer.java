/*
 * After a condition value is written, has the owning composite rework the conditions from the
 * whole input list and search materials again; with no list given through setInputs the switch is
 * skipped but the search still runs.
 */
package com.drametia.atom.shell.quota.detail;

import com.drametia.atom.core.costlib.condition.Cond;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

import java.util.List;

/**
 * 混凝土配比换算条件表格的数据显示器:条件值改变后,砼强度变化时联动水泥种类,再按新条件重新查询材料。
 */
public class ConcreteAdjDataViewer extends EasyDataViewer {

    private QuotaConcreteAdjComposite composite;

    /** 表格中当前的全部条件 */
    private List<Cond> inputs;

    public ConcreteAdjDataViewer(QuotaConcreteAdjComposite composite) {
        this.composite = composite;
    }

    public void setInputs(List<Cond> inputs) {
        this.inputs = inputs;
    }

    @Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object value) {
        RefreshType refreshType = super.setFieldValue(obj, fieldName, value);
        // NONE means the write changed nothing; rows that are not Cond get no follow-up.
        if (refreshType == RefreshType.NONE || !(obj instanceof Cond)) {
            return refreshType;
        }
        if (inputs != null) {
            composite.swithcSNZL(composite.getTQD(inputs), inputs);
        }
        composite.doSearchMaterial();
        // TABLE redraws every row, not only the edited one.
        return RefreshType.TABLE;
    }
}
