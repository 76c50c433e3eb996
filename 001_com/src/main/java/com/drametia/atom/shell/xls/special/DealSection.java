/*
 * Adds one Caption per parsed section row and imports each section's listings through DealListing.
 * The Caption goes beside a Caption target or under any other target. Captions are appended at the
 * end of the owner and registered with config, and progress advances by one per section.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.support.tools.CollectionUtil;

import java.util.List;

public class DealSection {
    private List<SectionReader> readers;
    private FXBContext config;
    private CostItem costItem;

    public DealSection(List<SectionReader> readers, FXBContext config, CostItem costItem) {
        this.readers = readers;
        this.config = config;
        this.costItem = costItem;
    }

    public void importData() {
        //补充导入分部
        if (CollectionUtil.isEmpty(readers)) {
            return;
        }
        importDataByListingPrice();
    }

    private void importDataByListingPrice() {
        if (CollectionUtil.isEmpty(readers)) {
            return;
        }
        for (SectionReader section : readers) {
            addSection(section);
            config.getProgressTool().updateProgress(1);
        }
    }

    private void addSection(SectionReader section) {
        Caption caption = new Caption();
        caption.setLevel(section.getLevel());
        caption.setName(section.getName());
        caption.setCalcUnit(section.getCalcUnit());
        caption.setQty(section.getQty());
        CostItem owner = getOwner();
        // The caption goes to the caption's parent when costItem is a Caption, and otherwise into
        // costItem itself.
        owner.add(caption);
        config.addCaption(caption);
        List<ListingReader> listings = section.getListings();
        if (CollectionUtil.isEmpty(listings)) {
            return;
        }
        // Listings receive the original costItem, not the new caption, so DealListing places them
        // by its own owner and index rules.
        new DealListing(listings, config, costItem).importData();
    }

    private CostItem getOwner() {
        if (costItem instanceof Caption) {
            return (CostItem) costItem.getOwner();
        } else {
            return costItem;
        }
    }
}
