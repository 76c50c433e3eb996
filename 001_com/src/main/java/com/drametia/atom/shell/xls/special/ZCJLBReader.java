/*
 * Reads rows from spreadsheet contents, sets the quantities of the project's listings and their
 * quotas from them, and resets unit fees. importData sets the project and context, and genData
 * walks each sheet's rows into ListingReader objects that hold QuotaReader children. Along the way
 * it fills the shared unitFees table from unit and fee rows. matchListings then unlocks
 * quantities, zeroes every existing quantity, can clear optional cost tabs, and copies quantities
 * onto listings whose display code matches. It then writes the collected fees into each unit
 * project's cost tabs and restores the lock flags.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.costintf.IScript;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.costitem.CostTab;
import com.drametia.atom.core.costlib.costitem.flat.FlatCalcCostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.extend.DayWorkCost;
import com.drametia.atom.cost.business.project.extend.DayWorkCostItem;
import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;
import com.drametia.support.tuple.Tuples;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZCJLBReader {

    /**
     * Set by importData before any other private method runs, since the matching and clearing
     * steps read it.
     */
    private Project project;
    private FXB11Context context;
    private IProgressTool progressTool = new DefaultProgressTool();
    private static final String QUOTA_02_STYLE = "\\d+-\\d+";
    private static final String QUOTA_05_STYLE = "\\d{8}";
    /**
     * Keyed by trimmed unit name; each map links a cost item name to an amount string. genData
     * fills it and resetFees consumes entries, and it lives as long as the reader.
     */
    private Tuples<String, HashMap<String, String>> unitFees = Tuples.create();

    public IProgressTool getProgressTool() {
        return progressTool;
    }

    public void setProgressTool(IProgressTool progressTool) {
        this.progressTool = progressTool;
    }

    /**
     * Returns a summary message; a count of 0 is reported when no sheet yields a listing or the
     * project has no listings, and in both cases nothing in the project is cleared.
     */
    public String importData(Project project, List<XlsContent> contents, FXB11Context context) {
        this.project = project;
        this.context = context;
        List<ListingReader> listingReaders = new ArrayList<>();
        for (XlsContent content : contents) {
            List<ListingReader> listings = getDataFromXls(content);
            listingReaders.addAll(listings);
        }
        if (CollectionUtil.isEmpty(listingReaders)) {
            return getImportResult(0);
        }
        List<Listing> listings = project.getChildrenByClass(Listing.class);
        if (CollectionUtil.isEmpty(listings)) {
            return getImportResult(0);
        }
        int count = matchListings(listingReaders, listings);
        return getImportResult(count);
    }

    private List<ListingReader> getDataFromXls(XlsContent content) {
        List<ListingReader> readers = new ArrayList<>();
        List<XlsHeader> headers = content.getHeaders();
        List<XlsRow> currentRows = content.getRows();
        // A sheet with no header or no rows adds nothing.
        if (CollectionUtil.isEmpty(headers) || CollectionUtil.isEmpty(currentRows)) {
            return readers;
        }
        XlsProc proc = new XlsProc(headers);
        return genData(readers, proc, currentRows);
    }

    /**
     * Rows whose identity type is not "导入" are unit or fee rows, and each one also ends the
     * current listing, so a following import row starts a new one. Import rows go through
     * readListingNQuota, and a result different from the current listing is a new listing that is
     * appended.
     */
    private List<ListingReader> genData(List<ListingReader> readers, XlsProc proc, List<XlsRow> currentRows) {
        ListingReader listing = null;
        String listingQty = null;
        Tuple<String, HashMap<String, String>> feeTuple = null;
        for (XlsRow row : currentRows) {
            if (!"导入".equals(row.getIdentityType())) {
                if ("单位行".equals(row.getIdentityType())) {
                    String name = proc.getTrimString(row, "项目名称");
                    // Later fee rows attach to this unit's map until the next unit row; fee rows
                    // seen before any unit row are dropped.
                    feeTuple = Tuple.of(name.trim(), new HashMap<>());
                    unitFees.addTuple(feeTuple);
                }
                if ("费用行".equals(row.getIdentityType()) && feeTuple != null) {
                    HashMap<String, String> right = feeTuple.right();
                    String name = proc.getTrimString(row, "项目名称");
                    String price = proc.getString(row, "本期金额");
                    // Four summary fees are stored under their own name and also under two cost
                    // item names each. So a "规费" row of 1200 puts 1200 under three keys.
                    if ("规费".equals(name)) {
                        right.put("劳保费按企业核定类别计取的规费合计", price);
                        right.put("劳保费按招标规定计取的规费合计", price);
                    }
                    if ("税金".equals(name)) {
                        right.put("税金(劳保费按企业核定类别计取)", price);
                        right.put("税金(劳保费按招标规定计取)", price);
                    }
                    if ("价格调节基金".equals(name)) {
                        right.put("价格调节基金(劳保费按企业核定类别计取)", price);
                        right.put("价格调节基金(劳保费按招标规定计取)", price);
                    }
                    if ("设备购置费".equals(name)) {
                        right.put("设备清单计价合计", price);
                        right.put("设备清单计价合计(含甲供)", price);
                    }
                    right.put(name, price);
                }
                listing = null;
                continue;
            }
            // listingQty is the quantity of the current listing's own row, and it feeds the quota
            // test below.
            ListingReader newListing = readListingNQuota(listing, listingQty, proc, row);
            if (newListing != null && newListing != listing) {
                listing = newListing;
                // Read from the raw row, so it may be empty even though the listing itself
                // defaulted to "1".
                listingQty = proc.getString(row, "本期数量");
                readers.add(listing);
            }
        }
        return readers;
    }

    private ListingReader readListingNQuota(ListingReader owner, String listingQty, XlsProc proc, XlsRow row) {
        // 定额编码为八位数字或“数字-数字”形式；清单无数量而本行有数量时也按定额处理
        ListingReader listing = null;
        String curQty = proc.getString(row, "本期数量");
        String code = proc.getTrimString(row, "项目编码");
        // Line breaks inside the cell are removed before the code is tested or matched.
        code = code.replaceAll("\n|\r", "");
        String quotaCode = FXBHelper.getQuotaCode(code, context.getEscapeStr());
        // A code such as "01020304" (eight digits) or "3-15" counts as a quota. So does any row
        // with a quantity when the current listing row had none.
        if (quotaCode.matches(QUOTA_05_STYLE) || quotaCode.matches(QUOTA_02_STYLE)
                || ((listingQty == null || StringUtil.isStringEmptyOrNull(listingQty)) && !StringUtil.isStringEmptyOrNull(curQty))) {
            // 处理定额
            if (owner != null) {
                QuotaReader quota = readQuota(proc, row, quotaCode);
                owner.addItem(quota);
                // Returning the same owner tells genData not to add it again.
                listing = owner;
            } else {
                // A quota-like row with no open listing is read as a listing, so it opens one.
                listing = readListing(proc, row, code);
            }
        } else {
            listing = readListing(proc, row, code);
        }
        return listing;
    }

    private static QuotaReader readQuota(XlsProc proc, XlsRow row, String quotaCode) {
        QuotaReader quota = new QuotaReader();
        quota.setCode(quotaCode);
        quota.setName(proc.getString(row, "项目名称"));
        quota.setCalcUnit(proc.getString(row, "计量单位"));
        String qty = proc.getString(row, "本期数量");
        // An empty quantity defaults to "1", here and in readListing.
        if (StringUtil.isStringEmptyOrNull(qty)) {
            qty = "1";
        }
        quota.setQty(qty);
        return quota;
    }

    private static ListingReader readListing(XlsProc proc, XlsRow row, String listingCode) {
        ListingReader listing = new ListingReader();
        listing.setCode(listingCode);
        listing.setName(proc.getString(row, "项目名称"));
        listing.setCalcUnit(proc.getString(row, "计量单位"));
        String qty = proc.getString(row, "本期数量");
        if (StringUtil.isStringEmptyOrNull(qty)) {
            qty = "1";
        }
        listing.setQty(qty);
        return listing;
    }

    /**
     * The two lock flags are saved and turned off so quantity expressions can be written, then
     * restored at the end. The progress total adds the listings (one step each in clearQty), the
     * readers, and each reader's quotas.
     */
    private int matchListings(List<ListingReader> listingReaders, List<Listing> listings) {
        boolean listingQtyLock = project.isListingQtyLock();
        boolean quotaQtyLock = project.isQuotaQtyLock();
        project.setListingQtyLock(false);
        project.setQuotaQtyLock(false);
        int progressMaxCount = listings.size() + listingReaders.size();
        for (ListingReader reader : listingReaders) {
            progressMaxCount += reader.getQuotas().size();
        }
        progressTool.startProgress(progressMaxCount);
        // All existing quantities are zeroed first, so listings with no match in the sheet end
        // with quantity 0.
        clearQty();
        if (context.isClearQTFees()) {
            clearQTCostTab();
        }
        int count = 0;
        for (ListingReader reader : listingReaders) {
            String code = reader.getCode();
            // With the option on, an 11-character code gains a leading "0" to become 12 characters
            // before comparing it with display codes.
            if (context.isFixWidth11Listing() && code.length() == 11) {
                code = "0" + code;
            }
            if (StringUtil.isStringEmptyOrNull(code)) {
                progressTool.updateProgress(1);
                continue;
            }
            // Only the first listing whose display code equals the code exactly is set; each
            // reader counts at most once.
            for (Listing listing : listings) {
                String dispCode = listing.getDispCode();
                if (code.equals(dispCode)) {
                    listing.setQtyExpr(reader.getQty());
                    applayQuota(reader,listing);
                    count++;
                    break;
                }
            }
            progressTool.updateProgress(1);
        }
        // Runs after quantities are set; the locks are still off at this point.
        resetFees();
        project.setListingQtyLock(listingQtyLock);
        project.setQuotaQtyLock(quotaQtyLock);
        return count;
    }

    private void resetFees() {
        // Fees are applied only when the project is unit-cost based and some unit row was read.
        if (!project.isUnitCost()) {return;}
        if (unitFees.isEmpty()) {return;}

        List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
        if (CollectionUtil.isEmpty(unitProjects)) {return;}

        for (UnitProject unitProject : unitProjects) {
            String name = unitProject.getName();
            // The name is tried as-is first, then with the first "单位工程" removed. For example, a
            // unit project named "主楼单位工程" matches a sheet unit "主楼".
            Tuple<String, HashMap<String, String>> findFirst = unitFees.findFirstByLeft(name.trim());
            if (findFirst == null) {
                name = name.replaceFirst("单位工程", "");
                findFirst = unitFees.findFirstByLeft(name.trim());
                if (findFirst == null) {
                    continue;
                }
            }
            if (findFirst.right() != null && !findFirst.right().isEmpty()) {
                // Uses the first SpecListing child of the unit; get(0) assumes at least one
                // exists.
                SpecListing specListing = unitProject.getChildrenByClass(SpecListing.class).get(0);
                Map<String, String> fees = findFirst.right();
                CostTab cs = getStepCostTab(specListing);
                CostTab qtxm = specListing.getCostTabByCode("QT");
                CostTab gf = specListing.getCostTabByCode("GF");
                CostTab zhhz = specListing.getCostTabByCode("ZJHZ");
                resetCostTabFees(fees, cs, qtxm, gf, zhhz);
                // Removed once applied, so the next unit project with the same name cannot reuse
                // it.
                unitFees.removeTuple(findFirst);
            }

        }
    }

    /**
     * Every child of a non-empty tab is cast to FlatCalcCostItem. Items whose name has no amount,
     * or an empty one, keep their expression.
     */
    private void resetCostTabFees(Map<String, String> fees, CostTab... costTabs) {
        if (CollectionUtil.isEmpty(costTabs)) {
            return;
        }
        for (CostTab costTab : costTabs) {
            if ((costTab == null) || (!costTab.hasChildren())) {
                continue;
            }
            for (BaseItem item : costTab.getChildren()) {
                FlatCalcCostItem calcItem = (FlatCalcCostItem) item;
                String value = fees.get(calcItem.getName());
                if (StringUtil.isStringEmptyOrNull(value)) {
                    continue;
                }
                calcItem.setBaseExpression(value);
            }
        }
    }

    /**
     * For each SpecListing, the item expressions in the measure, other, ZLJE, ZCBFWF, ZYGCZGJ and
     * GF tabs are cleared except for sum items. Selected ZJHZ items are cleared, and the day-work
     * items are cleared too.
     */
    private void clearQTCostTab() {
        List<SpecListing> speclistings = project.getChildrenByClass(SpecListing.class);
        if (CollectionUtil.isEmpty(speclistings)) {return;}
        for (SpecListing specListing : speclistings) {
            CostTab cs = getStepCostTab(specListing);
            CostTab qtxm = specListing.getCostTabByCode("QT");
            CostTab zlj = specListing.getCostTabByCode("ZLJE");
            CostTab zcbfwf = specListing.getCostTabByCode("ZCBFWF");
            CostTab zygczgj = specListing.getCostTabByCode("ZYGCZGJ");
            CostTab gf = specListing.getCostTabByCode("GF");
            clearCostTab(cs, qtxm,zlj,zcbfwf,zygczgj,gf);
            clearZJHZCostTab(specListing);
            clearJRG(specListing.getObjectByName("JRG"));
        }
    }

    private void clearZJHZCostTab(SpecListing specListing) {
        CostTab costTab = specListing.getCostTabByCode("ZJHZ");
        // Unlike clearCostTab, this does not check hasChildren before iterating.
        if (costTab == null) {return;}
        for (BaseItem item : costTab.getChildren()) {
            FlatCalcCostItem calcItem = (FlatCalcCostItem) item;
            if (isClearItem(calcItem)) {
                // Clearing means rate 100 with an empty base expression; clearCostTab uses the
                // same pair.
                calcItem.setRate(100);
                calcItem.setBaseExpression("");
            }
        }
    }

    private boolean isClearItem(FlatCalcCostItem calcItem) {
        // Only items whose code is in this fixed set are cleared in the summary tab.
        Set<String> set = CollectionUtil.createSet("FJGSBFHJ", "JGTJJJQY", "JGTJJJ", "SJQY", "SJ", "SBGZFALL");
        return set.contains(calcItem.getCode());
    }

    private CostTab getStepCostTab(SpecListing specListing) {
        // The measure cost tab is taken from the object named "CS" when that object is a StepCost;
        // otherwise null, which the tab-processing helpers skip.
        IScript object = specListing.getObjectByName("CS");
        if (object instanceof StepCost) {
            return ((StepCost) object).getCostTab();
        }
        return null;
    }

    private void clearJRG(IScript iScript) {
        if (iScript instanceof DayWorkCost) {
            DayWorkCost workCost = (DayWorkCost) iScript;
            if (workCost.hasChildren()) {
              for (BaseItem item : workCost.getChildren()) {
                  if (item instanceof DayWorkCostItem) {
                      DayWorkCostItem costItem = (DayWorkCostItem) item;
                      // After each item is cleared, calcNotify sends an update message for it so
                      // dependent values recalculate.
                      costItem.clear();
                      costItem.calcNotify(costItem, IMessage.MsgType.UPMSG_TYPE);
                  }
              }
                return;
            }
        }
    }

    private void clearCostTab(CostTab... costTabs) {
        if (CollectionUtil.isEmpty(costTabs)) {
            return;
        }
        for (CostTab costTab : costTabs) {
            if ((costTab == null) || (!costTab.hasChildren())) {
                continue;
            }
            // Sum items keep their expressions so the tab total still adds up the cleared items.
            String sumCode = costTab.getSumCode();
            for (BaseItem item : costTab.getChildren()) {
                FlatCalcCostItem calcItem = (FlatCalcCostItem) item;
                if (isSumItem(calcItem,sumCode)) {
                    continue;
                }
                calcItem.setRate(100);
                calcItem.setBaseExpression("");
            }
        }
    }


    private boolean isSumItem(FlatCalcCostItem calcItem,String sumCode) {
        if (sumCode != null) {
            // The sum code is a comma-separated list compared case-insensitively. With "A,B", an
            // item coded "b" is a sum item, and a null sum code means none is.
            String[] codes = sumCode.split(",");
            for (String code : codes) {
                if (StringUtil.sameStrIgnoreCase(code, calcItem.getCode())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private void clearQty() {
        List<Listing> listings = project.getChildrenByClass(Listing.class);
        if (CollectionUtil.isEmpty(listings)) {
            return;
        }
        for (Listing listing : listings) {
            // Item-unit listings under a StepCost take the quota branch, which zeroes both the
            // listing and its quotas. Every other listing zeroes only its own quantity and makes
            // its quotas proportional to it.
            if (needSetUnLock(listing)) {
                handleQuotaModel(listing);
                progressTool.updateProgress(1);
            } else {
                handleListingModel(listing);
                progressTool.updateProgress(1);
            }
        }
    }

    private void handleListingModel(Listing listing) {
        double lHTQty = listing.getQty();
        // A zero listing quantity is treated as 1 so the divisor below is never zero.
        String lHtQ = StringUtil.formatDecimalByDef(NumberUtil.doubleIsZero(lHTQty) ? 1 : lHTQty);
        List<Quota> quotas = listing.getChildrenByClass(Quota.class);
        if (!CollectionUtil.isEmpty(quotas)) {
            for (Quota quota : quotas) {
                double qQ = quota.getQty();
                if (NumberUtil.doubleIsZero(qQ)) {
                    // Quotas with zero quantity keep it unchanged.
                    continue;
                }
                String qExpression = StringUtil.formatDecimalByDef(qQ);
                // Each quota becomes its old share times QDL, so a quota of 5 under a listing of
                // 2.5 becomes 5*QDL/2.5 (numbers as formatDecimalByDef renders them). Once the
                // listing quantity is set, the quota scales with it.
                qExpression = qExpression + "*QDL" + "/" + lHtQ;
                quota.setQty(qExpression);
                quota.setQtySumRatio(1);
            }
        }
        listing.setQtyExpr("0");
    }

    private void handleQuotaModel(Listing listing) {
        List<Quota> quotas = listing.getChildrenByClass(Quota.class);
        if (!CollectionUtil.isEmpty(quotas)) {
            for (Quota quota : quotas) {
                quota.setQtyExpr("0");
            }
        }
        listing.setQtyExpr("0");
    }

    private boolean needSetUnLock(Listing listing) {
        StepCost owner = listing.getOwnerByClass(StepCost.class);
        // Both conditions must hold: the listing must sit under a StepCost and its unit must be
        // exactly "项".
        if (owner != null && StringUtil.sameStr("项",listing.getCalcUnit())) {
            return true;
        }
        return false;
    }

    private int applayQuota(ListingReader reader, Listing listing) {
        int count = 0;
        List<QuotaReader> quotas = reader.getQuotas();
        if (CollectionUtil.isEmpty(quotas)) {
            return count;
        }
        List<Quota> tgtQuotas = listing.getChildrenByClass(Quota.class);
        if (CollectionUtil.isEmpty(tgtQuotas)) {
            return count;
        }
        // Each target quota takes the quantity of the first reader quota with the same code and
        // name. That reader quota is then removed, so duplicates pair one-to-one in order. The
        // count and progress advance for every target quota, matched or not.
        for (Quota quota : tgtQuotas) {
            Iterator<QuotaReader> iterator = quotas.iterator();
            while (iterator.hasNext()) {
                QuotaReader quotaReader = iterator.next();
                if (StringUtil.sameStr(quota.getCode(), quotaReader.getCode()) && StringUtil.sameStr(quota.getName(), quotaReader.getName())) {
                    quota.setQty(quotaReader.getQty());
                    iterator.remove();
                    break;
                }
            }
            count++;
            progressTool.updateProgress(1);
        }
        return count;
    }

    private String getImportResult(int count) {
        // The count is inserted as a whole number into the fixed completion message.
        return String.format("导入完成，共设置%d条工程量", count);
    }
}
