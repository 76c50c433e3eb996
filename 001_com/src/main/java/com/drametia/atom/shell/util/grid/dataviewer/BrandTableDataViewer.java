/*
 * Edits existing BrandDetail rows in a brand table grid. Text fields are written only when the
 * trimmed input differs from the stored value, checked by isChanged, and price only when it parses
 * and differs numerically. Each real change marks the active project dirty and requests a full
 * table refresh. Any other object, unknown column or unchanged value returns NONE and leaves the
 * row untouched.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.cost.business.listing.BrandDetail;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.NumberUtil;

/**
 * 类BrandTableDataViewer <br>
 */
public class BrandTableDataViewer extends EasyDataViewer {

    /*
     * (non-Javadoc)
     * 
     * @see com.drametia.basic.ui.grid.dataviewer.EasyDataViewer#setFieldValue(java.lang.Object, java.lang.String,
     * java.lang.Object)
     */
    @Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
        // Objects that are not BrandDetail skip every branch and fall through to the final NONE.
        // Unlike other viewers here, this one never delegates to super.
        if (obj instanceof BrandDetail) {
            BrandDetail brandDetail = (BrandDetail) obj;
            // The value is converted to text and trimmed before any comparison, so "abc " over
            // "abc" counts as unchanged.
            String newProp = element.toString().trim();
            // When a column matches but isChanged is false, the else-if chain moves on, finds no
            // other match and ends at NONE.
            if ("name".equalsIgnoreCase(fieldName) && isChanged(newProp, brandDetail.getName())) {
                brandDetail.setName(newProp);
                // The dirty flag is set only after a real change, so retyping the same value does
                // not mark the project modified.
                ProjectViewUtils.setActiveDirty(true);
                return RefreshType.TABLE;
            } else if ("mspec".equalsIgnoreCase(fieldName) && isChanged(newProp, brandDetail.getMspec())) {
                brandDetail.setMspec(newProp);
                ProjectViewUtils.setActiveDirty(true);
                return RefreshType.TABLE;
            } else if ("brandName".equalsIgnoreCase(fieldName) && isChanged(newProp, brandDetail.getBrandName())) {
                brandDetail.setBrandName(newProp);
                ProjectViewUtils.setActiveDirty(true);
                return RefreshType.TABLE;
            } else if ("factory".equalsIgnoreCase(fieldName) && isChanged(newProp, brandDetail.getFactory())) {
                brandDetail.setFactory(newProp);
                ProjectViewUtils.setActiveDirty(true);
                return RefreshType.TABLE;
            } else if ("calcUnit".equalsIgnoreCase(fieldName) && isChanged(newProp, brandDetail.getCalcUnit())) {
                brandDetail.setCalcUnit(newProp);
                ProjectViewUtils.setActiveDirty(true);
                return RefreshType.TABLE;
            } else if ("price".equalsIgnoreCase(fieldName)) {
                // Price skips isChanged and compares with NumberUtil.sameDouble instead.
                // Non-numeric or empty text is rejected without changing the row.
                double price;
                try {
                    price = Double.valueOf(newProp);
                } catch (NumberFormatException e) {
                    return RefreshType.NONE;
                }
                // Equal prices return NONE so the project is not marked dirty. For example, "10"
                // over a stored 10.0 is the same.
                if (NumberUtil.sameDouble(price, brandDetail.getPrice())) {
                    return RefreshType.NONE;
                }
                brandDetail.setPrice(price);
                ProjectViewUtils.setActiveDirty(true);
                return RefreshType.TABLE;
            } else if ("optionalBrandName".equalsIgnoreCase(fieldName) && isChanged(newProp, brandDetail.getOptionalBrandName())) {
                brandDetail.setOptionalBrandName(newProp);
                ProjectViewUtils.setActiveDirty(true);
                return RefreshType.TABLE;
            } else if ("optionalFactory".equalsIgnoreCase(fieldName) && isChanged(newProp, brandDetail.getOptionalFactory())) {
                brandDetail.setOptionalFactory(newProp);
                ProjectViewUtils.setActiveDirty(true);
                return RefreshType.TABLE;
            } else if ("remark".equalsIgnoreCase(fieldName) && isChanged(newProp, brandDetail.getRemark())) {
                brandDetail.setRemark(newProp);
                ProjectViewUtils.setActiveDirty(true);
                return RefreshType.TABLE;
            }
        }

        return RefreshType.NONE;
    }

    /**
     * 根据用户输入判断当列是否发生改变 <br>
     * 
     * @param newString
     * @param origString
     * @return 是否发生改变
     */
    private boolean isChanged(String newString, String origString) {
        // A null stored value and an empty entry count as the same: null with "" gives false, and
        // null with "x" gives true.
        if (origString == null) {
            if (newString.equals("")) {
                return false;
            }
            return true;
        }
        // A comparison that keeps case, so "abc" over "ABC" counts as a change.
        if (newString.equals(origString)) {
            return false;
        }
        return true;
    }
}
