/*
 * Routes parsed specialty-project blocks to their place in the cost tree and imports their
 * sections and listings. importData picks one of three paths. With specialty import off, or a
 * single empty reader, everything goes under one shared owner. For a unit-cost target, each reader
 * becomes or merges into a level-0 caption. Otherwise, each reader becomes or merges into a
 * SpecListing under the unit project. In every path DealSection runs before DealListing for each
 * reader, progress advances by one per reader, and merging by name happens only when config allows
 * combining.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.support.tools.CollectionUtil;

import java.util.Iterator;
import java.util.List;

public class DealSpeclisting {
    private static final String DEFAULT_SPECLISTING_NAME = "新建分部工程";
    private List<SpecListingReader> readers;
    private FXBContext config;
    /**
     * Taken from config at construction; it decides both the branch taken in importData and where
     * owners are looked up.
     */
    private CostItem costItem;
    private DocumentDirector director = new DocumentDirector();

    public DealSpeclisting(List<SpecListingReader> readers, FXBContext config) {
        this.readers = readers;
        this.config = config;
        this.costItem = config.getCostItem();
    }

    public void importData() {
        // 未导入专业工程，或读取不到专业工程，直接导入到表头下
        if (!config.isImportSpec() || isEmptySpeclisting()) {
            importWithoutSpecData();
            return;
        }
        if (CostItemUtil.isUnitCost(costItem)) {
            importUnitCostData();
            return;
        }
        importSpeclistingCostData();
    }

    private boolean isEmptySpeclisting() {
        // Only a lone reader that reports itself empty counts; an empty list or several readers
        // never do.
        if (readers.size() == 1 && readers.get(0).isEmpty()) {
            return true;
        }
        return false;
    }

    private void importWithoutSpecData() {
        CostItem owner = null;
        for (SpecListingReader reader : readers) {
            // The owner is resolved once, on the first reader, and shared by all readers. For a
            // unit-cost target it is narrowed to a caption by changeOwner.
            if (owner == null) {
                owner = getOwner();
                if (CostItemUtil.isUnitCost(costItem)) {
                    owner = changeOwner(owner);
                }
            }
            new DealSection(reader.getSections(), config, owner).importData();
            new DealListing(reader.getListings(), config, owner).importData();
            config.getProgressTool().updateProgress(1);
        }
    }

    private CostItem changeOwner(CostItem owner) {
        // Reuses the first Caption child. Otherwise it creates one coded L01, named by whether
        // owner is a GrpListing, then adds it and registers it with config.
        List<Caption> captions = owner.getChildrenByClass(Caption.class);
        if (CollectionUtil.isEmpty(captions)) {
            Caption caption = new Caption();
            caption.setCode("L01");
            if (owner instanceof GrpListing) {
                caption.setName("专业分部L01");
            } else {
                caption.setName("措施分部L01");
            }
            owner.add(caption);
            config.addCaption(caption);
            return caption;
        }
        return captions.get(0);
    }

    private void importSpeclistingCostData() {
        UnitProject unitProject = costItem.getOwnerByClass(UnitProject.class);
        for (SpecListingReader reader : readers) {
            //按名称匹配专业工程
            String specName = reader.getName();
            SpecListing specListing = null;
            // With auto-combine on, a reader merges into the first SpecListing of the same name.
            // Otherwise, or when none matches, a new one is appended to the unit project and
            // registered.
            if (config.isAutoCombineSpec()) {
                specListing = searchSpecListing(unitProject, specName);
            }
            if (specListing == null) {
                specListing = director.addSpecListing(unitProject, specName, -1);
                config.addSpeclisting(specListing);
            }
            new DealSection(reader.getSections(), config, getGrpListing(specListing)).importData();
            new DealListing(reader.getListings(), config, getGrpListing(specListing)).importData();
            config.getProgressTool().updateProgress(1);
        }
    }

    private SpecListing searchSpecListing(UnitProject unitProject, String specName) {
        BaseItem item;
        SpecListing specListing, found = null;
        Class<?>[] types = new Class<?>[]{SpecListing.class};
        List<BaseItem> items = unitProject.getChildItemByClass(types, types);
        if (items != null) {
            for (Iterator<BaseItem> iterator = items.iterator(); iterator.hasNext(); ) {
                item = iterator.next();
                specListing = (SpecListing) item;
                // Names are compared exactly with equals, and the first match wins.
                if (specName.equals(specListing.getName())) {
                    found = specListing;
                    break;
                }
            }
        }
        return found;
    }

    private void importUnitCostData() {
        for (SpecListingReader reader : readers) {
            // Unlike importWithoutSpecData, the owner is looked up again for each reader.
            CostItem owner = getOwner();
            //按名称匹配分部
            String name = reader.getName();
            Caption caption = null;
            if (config.isAutoCombineSpec()) {
                caption = searchCaption(owner, name);
            }
            // A new caption is appended at level 0 under the reader's name and registered with
            // config.
            if (caption == null) {
                caption = new Caption();
                caption.setName(name);
                caption.setLevel(0);
                owner.add(caption);
                config.addCaption(caption);
            }
            new DealSection(reader.getSections(), config, caption).importData();
            new DealListing(reader.getListings(), config, caption).importData();
            config.getProgressTool().updateProgress(1);
        }
    }

    private Caption searchCaption(CostItem owner, String name) {
        BaseItem item;
        Caption caption, found = null;
        Class<?>[] types = new Class<?>[]{Caption.class};
        List<BaseItem> items = owner.getChildItemByClass(types, types);
        if (CollectionUtil.isEmpty(items)) {
            return null;
        }
        for (Iterator<BaseItem> iterator = items.iterator(); iterator.hasNext(); ) {
            item = iterator.next();
            caption = (Caption) item;
            if (name.equals(caption.getName())) {
                found = caption;
                break;
            }
        }
        return found;
    }

    @SuppressWarnings({"unused"})
    private void dealQuotaPriceCaption(CostItem owner, Caption caption) {
        if (!CostItemUtil.isQuotaPricingType(owner)) {
            return;
        }
        Listing listing = null;
        List<BaseItem> relatedListings = caption.getCalcChildrenByClass(Listing.class);
        if (CollectionUtil.isEmpty(relatedListings)) {
            listing = new Listing();
            owner.add(listing);
            config.addListing(listing);
        }
    }

    private CostItem getOwner() {
        CostItem specListing = getSpecListing();
        return getGrpListing(specListing);
    }

    private CostItem getGrpListing(CostItem specListing) {
        // The child class comes from config's import position. The first child of that class is
        // used, so at least one must exist or get(0) throws.
        Class<?> type = config.getImportPosition();
        List<?> items = specListing.getChildrenByClass(type);
        //暂取第一个
        return (CostItem) items.get(0);
    }

    private CostItem getSpecListing() {
        // For a UnitProject target its first child is used, or a default specialty project named
        // 新建分部工程 is added when it has none. Any other target walks up to its enclosing
        // SpecListing.
        if (costItem instanceof UnitProject) {
            UnitProject unitProject = (UnitProject) costItem;
            if (unitProject.hasChildren()) {
                return (CostItem) unitProject.getItem(0);
            }
            return new DocumentDirector().addSpecListing(unitProject, DEFAULT_SPECLISTING_NAME, -1);
        }
        return (CostItem) costItem.getOwnerByClass(SpecListing.class);
    }
}
