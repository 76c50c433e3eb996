/*
 * Supplies the cell values for rows that hold a Tuple of a project material and a reference data
 * record. Plain columns are read straight from one side of the Tuple, and two computed columns
 * give the price difference and its percentage. Two flags choose the reference price (before-tax
 * or after-tax) and which side is subtracted from which. Both flags are read on every call, so a
 * refresh after changing them shows new values.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tuple.Tuple;

/**
 * 功能: 用户材料库
 */
public class UpdateUserMatePriceDataViewer extends EasyDataViewer {


	/**
	 * True means reference price minus the project's market price, taken as a share of the market
	 * price; false reverses the subtraction and divides by the reference price.
	 */
	private boolean compareToPrj = true;

	private boolean useBeforeTaxPrice = true;


	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if (obj instanceof Tuple) {
			Tuple<Material, MaterialDataModel> tuple = (Tuple<Material, MaterialDataModel>) obj;
			if ("name".equals(fieldName)) {
				return tuple.left().getName();
			}
			if ("mspec".equals(fieldName)) {
				return tuple.left().getMspec();
			}
			if ("calcUnit".equals(fieldName)) {
				return tuple.left().getCalcUnit();
			}
			if ("marketPrice".equals(fieldName)) {
				return tuple.left().getMarketPrice();
			}
			if ("bcName".equals(fieldName)) {
				return tuple.right().getName();
			}
			if ("bcMspec".equals(fieldName)) {
				return tuple.right().getSpec();
			}
			if ("bcCalcUnit".equals(fieldName)) {
				return tuple.right().getUnit();
			}
			if ("bcBeforTaxPrice".equals(fieldName)) {
				return tuple.right().getBeforeTaxPrice();
			}
			if ("bcAfterTaxPrice".equals(fieldName)) {
				return tuple.right().getAfterTaxPrice();
			}

			// Example with compareToPrj true in before-tax mode: a reference price of 12.5 and a
			// market price of 10 give 2.5, and compareToPrj false gives -2.5, both rounded to 5
			// decimals.
			if ("priceDiff".equals(fieldName)) {
				if (useBeforeTaxPrice) {
					if (compareToPrj) {
						//与工程价比较
						return FuncMath.roundFloatTo(tuple.right().getBeforeTaxPrice() - tuple.left().getMarketPrice(), 5);
					} else {
						return FuncMath.roundFloatTo(tuple.left().getMarketPrice() - tuple.right().getBeforeTaxPrice(), 5);
					}
				} else {
					if (compareToPrj) {
						//与工程价比较
						return FuncMath.roundFloatTo(tuple.right().getAfterTaxPrice() - tuple.left().getMarketPrice(), 5);
					} else {
						return FuncMath.roundFloatTo(tuple.left().getMarketPrice() - tuple.right().getAfterTaxPrice(), 5);
					}
				}
			}
			// Uses the same operands as priceDiff, divided by the side being subtracted: 2.5 over
			// a market price of 10 gives 25.0, and with compareToPrj false, -2.5 over 12.5 gives
			// -20.0.
			if ("diffPercent".equals(fieldName)) {
				if (useBeforeTaxPrice) {
					if (compareToPrj) {
						//与工程价比较
						return safeDivPercent(tuple.right().getBeforeTaxPrice() - tuple.left().getMarketPrice(), tuple.left().getMarketPrice());
					} else {
						return safeDivPercent(tuple.left().getMarketPrice() - tuple.right().getBeforeTaxPrice(), tuple.right().getBeforeTaxPrice());
					}
				} else {
					if (compareToPrj) {
						//与工程价比较
						return safeDivPercent(tuple.right().getAfterTaxPrice() - tuple.left().getMarketPrice(), tuple.left().getMarketPrice());
					} else {
						return safeDivPercent(tuple.left().getMarketPrice() - tuple.right().getAfterTaxPrice(), tuple.right().getAfterTaxPrice());
					}
				}
			}
		}
		// Non-Tuple rows and unknown field names both end here with an empty string.
		return "";
	}


	/**
	 * Returns 0 instead of dividing when NumberUtil.doubleIsZero treats the divisor as zero, so a
	 * zero price shows 0 rather than infinity or NaN; other results are rounded to 2 decimals.
	 */
	private double safeDivPercent(double src, double div) {
		if (NumberUtil.doubleIsZero(div)) {
			return 0;
		}
		return FuncMath.roundFloatTo(src / div * 100, 2);
	}


	public void setCompareToPrj(boolean compareToPrj) {
		this.compareToPrj = compareToPrj;
	}

	public void setUseBeforeTaxPrice(boolean useBeforeTaxPrice) {
		this.useBeforeTaxPrice = useBeforeTaxPrice;
	}
}
