/*
 * Defines the two importable sheet types and matches worksheets to them by name for
 * AbstractImportExcelAction. readType builds a fresh list on every call, and the types are checked
 * in list order.
 */
package com.drametia.mole.molemanager.importexcel.action;

import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.StepCost;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 全自动导入表格的工作表类型
 */
public class AutoImportExcelUtil {

	private AutoImportExcelUtil() {
	}

	/**
	 * 可导入的工作表类型：分部分项工程量清单导入到分部分项，单价措施项目清单导入到措施项目
	 */
	public static List<SheetType> readType() {
		List<SheetType> types = new ArrayList<SheetType>();
		types.add(new SheetType("分部分项工程量清单", GrpListing.class, "分部分项"));
		types.add(new SheetType("单价措施项目清单", StepCost.class, "单价措施", "措施项目清单"));
		return types;
	}

	/**
	 * 工作表对应的类型
	 * 
	 * @return 不属于任何可导入类型时为 null
	 */
	static SheetType getSheetType(List<SheetType> types, Sheet sheet) {
		// The first matching type wins, so a name containing keywords of both types maps to the
		// listing type, which is first in the list.
		for (SheetType type : types) {
			if (type.matchName(sheet.getSheetName())) {
				return type;
			}
		}
		return null;
	}

	/**
	 * @return 工作簿中可导入的工作表
	 */
	static List<Sheet> getImportSheets(Workbook book, List<SheetType> types) {
		List<Sheet> sheets = new ArrayList<Sheet>();
		// Matching sheets keep their workbook order.
		for (int i = 0; i < book.getNumberOfSheets(); i++) {
			Sheet sheet = book.getSheetAt(i);
			if (getSheetType(types, sheet) != null) {
				sheets.add(sheet);
			}
		}
		return sheets;
	}
}
