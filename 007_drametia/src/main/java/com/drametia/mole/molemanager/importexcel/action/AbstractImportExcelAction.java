/*
 * Imports list and quota rows from matching worksheets of a workbook into the first unit project
 * of a project. importExcelFile picks the importable sheets, finds each sheet's header columns,
 * builds a SpecialExcelImportConfig and calls importSheet. importSheet passes each row to the
 * first scanner in a subclass-supplied chain that accepts it, lets every dealer finish, then
 * executes an ImportExcelCommand. Problems are reported as messages added to the errors list, and
 * a final message is added when no sheet imported anything.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.cost.business.project.PricingType;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.shell.command.speclisting.ImportExcelCommand;
import com.drametia.atom.shell.excel.CellDescriptor;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.HeaderAnalyzer;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;
import com.drametia.atom.shell.excel.deal.IRowDealer;
import com.drametia.atom.shell.excel.scan.IRowScanner;
import com.drametia.support.tuple.Tuple;

import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 全自动导入表格：把工作簿中可导入的工作表（分部分项、单价措施项目清单，见 {@link AutoImportExcelUtil#readType()}）
 * 的专业、分部、清单、定额导入到工程的第一个单位工程。
 * <p>
 * 表头由表头分析自动识别各列；各行交给扫描器与处理器链识别和处理，处理链由子类按表格的格式给出。
 */
public abstract class AbstractImportExcelAction {

	/** 导入的工作簿 */
	protected final Workbook book;

	public AbstractImportExcelAction(Workbook book) {
		this.book = book;
	}

	/**
	 * 导入表格（不导入控制价）
	 */
	public void importExcelFile(List<String> errors, Project project, boolean keepSectCode, boolean keepItemCode) {
		importExcelFile(errors, project, keepSectCode, keepItemCode, false);
	}

	/**
	 * 导入表格
	 * 
	 * @param errors 导入中的错误，导入成功时不增加
	 * @param project 导入到的工程
	 * @param keepSectCode 是否自动编子母目号
	 * @param keepItemCode 是否只识别含[]的多级章节
	 * @param isImportCtr 是否导入控制价（招标单价、合价）
	 */
	public void importExcelFile(List<String> errors, Project project, boolean keepSectCode, boolean keepItemCode,
			boolean isImportCtr) {
		if (book == null) {
			errors.add("没有可导入的表格");
			return;
		}
		List<UnitProject> units = project.getChildrenByClass(UnitProject.class);
		if (units == null || units.isEmpty()) {
			errors.add("工程中没有单位工程，无法导入表格");
			return;
		}
		// Only the first unit project receives data, however many the project has.
		UnitProject unit = units.get(0);
		List<SheetType> types = AutoImportExcelUtil.readType();
		List<Sheet> sheets = AutoImportExcelUtil.getImportSheets(book, types);
		if (sheets.isEmpty()) {
			errors.add("表格中没有可导入的分部分项或措施项目清单");
			return;
		}
		int imported = 0;
		for (Sheet sheet : sheets) {
			// Never null here, because getImportSheets kept only sheets whose name matches a type.
			SheetType type = AutoImportExcelUtil.getSheetType(types, sheet);
			List<CellDescriptor> descriptors = new HeaderAnalyzer().findHeaderCellDescriptor(sheet);
			// A sheet whose header cannot be found is skipped without a message; if every sheet is
			// skipped, the zero total below adds one.
			if (descriptors == null || descriptors.isEmpty()) {
				continue;
			}
			HSSFUtil.guessProperty(descriptors);
			// A new config is built for each sheet because the import position depends on that
			// sheet's type.
			SpecialExcelImportConfig config = createConfig(project, type, keepSectCode, keepItemCode, isImportCtr);
			imported += importSheet(unit, sheet, descriptors, config);
		}
		if (imported == 0) {
			errors.add("表格中没有识别到可导入的清单或定额");
		}
	}

	/**
	 * 导入设置
	 */
	protected SpecialExcelImportConfig createConfig(Project project, SheetType type, boolean keepSectCode,
			boolean keepItemCode, boolean isImportCtr) {
		// keepSectCode drives autoSetSubCode, keepItemCode drives captionType, and isImportCtr
		// turns on both the control price and the control total.
		return new SpecialExcelImportConfig()
				.importSpec(true)
				.autoSetSubCode(keepSectCode)
				.captionType(keepItemCode)
				.importCtrlPrice(isImportCtr)
				.importCtrlTotal(isImportCtr)
				.changeQuotaProp(true)
				.importFeature(true)
				.pricingType(PricingType.LISTING)
				.importPosition(type.getImportPosition())
				.scanType(SpecialExcelImportConfig.ScanType.CODE)
				.costQuotaName(project.getCostQuotaName())
				.setSetListingQtyByQuota(true);
	}

	/**
	 * 导入一个工作表
	 * 
	 * @return 导入的清单与定额条数
	 */
	private int importSheet(UnitProject unit, Sheet sheet, List<CellDescriptor> descriptors,
			SpecialExcelImportConfig config) {
		SheetContext context = new SheetContext();
		context.initIndexes(descriptors);
		context.setRoot(unit);
		context.setImportPosition(config.getImportPostion());
		context.setCurCostItem(null);
		List<Tuple<IRowScanner, IRowDealer>> chains = createTupleChain(context, descriptors, sheet, config);
		for (Iterator<Row> iterator = sheet.iterator(); iterator.hasNext();) {
			Row row = iterator.next();
			if (row == null) {
				continue;
			}
			for (Tuple<IRowScanner, IRowDealer> chain : chains) {
				// Chain order is priority: a row goes only to the dealer of the first scanner that
				// accepts it, and rows that no scanner accepts are ignored.
				if (chain.left().canDealRow(row, context)) {
					chain.right().dealRow(row, context);
					break;
				}
			}
		}
		for (Tuple<IRowScanner, IRowDealer> chain : chains) {
			// Every dealer is finished after all rows, whether or not it handled any, before the
			// command applies what the context has collected.
			chain.right().dealAllDataGot(context);
		}
		new ImportExcelCommand(context).execute();
		// The counts are read after the command runs; a sheet that yields no listings or quotas
		// adds 0 to the total.
		return context.getListingSize() + context.getQuotaSize();
	}

	/**
	 * 按表格格式建立行扫描器与处理器链
	 */
	protected abstract List<Tuple<IRowScanner, IRowDealer>> createTupleChain(SheetContext context,
			List<CellDescriptor> descriptors, Sheet sheet, SpecialExcelImportConfig config);
}
