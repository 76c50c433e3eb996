/*
 * Turns parsed listing rows into Listing items in the cost tree and hands each listing's quota
 * rows to DealQuota. importData walks the readers in order. For each one, a new Listing gets its
 * name and features, code, unit, quantity and level, and is inserted under the owner, which is the
 * caption's parent when costItem is a Caption. The listing is then registered with config and gets
 * its sub-code, database listing definition, system unit and features. Lookups of the definition
 * and unit are cached per code in two maps that live as long as this instance.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.ListingUtil;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.atom.shell.excel.FeatureUtil;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DealListing {
    private List<ListingReader> readers;
    private FXBContext config;
    private CostItem costItem;
    private IListingService listingService = ServiceFactory.createService(IListingService.class);
    /**
     * Caches listing code to database definition. An empty string records that the lookup found no
     * listing, so the service is asked only once per code.
     */
    private Map<String, String> listingDefMap = new HashMap<String, String>();
    /**
     * Caches listing code to the database unit kept on the listing. The value is null unless the
     * database listing has a multiple unit, and the map is filled together with listingDefMap.
     */
    private Map<String, String> listingUnitMap = new HashMap<String, String>();
    /**
     * A code that fully matches one of these shapes is set as typed, without the auto sub-code
     * step: nine digits, four digits, CS plus four digits in any case, or 闽 plus nine digits. E.g.
     * "010101001" matches and "010101001001" does not.
     */
    private static final Pattern NEED_PATCH = Pattern.compile("\\d{9}|\\d{4}|CS\\d{4}|闽\\d{9}", Pattern.CASE_INSENSITIVE);

    public DealListing(List<ListingReader> readers, FXBContext config, CostItem costItem) {
        this.readers = readers;
        this.config = config;
        this.costItem = costItem;
    }

    public void importData() {
        //补充导入清单
        if (CollectionUtil.isEmpty(readers)) {
            return;
        }
        importDataByListingPrice();
    }

    /**
     * Puts the quotas of every reader under one shared Listing. That listing is fetched or created
     * lazily on the first reader that has quotas, so readers without quotas never create one.
     */
    private void importDataByQuotaPrice() {
        CostItem owner = getOwner();
        Listing lst = null;
        for (ListingReader reader : readers) {
            List<QuotaReader> quotas = reader.getQuotas();
            if (CollectionUtil.isEmpty(quotas)) {
                continue;
            }
            if (lst == null) {
                lst = getListing(owner);
            }
            new DealQuota(quotas, config, lst).importData();
        }
    }

    private Listing getListing(CostItem owner) {
        Listing lst = null;
        if (CostItemUtil.isUnitCost(costItem)) {
            lst = getListingByUnitCost(owner);
        } else {
            lst = getListingBySpeclisting(owner);
        }
        return lst;
    }

    /**
     * Reuses the first Listing child of owner, and creates and registers one only when owner has
     * no children or no Listing among them.
     */
    private Listing getListingBySpeclisting(CostItem owner) {
        //分部工程添加清单(最多一条)
        if (!owner.hasChildren()) {
            return addListing(owner);
        }
        List<Listing> listings = owner.getChildrenByClass(Listing.class);
        if (CollectionUtil.isEmpty(listings)) {
            return addListing(owner);
        }
        return listings.get(0);
    }

    private Listing addListing(CostItem owner) {
        Listing lst = new Listing();
        owner.add(lst);
        config.addListing(lst);
        return lst;
    }

    /**
     * When owner is empty, a new Caption is registered with config before the listing is added to
     * owner. When costItem is a Caption, its first related listing is reused or a new one is
     * added. In any other case the result is null.
     */
    private Listing getListingByUnitCost(CostItem owner) {
        //分部分项、措施添加清单 清单定额父级为分部
        if (!owner.hasChildren()) {
            return addCaptionNListing(owner);
        }
        if (costItem instanceof Caption) {
            Caption caption = (Caption) costItem;
            List<Listing> listings = caption.getRelatedListing();
            if (CollectionUtil.isEmpty(listings)) {
                return addListing(owner);
            }
            return listings.get(0);
        }
        return null;
    }

    private Listing addCaptionNListing(CostItem owner) {
        Caption caption = new Caption();
        config.addCaption(caption);
        return addListing(owner);
    }

    private void importDataByListingPrice() {
        for (ListingReader reader : readers) {
            addListing(reader);
            // Progress advances by one per listing; DealQuota separately advances one per quota.
            config.getProgressTool().updateProgress(1);
        }
    }

    private void addListing(ListingReader reader) {
        Listing listing = new Listing();
        listing.expand(false);
        dealNameNFeature(reader, listing);
        dealCode(reader, listing);
        listing.setCalcUnit(reader.getCalcUnit());
        listing.setQtyExpr(reader.getQty());
        listing.setLevel(reader.getLevel());
        CostItem owner = getOwner();
        // getIndex gives the index of the next level-0 caption after costItem, or -1, computed
        // afresh for each listing.
        int pos = getIndex();
        owner.insert(pos, listing);
        config.addListing(listing);
        // The sub-code step and the database lookup run after insertion and registration. The
        // lookup uses the code as it stands after dealAutoSubCode.
        dealAutoSubCode(listing);
        setListingFromDB(listing);
        ListingUtil.setListingFeature(listing);
        List<QuotaReader> quotas = reader.getQuotas();
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        new DealQuota(quotas, config, listing).importData();
    }

    private void setListingFromDB(Listing listing) {
        String lstCode = listing.getCode();
        String lstDBDef = listingDefMap.get(lstCode);
        if (lstDBDef == null) {
            lstDBDef = getListingDBCode(listing);
            // The service is queried only on a cache miss. A model counts as found only when it is
            // non-null and has a non-empty number.
            ListingDataModel model = listingService.queryListingDetail(lstDBDef, lstCode);
            if (model != null && !StringUtil.isStringEmptyOrNull(model.getNumber())) {
                listingDefMap.put(lstCode, lstDBDef);
                listing.setListingDef(lstDBDef);
                String unit = model.getUnit();
                // 仅复合单位时记录数据库单位
                if (!ListingUtil.isMultiUnit(model)) {
                    unit = null;
                }
                listing.setSysUnit(unit);
                listingUnitMap.put(lstCode, unit);
            } else {
                // Because a miss is cached as an empty definition, later listings with this code
                // get an empty definition and a null unit without another query.
                listingDefMap.put(lstCode, "");
                listingUnitMap.put(lstCode, null);
            }
        } else {
            listing.setListingDef(lstDBDef);
            listing.setSysUnit(listingUnitMap.get(lstCode));
        }
    }

    private String getListingDBCode(Listing listing) {
        return ProjectHelperManager.getListingDBDef(listing).getListingDBDef();
    }

    private void dealAutoSubCode(Listing listing) {
        // The trimmed code is tested against NEED_PATCH and set directly when it matches.
        // Otherwise the untrimmed code goes through ListingUtil with config's auto sub-code
        // setting.
        String code = listing.getCode().trim();
        if (NEED_PATCH.matcher(code).matches()) {
            //用户编码优先级大，且不检查，直接赋值
            ListingUtil.setListingCode(listing, code);
        } else {
            ListingUtil.setListingCode(listing, listing.getCode(), config.isAutoSetSubCode());
        }
    }

    private void dealCode(ListingReader reader, Listing listing) {
        String code = reader.getCode();
        listing.setCode(code);
        // With fixed-width mode on, an 11-character code gets a leading zero, so "10101001001"
        // becomes "010101001001". Codes of any other length are kept as they are, and code must
        // not be null.
        if (config.isFixWidth11Listing() && code.length() == 11) {
            listing.setCode("0" + code);
        }
    }

    private void dealNameNFeature(ListingReader reader, Listing listing) {
        String name = reader.getName();
        // The name splits at the first line break, or failing that at the first double space. The
        // part before is the name, and the rest, separator included, is parsed into features. E.g.
        // "Pipe\nDN100" gives the name "Pipe" and features taken from "\nDN100".
        int splitIndex = name.indexOf("\n");
        if (splitIndex < 0) {
            splitIndex = name.indexOf("  ");
        }
        if (splitIndex >= 0) {
            String newname = name.substring(0, splitIndex);
            String feature = name.substring(splitIndex);
            String features[] = FeatureUtil.extractFeatures(feature);
            FeatureUtil.setListingFeature(listing, features, 0);
            listing.setName(newname);
        } else {
            listing.setName(name);
        }
    }

    /**
     * A Caption target puts new items beside it in the caption's parent; any other target is the
     * owner itself.
     */
    private CostItem getOwner() {
        if (costItem instanceof Caption) {
            return (CostItem) costItem.getOwner();
        } else {
            return costItem;
        }
    }

    /**
     * Scans the caption's siblings after it for the first Caption of level 0. E.g. with parent
     * children [A(level 0), listing, B(level 0)] and costItem A at index 0, index 1 is skipped and
     * 2 is returned. When there is no later level-0 caption, or costItem is not a Caption, the
     * result is -1.
     */
    private int getIndex() {
        BaseItem owner = null;
        if (costItem instanceof Caption) {
            owner = (BaseItem) costItem.getOwner();
            int pos = owner.indexOf(costItem);
            for (int i = pos + 1; i < owner.subSize(); i++) {
                if (owner.getItem(i) instanceof Caption) {
                    Caption caption = (Caption) owner.getItem(i);
                    if (caption.getLevel() == 0) {
                        return i;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    public List<ListingReader> getReaders() {
        return readers;
    }

    public void setReaders(List<ListingReader> readers) {
        this.readers = readers;
    }
}
