/*
 * Grid data viewer that takes over edits of the "zbTempName" field and passes every other field to
 * EasyDataViewer. A changed template name is applied with YJBAHelper.changeTZTemp, and then the
 * listener given to the constructor is told about the item. The listener may be null.
 */
package com.drametia.atom.shell.yjba17v2_0;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.shell.yjba.IYJBAUnitSelectListener;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.bid.helper.YJBAHelper;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

public class YJBAProjectDataviewer extends EasyDataViewer {
    private IYJBAUnitSelectListener unitChangeListener;


    public YJBAProjectDataviewer(IYJBAUnitSelectListener unitChangeListener) {
        this.unitChangeListener=unitChangeListener;
    }

    /**
     * Pure pass-through; reads are not treated specially.
     */
    @Override
    public Object getFieldValue(Object obj, String fileName) {
        return super.getFieldValue(obj, fileName);
    }

    @Override
    public AbstractDataViewer.RefreshType setFieldValue(Object obj, String fileName, Object element) {
        if (StringUtil.sameStr(fileName, "zbTempName")) {
            String newValue = (String) element;
            // A null edit value means nothing was chosen, so the grid is left as it is.
            if (newValue==null)return AbstractDataViewer.RefreshType.NONE;
            CostItem curCostItem=(CostItem)obj;
            String curTempName=YJBAHelper.getTempName(curCostItem);
            // The new name is normalised with transTempName before comparing, so picking the
            // current template again is a no-op.
            if (StringUtil.sameStr(YJBAHelper.transTempName(newValue), curTempName)) {
                return AbstractDataViewer.RefreshType.NONE;
            }
            // A dotted name whose last segment equals the current name also counts as unchanged;
            // for example "a.b" against current "b" returns NONE. One segment alone is not enough
            // for this check.
            String[] selTmpNms = newValue.split("\\.");
            if (!CollectionUtil.isEmpty(selTmpNms) && selTmpNms.length >= 2 && StringUtil.sameStr(selTmpNms[selTmpNms.length - 1], curTempName)) {
                return AbstractDataViewer.RefreshType.NONE;
            }
            YJBAHelper.changeTZTemp(curCostItem,newValue);
            // The listener reloads the features for the edited item, because the template change
            // replaces its feature items.
            if (unitChangeListener!=null){
                unitChangeListener.unitSelectChange(curCostItem);
            }
            // ROW asks the grid to redraw only the edited row.
            return AbstractDataViewer.RefreshType.ROW;
        } else {
            return super.setFieldValue(obj, fileName,element);
        }
    }
}
