/*
 * Runs a quotation-sheet import: FXBHelper builds the reader tree from sheet 11, quantities are
 * then set one of two ways, DealSpeclisting writes the tree into the cost item, an undo command
 * may be recorded, and a summary string is returned. By default each quota's quantity becomes its
 * listing quantity times its own as a formula; when reference quantities are chosen, sheet 05 is
 * read into qtyReader keyed by listing code, and matching listings take those values, which their
 * quotas then multiply. readers is replaced on every import, but qtyReader is created once per
 * instance and never recreated.
 */
package com.drametia.atom.shell.xls.special;

import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.cost.business.util.TransToQtyUtil;
import com.drametia.atom.shell.command.speclisting.ImportExcelCommand;
import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 放心算专用，导入清单读取器，此清单通过单独的FXBContext进行配置。
 * 
 */
public class FXBReader {
    private List<SpecListingReader> readers = new ArrayList<SpecListingReader>();
    private QTYReader qtyReader = new QTYReader();
    /**
     * True by default; importData then pushes an ImportExcelCommand into the command history, and
     * setNeedUndo(false) skips that step.
     */
    private boolean needUndo = true;

    /**
     * 导入Excel的预结算综合单价分析表，会根据参考工程量，来设置清单以及定额的工程量
     * 
     * @param config
     * @return
     */
    public String importData(FXBContext config) {
        readers = FXBHelper.getFXB11Data(config.getContent_11(), config.isCaptionType());
        // Null instead of a message means nothing was read; no import runs and no undo entry is
        // made.
        if (CollectionUtil.isEmpty(readers)) {
            return null;
        }
        if (config.isCiteListingQty()) {// 作为参考工程量
            // Sheet 05 must be loaded before reSetQty reads its map.
            genFXB05Data(config.getContent_05());
            reSetQty();
        } else {
            setQty();
        }

        new DealSpeclisting(readers, config).importData();
        if (needUndo) {
            CommandHistoryManager.getInstance().execute(new ImportExcelCommand(config));
        }
        return getImportResult(config);
    }

    private void setQty() {
        if (CollectionUtil.isEmpty(readers)) {
            return;
        }
        for (SpecListingReader reader : readers) {// 循环所有的子局
            setListingQty(reader);
        }
    }

    private void setListingQty(SpecListingReader reader) {
        List<ListingReader> listings = reader.getListings();
        if (CollectionUtil.isEmpty(listings)) {
            return;
        }
        for (ListingReader listingReader : listings) {// 循环所有的清单
            setQuotaQty(listingReader);
        }
    }

