/*
 * Imports brand materials from Excel into the BrandTable supplied as baseItem. The importFromExcel
 * override receives the matched headers and the rows, and reads columns by title through an
 * XlsProc. Only rows whose identity type is 导入 are turned into BrandDetail objects by fillModel.
 * All details are built first and then added to the table, and the method returns a message giving
 * how many were added.
 */
package com.drametia.atom.shell.xls.dialog;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.BrandDetail;
import com.drametia.atom.cost.business.listing.BrandTable;
import com.drametia.atom.shell.jjzb.ExcelGridComposite;
import com.drametia.atom.shell.project.equipment.CommonExcelImportDialog;
import com.drametia.atom.shell.xls.XlsProc;
import com.drametia.atom.shell.xls.intf.IXlsRowIdentify;
import com.drametia.atom.shell.xls.model.XlsHeader;
import com.drametia.atom.shell.xls.model.XlsRow;
import com.drametia.support.progress.IProgressTool;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.widgets.Shell;

/**
 * 用户品牌材料导入
 */
public class ImportUserBrandDialog extends CommonExcelImportDialog {
	protected ExcelGridComposite excelGridComposite;
	private GridTreeViewer gridTreeViewer;

	public GridTreeViewer getGridTreeViewer() {
		return gridTreeViewer;
	}

	private BrandTable brandTable;

	public ImportUserBrandDialog(Shell parentShell, BaseItem baseItem, IXlsRowIdentify xlsRowIdentify) {
		super(parentShell, baseItem, xlsRowIdentify);
		// baseItem must be a BrandTable, or this cast throws ClassCastException.
		this.brandTable = (BrandTable) baseItem;
	}

	@Override
	protected String importFromExcel(IProgressTool progressTool, List<XlsHeader> headers, List<XlsRow> currentRows) {
		List<BrandDetail> brands = new ArrayList<BrandDetail>();
		String result = null;
		// An empty or null row list yields a null result, with no summary message and no change to
		// the table.
		if (CollectionUtil.isEmpty(currentRows)) {
			result = null;
			return result;
		}
		XlsProc proc = new XlsProc(headers);
		for (XlsRow row : currentRows) {
			if (!"导入".equals(row.getIdentityType())) {
				continue;
			}
			brands.add(fillModel(proc, row));
			// Progress advances by one for each imported row, not for each skipped row.
			progressTool.updateProgress(1);
		}
		int count = 0;
		// The table is touched only after every row has been parsed, so an exception in fillModel
		// leaves brandTable unchanged.
		for (BrandDetail brandDetail : brands) {
			brandTable.add(brandDetail);
			count++;
		}
		result = new StringBuilder("导入完成，共导入").append(count).append("条品牌材料").toString();
		return result;
	}

	/**
	 * Text columns are trimmed once more after getTrimString, and the price is read numerically
	 * with getDouble.
	 */
	private BrandDetail fillModel(XlsProc proc, XlsRow row) {
		BrandDetail model = new BrandDetail();
		model.setName(proc.getTrimString(row, "名称").trim());
		model.setMspec(proc.getTrimString(row, "规格").trim());
		model.setBrandName(proc.getTrimString(row, "主选品牌名").trim());
		model.setFactory(proc.getTrimString(row, "主选产地").trim());
		model.setCalcUnit(proc.getTrimString(row, "单位").trim());
		model.setPrice(proc.getDouble(row, "单价"));
		model.setOptionalBrandName(proc.getTrimString(row, "备选品牌名").trim());
		model.setOptionalFactory(proc.getTrimString(row, "备选产地").trim());
		model.setRemark(proc.getTrimString(row, "备注").trim());
		return model;
	}

}
