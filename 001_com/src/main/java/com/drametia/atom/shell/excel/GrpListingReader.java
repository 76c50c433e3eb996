/*
 * Imports one sheet into a cost-item tree. Descriptors and config set up a SheetContext. Each row
 * goes to the first scanner and dealer pair, built by TupleChainCXFactory, whose scanner accepts
 * it. After the last row each dealer finishes once, and then ImportExcelCommand applies the
 * context. The result is a summary text for the pricing type, or null.
 */
package com.drametia.atom.shell.excel;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.PricingType;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.command.speclisting.ImportExcelCommand;
import com.drametia.atom.shell.excel.deal.IRowDealer;
import com.drametia.atom.shell.excel.scan.IRowScanner;
import com.drametia.basic.ui.command.CommandHistoryManager;
import com.drametia.support.progress.DefaultProgressTool;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tuple.Tuple;

import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class GrpListingReader {

	private IProgressTool progressTool = new DefaultProgressTool();

	public void setProgressTool(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}

	public String importData(CostItem root, Sheet sheet, List<CellDescriptor> descriptors,
			SpecialExcelImportConfig config, CostItem curCostItem) {
		// A null argument, or a root that is neither under a SpecListing nor a UnitProject,
		// returns null and imports nothing.
		if (root != null && sheet != null && descriptors != null && config != null) {
			if (!(root.getOwner() instanceof SpecListing) && !(root instanceof UnitProject)) {
				return null;
			}

			SheetContext context = new SheetContext();
			context.initIndexes(descriptors);
			context.setRoot(root);
			context.setImportPosition(config.getImportPostion());
			// When the spec is imported, no current cost item is kept.
			context.setCurCostItem(config.isImportSpec() ? null : curCostItem);

			int lastRow = sheet.getLastRowNum();
			List<Tuple<IRowScanner, IRowDealer>> chains = TupleChainCXFactory.createTupleChain(context, descriptors,
					sheet, config);
			// The total is the last row index, and each non-null row adds 1.
			progressTool.startProgress(lastRow);
			for (Iterator<Row> iterator = sheet.iterator(); iterator.hasNext();) {
				Row row = iterator.next();
				if (row == null) {
					continue;
				}
				for (Tuple<IRowScanner, IRowDealer> chain : chains) {
					// Only the first matching pair handles a row, so chain order sets priority; a
					// row no scanner accepts is skipped.
					if (chain.left().canDealRow(row, context)) {
						chain.right().dealRow(row, context);
						break;
					}
				}
				progressTool.updateProgress(1);
			}

			// Runs once after all rows so that dealers can finish data collected across several
			// rows.
			for (Tuple<IRowScanner, IRowDealer> chain : chains) {
				chain.right().dealAllDataGot(context);
			}
			progressTool.clearProgress();

			// 导入
			if (CostItemUtil.isUnitCost(root)) {
				CommandHistoryManager.getInstance().execute(new ImportExcelCommand(context));
			} else {
				new ImportExcelCommand(context).execute();
			}

			return getImportResult(config, context);
		} else {
			return null;
		}
	}

	private String getImportResult(SpecialExcelImportConfig config, SheetContext context) {
		// A pricing type other than listing or quota returns null, even though the import has
		// already run.
		if (config.getType() == PricingType.LISTING) {
			return String.format("导入完成，共导入%d条清单，%d条定额", context.getListingSize(), context.getQuotaSize());
		} else if (config.getType() == PricingType.QUOTA) {
			return String.format("导入完成，共导入%d条定额", context.getQuotaSize());
		} else {
			return null;
		}
	}

}