    private void setQuotaQty(ListingReader listingReader) {
        List<QuotaReader> quotas = listingReader.getQuotas();
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }
        // Example: listing "2.5" and quota "3" give "2.5*3"; a non-numeric listing quantity such
        // as "2+3" is wrapped, giving "(2+3)*3"; an empty quota quantity becomes "0".
        String listingQty = listingReader.getQty().equals("") ? "1" : listingReader.getQty();
        for (QuotaReader quotaReader : quotas) {// 循环所有的定额
            String quotaQty = quotaReader.getQty().equals("") ? "0" : quotaReader.getQty();
            String newQtyExp = null;
            if (NumberUtil.isDouble(listingQty)) {
                newQtyExp = new StringBuilder(listingQty).append("*").append(quotaQty).toString();
            } else {
                newQtyExp = new StringBuilder("(").append(listingQty).append(")*").append(quotaQty).toString();
            }
            quotaReader.setQty(newQtyExp);
        }
    }

    private String getImportResult(FXBContext config) {
        // For quota-priced items only the quota count is reported; otherwise both listing and
        // quota counts come from the lists held by config.
        if (CostItemUtil.isQuotaPricingType(config.getCostItem())) {
            return String.format("导入完成，共导入%d条定额", config.getQuotas().size());
        } else {
            return String.format("导入完成，共导入%d条清单，%d条定额", config.getListingsAdded().size(), config.getQuotas().size());
        }

    }

    private void reSetQty() {
        Map<String, Double> qtyMap = qtyReader.getQtyMap();
        // With an empty map nothing is changed, so quantities keep their raw sheet values and are
        // not multiplied as setQty would do.
        if (CollectionUtil.isEmpty(readers) || qtyMap.isEmpty()) {
            return;
        }
        for (SpecListingReader reader : readers) {// 循环所有的子局
            // 设置示意章节工程量
            reSetQtyFromSection(qtyMap, reader.getSections());
            // 设置示意章节下直接清单工程量以及定额的工程量
            reSetQtyFromListing(qtyMap, reader.getListings());
        }
    }

    private void reSetQtyFromSection(Map<String, Double> qtyMap, List<SectionReader> sections) {
        if (CollectionUtil.isEmpty(sections)) {
            return;
        }
        // 设置下级清单以及定额的工程量
        for (SectionReader sectionReader : sections) {
            // Listings inside sections are matched the same way as listings held directly by the
            // special listing.
            reSetQtyFromListing(qtyMap, sectionReader.getListings());
        }

    }

    private void reSetQtyFromListing(Map<String, Double> qtyMap, List<ListingReader> listingReaders) {
        if (CollectionUtil.isEmpty(listingReaders)) {
            return;
        }

        for (ListingReader listingReader : listingReaders) {
            String code = listingReader.getCode();
            Double value = qtyMap.get(code);
            if (value == null) {
                // Listings whose code is not in sheet 05 keep their quantity and their quotas are
                // left as read.
                continue;
            }
            // The value is stored via String.valueOf on the double, e.g. 12 becomes "12.0".
            listingReader.setQty(String.valueOf(value));
            reSetQuotaQty(listingReader, String.valueOf(value));

        }
    }

    private void reSetQuotaQty(ListingReader listingReader, String listingQty) {
        List<QuotaReader> quotaReaders = listingReader.getQuotas();
        if (CollectionUtil.isEmpty(quotaReaders)) {
            return;
        }
        for (QuotaReader quotaReader : quotaReaders) {
            String qty = quotaReader.getQty();
            // An empty quota quantity takes the listing quantity as is; otherwise a product is
            // built, e.g. "12.0*0.5", wrapped as "(...)*0.5" when TransToQtyUtil.needContainExpr
            // reports the listing quantity needs it.
            if (StringUtil.isStringEmptyOrNull(qty)) {
                quotaReader.setQty(listingQty);
            } else {
                String newQtyExp = new StringBuilder(listingQty).append("*").append(qty).toString();
                if (TransToQtyUtil.needContainExpr(listingQty)) {
                    newQtyExp = new StringBuilder("(").append(listingQty).append(")*").append(qty).toString();
                }
                quotaReader.setQty(newQtyExp);
            }
        }
    }

    public void genFXB05Data(XlsContent content) {
        List<XlsHeader> headers = content.getHeaders();
        List<XlsRow> currentRows = content.getRows();
        if (CollectionUtil.isEmpty(headers) || CollectionUtil.isEmpty(currentRows)) {
            // A sheet without headers or rows adds nothing, which later makes reSetQty leave all
            // quantities unchanged.
            return;
        }
        XlsProc proc = new XlsProc(headers);
        import05Data(proc, currentRows);

    }

    private void import05Data(XlsProc proc, List<XlsRow> currentRows) {
        for (XlsRow row : currentRows) {
            if (!"导入".equals(row.getIdentityType())) {// 忽略
                continue;
            }
            String code = proc.getTrimString(row, "清单编号");
            // Line breaks are stripped, as FXBHelper does for listing codes, so codes split over
            // lines still match as keys.
            code = code.replaceAll("\n|\r", ""); // 去除回车
            double qty = proc.getDouble(row, "清单工程量");
            qtyReader.addItem(code, qty);
        }

    }

    public boolean isNeedUndo() {
        return needUndo;
    }

    public void setNeedUndo(boolean needUndo) {
        this.needUndo = needUndo;
    }
}
