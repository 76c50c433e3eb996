/*
 * Decides whether a row is a quota row from its number cell, with the rule chosen once in the
 * constructor by pricing type. Quota pricing needs a number made only of digits. Any other type
 * needs at least one listing already read, and then either a number like "(3)", "（3）" or "1.2", or
 * an empty number with a non-empty name and quantity.
 */
package com.drametia.atom.shell.excel.scan;

import com.drametia.atom.cost.business.project.PricingType;
import com.drametia.atom.shell.excel.HSSFUtil;
import com.drametia.atom.shell.excel.SheetContext;
import com.drametia.atom.shell.excel.SpecialExcelImportConfig;
import com.drametia.support.tools.StringUtil;

import org.apache.poi.ss.usermodel.Row;

/**
 * 通过序号来判断是否为定额一行数据
 */
public class QuotaNumRowScanner implements IRowScanner {

	private static enum PriceTypeHandler {

		QUOTA_PRICING {
			private static final String QUTOA_NUMBER_PATTERN_WHEN_QUOTA_PRICING = "^\\d+$";

			public boolean canDealRow(String number, Row row, SheetContext context) {
				return number.matches(QUTOA_NUMBER_PATTERN_WHEN_QUOTA_PRICING);
			}
		},
		LISTING_PRICING {
			private static final String QUOTA_NUMBER_PATTERN = "[\\(（]\\d+[\\)）]|\\d+\\.\\d+";

			public boolean canDealRow(String number, Row row, SheetContext context) {
				// Name and quantity matter only in the empty-number case, and before any listing
				// is counted no row is accepted.
				String name = HSSFUtil.getValue(row, context.getNameIndex());
				String qty = HSSFUtil.getValue(row, context.getQtyIndex());
				//满足有工程量子目 或者 工料机明细序号不为空，或者 工料机名称不为空时
				if (context.getListingSize() > 0 && (
						number.matches(QUOTA_NUMBER_PATTERN) ||
								(StringUtil.isStringEmptyOrNull(number) && !StringUtil.isStringEmptyOrNull(name) && !StringUtil.isStringEmptyOrNull(qty))
				))
					return true;
				return false;
			}
		};

		public abstract boolean canDealRow(String number, Row row, SheetContext context);
	}

	private PriceTypeHandler typeHandler;

	public QuotaNumRowScanner(SpecialExcelImportConfig config) {
		// Every pricing type other than QUOTA takes the listing rule.
		if (config.getType() == PricingType.QUOTA)
			typeHandler = PriceTypeHandler.QUOTA_PRICING;
		else
			typeHandler = PriceTypeHandler.LISTING_PRICING;
	}

	@Override
	public boolean canDealRow(Row row, SheetContext context) {
		String number = HSSFUtil.getValue(row, context.getNumberIndex());
		return typeHandler.canDealRow(number, row, context);
	}

}
