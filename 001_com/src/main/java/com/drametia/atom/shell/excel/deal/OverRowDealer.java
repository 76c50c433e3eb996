/*
 * Handles continuation rows. The row's name text is appended to the last item in the context. For
 * a Listing, the feature column text is also parsed and appended as features. For a Quota only the
 * name is extended, and only when quota properties are to stay. Any other item, or no item, is
 * left untouched, and dealAllDataGot has nothing to do.
 */
package com.drametia.atom.shell.excel.deal;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.excel.FeatureUtil;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;

import org.apache.poi.ss.usermodel.Row;

public class OverRowDealer implements IRowDealer {
    /**
     * Replaced in the constructor by the negation of config.isChangeQuotaProp().
     */
    private boolean stayQuotaProp = true;

    public OverRowDealer(SpecialExcelImportConfig config) {
        stayQuotaProp = !config.isChangeQuotaProp();
    }

    @Override
    public void dealAllDataGot(SheetContext context) {

    }

    @Override
    public void dealRow(Row row, SheetContext context) {
        // A null last item fails both instanceof checks, so the row is ignored.
        CostItem item = context.getLastItem();
        String name = HSSFUtil.getCellValueAsString(row, context.getNameIndex());
        if (item instanceof Listing) {
            Listing listing = (Listing) item;
            // Joined with no separator, so "Brick wall" plus " M5" gives "Brick wall M5" only
            // because the row's text begins with a space.
            listing.setName(listing.getName() + name);
            String featureStr = HSSFUtil.getCellValueAsString(row, context.getFeatureIndex());
            String[] featureStrs = FeatureUtil.extractFeatures(featureStr);
            FeatureUtil.appendListingFeature(listing, featureStrs, 0);
        } else if (stayQuotaProp && item instanceof Quota) {
            Quota quota = (Quota) item;
            quota.setName(quota.getName() + name);
        }
    }
}
