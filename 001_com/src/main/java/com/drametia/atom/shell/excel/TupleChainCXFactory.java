/*
 * Builds the row-handling chain just as TupleChainFactory.createTupleChain does, but without the
 * row-position scanner and dealer pair at the front. The static method hides the parent's one of
 * the same signature, so the class named at the call decides which chain is built. The listing and
 * quota pairs come from the inherited bindScannerByType.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.excel.deal.CaptionRowDealer;
import com.drametia.atom.shell.excel.deal.IRowDealer;
import com.drametia.atom.shell.excel.deal.OverRowDealer;
import com.drametia.atom.shell.excel.deal.SectionRowDealer;
import com.drametia.atom.shell.excel.deal.SpecListingDealer;
import com.drametia.atom.shell.excel.scan.IRowScanner;
import com.drametia.atom.shell.excel.scan.OverRowScanner;
import com.drametia.atom.shell.excel.scan.SectionRowScanner;
import com.drametia.atom.shell.excel.scan.SpecListingRowScanner;
import com.drametia.support.tuple.Tuple;

import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * 导入处理链工厂，不包含行位置处理
 */
public class TupleChainCXFactory extends TupleChainFactory {
    public static List<Tuple<IRowScanner, IRowDealer>> createTupleChain(SheetContext context, List<CellDescriptor> cellDescriptors,
            Sheet sheet, SpecialExcelImportConfig configer) {
        // Order of the pairs follows the order of the builder calls below: spec, section, listing
        // and quota, then over.
        ChainBuilder<Tuple<IRowScanner, IRowDealer>> builder = ChainBuilder.create();
        UnitProject unitProject = context.getUnitProject();              //先取得对应的UnitProject
        boolean isImportSpec = configer.isImportSpec();
        // Unit projects turn spec rows into captions, other projects into spec listings; both use
        // the same scanner and depend on isImportSpec.
        if (CostItemUtil.isUnitCost(unitProject)) {           //取得工程类型，如果类型为Unit，则按标题处理
            builder.mayHave(tuple(new SpecListingRowScanner(sheet), new CaptionRowDealer(configer)), isImportSpec);
        } else { //否则第一处理行为写入分部的信息
            builder.mayHave(tuple(new SpecListingRowScanner(sheet), new SpecListingDealer(configer)), isImportSpec);
        }
        builder.mustHave(tuple(new SectionRowScanner(configer.isCationType()), new SectionRowDealer()));
        bindScannerByType(configer, context, cellDescriptors, builder);
        builder.mustHave(tuple(new OverRowScanner(sheet), new OverRowDealer(configer)));
        return builder.chain();
    }
}
