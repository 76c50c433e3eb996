/*
 * Reads section rows into Caption objects and, after all rows are read, removes listings found
 * under those captions from the tree. dealRow builds a caption from the code, name, unit and
 * quantity cells and makes it the current caption. dealAllDataGot acts only for quota-pricing
 * owners that have both captions and added listings. It deletes every listing found below each
 * caption at its level and stores in the context those that were not in the added list.
 */
package com.drametia.atom.shell.excel.deal;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.CalcUtil;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;

/**
 * 节的信息
 *
 */
public class SectionRowDealer implements IRowDealer {

    public void dealRow(Row row, SheetContext context) {
        String code = HSSFUtil.getCellValueAsString(row, context.getCodeIndex()).trim();
        String captionName = HSSFUtil.getCellValueAsString(row, context.getNameIndex()).trim();
        String unit = HSSFUtil.getCellValueAsString(row, context.getUnitIndex());
        String qty = HSSFUtil.getCellValueAsString(row, context.getQtyIndex());

        Caption found = new Caption();

        found.setName(captionName);
        found.setCalcUnit(unit);
        found.setQty(qty);
        // Level is the count of dot-separated parts: "1.2.3" gives 3, "1" gives 1, and an empty
        // code still gives 1 because splitting an empty string yields one element.
        found.setLevel(code.split("\\.").length);

        context.addSection(found);
        context.setCurrentCaption(found);

    }


    public void dealAllDataGot(SheetContext context) {
        CostItem owner = context.getListingOwner();
        // 不是定额计价的话，退出
        if (!CostItemUtil.isQuotaPricingType(owner))
            return;

        List<Caption> captions = context.getCaptions();

        List<Listing> listings = context.getListingsAdded();

        // 找不到相关节的信息
        if (CollectionUtil.isEmpty(captions)) {
            return;
        }

        // 找不到相关清单信息
        if (CollectionUtil.isEmpty(listings)) {
            return;
        }


        List<Listing> delListings = new ArrayList<Listing>();
        for (Caption caption : captions) {
            List<Listing> items = deleteListings(caption, listings);

            if (CollectionUtil.isEmpty(items)) {
                continue;
            }

            delListings.addAll(items);

        }

        // Overwrites the context's deleted-listings record with the combined list, which may be
        // empty.
        context.setListingsDeled(delListings);

    }


    /**
     *
     * @param caption
     * @param listings
     * @return 非列表中的，删除了的清单
     */
    private List<Listing> deleteListings(Caption caption, List<Listing> listings) {
        // Takes what CalcUtil.getItems returns for the caption's logic owner at the caption's
        // level and keeps only Listings. Each one is deleted from its own owner; those absent from
        // the added list are returned, and null is returned when none are found.
        BaseItem logicOwner = caption.getLogicOwner();

        List<Listing> items =
                TypeCastUtil
                        .filterAndCastToType(CalcUtil.getItems((CostItem) logicOwner, caption.getLevel()),
                                Listing.class);

        if (CollectionUtil.isEmpty(items)) {
            return null;
        }

        List<Listing> delListings = new ArrayList<Listing>();

        for (Listing listing : items) {
            IBaseItem owner = listing.getOwner();
            // Deletion happens either way; removeListings also takes a matching listing out of the
            // passed list.
            if (!removeListings(listing, listings)) {
                delListings.add(listing);
            }
            ((CostItem) owner).delete(listing);

        }

        return delListings;

    }

    /**
     * Removes the first entry identical by reference, not by equals, and reports whether one was
     * found.
     */
    private boolean removeListings(Listing listing, List<Listing> listings) {
        boolean result = false;
        for (Iterator<Listing> iterator = listings.iterator(); iterator.hasNext();) {
            Listing item = iterator.next();
            if (item == listing) {
                iterator.remove();
                result = true;
                break;
            }
        }

        return result;
    }
}
