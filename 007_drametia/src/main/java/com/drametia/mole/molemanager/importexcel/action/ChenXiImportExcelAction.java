/*
 * Import action whose row chain comes from TupleChainCXFactory. Sheet selection, header detection
 * and counting are all inherited from AbstractImportExcelAction.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.shell.excel.CellDescriptor;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;
import com.drametia.atom.shell.excel.TupleChainCXFactory;
import com.drametia.atom.shell.excel.deal.IRowDealer;
import com.drametia.atom.shell.excel.scan.IRowScanner;
import com.drametia.support.tuple.Tuple;

import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 全自动导入其他计价软件（CX 格式）导出的表格
 */
public class ChenXiImportExcelAction extends AbstractImportExcelAction {

	public ChenXiImportExcelAction(Workbook book) {
		super(book);
	}

	@Override
	protected List<Tuple<IRowScanner, IRowDealer>> createTupleChain(SheetContext context,
			List<CellDescriptor> descriptors, Sheet sheet, SpecialExcelImportConfig config) {
		// Called once per sheet by importSheet, so each sheet gets a chain built from its own
		// header descriptors and config.
		return TupleChainCXFactory.createTupleChain(context, descriptors, sheet, config);
	}
}
