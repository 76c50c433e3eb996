/*
 * Builds the display text of a named batch of adjustments: each model's expression is rendered
 * through QuotaAdjustDealer and the results are joined with ";".
 */
package com.drametia.atom.cost.business.quota;

import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.listing.QuotaAdjustDealer;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class StdAdjust extends BatchAdjust {

	private String adjustName;

	public String getAdjustName() {
		return adjustName;
	}

	public void setAdjustName(String adjustName) {
		this.adjustName = adjustName;
	}

	@Override
	public String getDisplayAdjExpr(MaterialList mateList, Quota quota) {
		if (CollectionUtil.isEmpty(getAdjustModels())) {
			return "";
		}
		StringBuilder allStrBuilder = new StringBuilder();

		// adjustName must be non-null once any model exists; an empty name means no wrapping at
		// all.
		boolean stdAdjust = !adjustName.isEmpty();
		boolean isOldFormat = false;
		if (stdAdjust) {
			// A name containing "%s" counts as the old format, and then neither the name nor the
			// parentheses appear; otherwise name "S" with parts "a" and "b" gives "S(a;b)".
			if (adjustName.indexOf("%s") >= 0) {
				isOldFormat = true;
			} else {
				allStrBuilder.append(adjustName).append("(");
			}
		}

		List<String> list = new ArrayList<String>();
		for (AbstractAdjust adjust : getAdjustModels()) {
			String expr = QuotaAdjustDealer.getDisplayAdjExpr(adjust.toExpr(),mateList,quota);
			list.add(expr);
		}
		String allStr = allStrBuilder + StringUtil.join(list, ";");

		if (stdAdjust && !isOldFormat) {
			allStr = allStr + ")";
		}

		// The remark is prepended directly, with no separator.
		if (!StringUtil.isEmpty(getRemark())) {
			allStr = getRemark() + allStr;
		}
		return allStr;
	}
}
