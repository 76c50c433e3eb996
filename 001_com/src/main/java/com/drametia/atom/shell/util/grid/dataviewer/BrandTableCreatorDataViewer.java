/*
 * Handles the blank entry row of a brand table grid, where typing into any known column creates a
 * new BrandDetail. The GridItemCreator row always displays empty cells. An accepted edit adds one
 * detail to the current brandTable with that single property set and asks for a full table
 * refresh, while rejected edits leave the table as it was.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

import com.drametia.atom.cost.business.listing.BrandDetail;
import com.drametia.atom.cost.business.listing.BrandTable;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.NumberUtil;

/**
 * 类BrandTableCreatorDataViewer <br>
 */
public class BrandTableCreatorDataViewer extends EasyDataViewer {

    /**
     * Target table for new rows, which can be replaced through setBrandTable. Edits always go to
     * whichever table is set when the edit arrives.
     */
    private BrandTable brandTable;

    /**
     * 构造函数
     * 
     * @param brandTable
     */
    public BrandTableCreatorDataViewer(BrandTable brandTable) {
        this.brandTable = brandTable;
    }

    public void setBrandTable(BrandTable brandTable) {
        this.brandTable = brandTable;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drametia.basic.ui.grid.dataviewer.EasyDataViewer#getFieldValue(java.lang.Object, java.lang.String)
     */
    @Override
    public Object getFieldValue(Object obj, String fieldName) {
        // The creator row always renders empty, whatever column is asked for.
        if (obj instanceof GridItemCreator) {
            return "";
        }

        return super.getFieldValue(obj, fieldName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drametia.basic.ui.grid.dataviewer.EasyDataViewer#setFieldValue(java.lang.Object, java.lang.String,
     * java.lang.Object)
     */
    @Override
    public RefreshType setFieldValue(Object obj, String fieldName, Object element) {
        if (!(obj instanceof GridItemCreator)) {
            return RefreshType.NONE;
        }
        // Whitespace-only text gets past this check and ends up as an empty string once trimmed.
        if (element == null || element.equals("")) {
            return RefreshType.NONE;
        }
        BrandDetail brandDetail = new BrandDetail();
        // Each accepted edit appends a fresh detail. Every path that returns NONE takes it out
        // again.
        brandTable.add(brandDetail);
        // Input is trimmed, so "  Steel " is stored as "Steel".
        String newProp = element.toString().trim();
        if ("name".equalsIgnoreCase(fieldName)) {
            brandDetail.setName(newProp);
            return RefreshType.TABLE;
        } else if ("mspec".equalsIgnoreCase(fieldName)) {
            brandDetail.setMspec(newProp);
            return RefreshType.TABLE;
        } else if ("brandName".equalsIgnoreCase(fieldName)) {
            brandDetail.setBrandName(newProp);
            return RefreshType.TABLE;
        } else if ("factory".equalsIgnoreCase(fieldName)) {
            brandDetail.setFactory(newProp);
            return RefreshType.TABLE;
        } else if ("calcUnit".equalsIgnoreCase(fieldName)) {
            brandDetail.setCalcUnit(newProp);
            return RefreshType.TABLE;
        } else if ("price".equalsIgnoreCase(fieldName)) {
            // Non-numeric price text, or a price equal to the fresh detail's default, adds no row.
            double price;
            try {
                // For example, "12.5" parses and is compared with the fresh detail's default
                // price, while "abc" throws and the added detail is removed.
                price = Double.valueOf(newProp);
            } catch (NumberFormatException e) {
                brandTable.remove(brandDetail);
                return RefreshType.NONE;
            }
            if (NumberUtil.sameDouble(price, brandDetail.getPrice())) {
                brandTable.remove(brandDetail);
                return RefreshType.NONE;
            }
            brandDetail.setPrice(price);
            return RefreshType.TABLE;
        } else if ("optionalBrandName".equalsIgnoreCase(fieldName)) {
            brandDetail.setOptionalBrandName(newProp);
            return RefreshType.TABLE;
        } else if ("optionalFactory".equalsIgnoreCase(fieldName)) {
            brandDetail.setOptionalFactory(newProp);
            return RefreshType.TABLE;
        } else if ("remark".equalsIgnoreCase(fieldName)) {
            brandDetail.setRemark(newProp);
            return RefreshType.TABLE;
        }

        // An unknown column name falls through here and undoes the append.
        brandTable.remove(brandDetail);
        return RefreshType.NONE;
    }
}
