/*
 * Builds the ordered list of scanner and dealer pairs that process rows of an import sheet. The
 * order is row position, spec, section, then the listing and quota pairs, then the over-row pair.
 * Entries passed to mayHave are tied to a setting (isImportSpec, or LISTING pricing), while
 * mustHave entries carry no condition. bindScannerByType chooses the listing and quota pairs from
 * the scan type, and TupleChainCXFactory reuses it.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.cost.business.project.PricingType;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.excel.deal.CaptionRowDealer;
import com.drametia.atom.shell.excel.deal.IRowDealer;
import com.drametia.atom.shell.excel.deal.ListingRowDealer;
import com.drametia.atom.shell.excel.deal.OverRowDealer;
import com.drametia.atom.shell.excel.deal.QuotaRowDealer;
import com.drametia.atom.shell.excel.deal.RowPositionDealer;
import com.drametia.atom.shell.excel.deal.SectionRowDealer;
import com.drametia.atom.shell.excel.deal.SpecListingDealer;
import com.drametia.atom.shell.excel.scan.IRowScanner;
import com.drametia.atom.shell.excel.scan.ListingCodeRowScanner;
import com.drametia.atom.shell.excel.scan.ListingNumRowScanner;
import com.drametia.atom.shell.excel.scan.OverRowScanner;
import com.drametia.atom.shell.excel.scan.QuotaCodeRowScanner;
import com.drametia.atom.shell.excel.scan.QuotaNumRowScanner;
import com.drametia.atom.shell.excel.scan.RowPositionScanner;
import com.drametia.atom.shell.excel.scan.SectionRowScanner;
import com.drametia.atom.shell.excel.scan.SpecListingRowScanner;
import com.drametia.support.tuple.Tuple;

import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * 导入处理链工厂
 */
public class TupleChainFactory {
    public static List<Tuple<IRowScanner, IRowDealer>> createTupleChain(SheetContext context, List<CellDescriptor> cellDescriptors,
            Sheet sheet, SpecialExcelImportConfig configer) {
        ChainBuilder<Tuple<IRowScanner, IRowDealer>> builder = ChainBuilder.create();
        UnitProject unitProject = context.getUnitProject();              //先取得对应的UnitProject
        boolean isImportSpec = configer.isImportSpec();
        // Row-position pair goes first and depends on isImportSpec, like the spec pair after it.
        builder.mayHave(tuple(new RowPositionScanner(), new RowPositionDealer()), isImportSpec);
        if (CostItemUtil.isUnitCost(unitProject)) {           //取得工程类型，如果类型为Unit，则按标题处理
            builder.mayHave(tuple(new SpecListingRowScanner(sheet), new CaptionRowDealer(configer)), isImportSpec);
        } else { //否则第一处理行为写入分部的信息
            builder.mayHave(tuple(new SpecListingRowScanner(sheet), new SpecListingDealer(configer)), isImportSpec);
        }

        // Section rows are always handled; the scanner is told whether sections are caption-type.
        builder.mustHave(tuple(new SectionRowScanner(configer.isCationType()), new SectionRowDealer()));
        bindScannerByType(configer, context, cellDescriptors, builder);
        // The over-row pair is added last.
        builder.mustHave(tuple(new OverRowScanner(sheet), new OverRowDealer(configer)));
        return builder.chain();
    }

    /**
     * Adds the listing and quota pairs for the configured scan type; any other scan type value
     * adds nothing.
     */
    protected static void bindScannerByType(SpecialExcelImportConfig configer, SheetContext context, List<CellDescriptor> cellDescriptors,
            ChainBuilder<Tuple<IRowScanner, IRowDealer>> builder) {
        // The listing pair depends on LISTING pricing, so quota pricing imports get only the quota
        // pair.
        boolean importListing = configer.getType() == PricingType.LISTING;
        final SpecialExcelImportConfig.ScanType scanType = configer.getScanType();
        if (scanType == SpecialExcelImportConfig.ScanType.NUMBER) {
            // NUMBER scanning puts the listing pair before the quota pair.
            builder.mayHave(tuple(new ListingNumRowScanner(), new ListingRowDealer(configer, cellDescriptors)), importListing);
            builder.mustHave(tuple(new QuotaNumRowScanner(configer), new QuotaRowDealer(context, configer)));
        } else if (scanType == SpecialExcelImportConfig.ScanType.CODE) {
            // CODE scanning puts the quota pair before the listing pair.
            builder.mustHave(tuple(new QuotaCodeRowScanner(configer), new QuotaRowDealer(context, configer)));
            builder.mayHave(tuple(new ListingCodeRowScanner(), new ListingRowDealer(configer, cellDescriptors)), importListing);
        }
        //清单行仅在导入类型为清单计价时处理
    }

    /**
     * Short helper that pairs a scanner with its dealer for the chain builder.
     */
    protected static Tuple<IRowScanner, IRowDealer> tuple(IRowScanner scanner, IRowDealer dealer) {
        return Tuple.of(scanner, dealer);
    }
}
