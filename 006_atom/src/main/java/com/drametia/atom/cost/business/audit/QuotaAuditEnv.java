/*
 * Serves as the quota owner of a flattened cost tab during audit recalculation, resolving total
 * precision from the audit precision table.
 */
package com.drametia.atom.cost.business.audit;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.support.tools.StringUtil;

public class QuotaAuditEnv extends Quota {
	@Override
	public int getCostTabTotalPrecision(IProjectParam projParam,
			String costTabCode, String costItemCode, boolean isSumCode) {

		// Without project parameters -2 is returned.
		if (projParam == null)
			return -2;

		String key = null;

		// With no item code the key is FY plus the upper-cased tab code, for example "FY.Q1".
		if (StringUtil.isStringEmptyOrNull(costItemCode)) {
			key = String.format("FY.%s",
					costTabCode.toUpperCase());
		} else {
			key = projParam.getQuotaCostTabTotalPreKey(true, costItemCode.toUpperCase());
			// A cached key that is not an audit key is replaced and cached again. For example,
			// item "Rgf" on tab "q1" tries "Rgf.Q1", then "FY.Q1" when it is not a sum item.
			if (!projParam.hasAuditPrecisionKey(key)) {
				String precision = getPrecisionName(costItemCode, isSumCode);
				key = String.format(precision, costTabCode.toUpperCase());
				if (!projParam.hasPrecisionKey(key)) {
					precision = getPrecisionName("", isSumCode);
					key = String.format(precision, costTabCode.toUpperCase());
				}
				projParam.setQuotaCostTabTotalPreKey(true, costItemCode.toUpperCase(),key);
			}
		}
		return projParam.getAuditPrecision(key);
	}
	
	private String getPrecisionName(String costItemCode,boolean isSumCode){
		if(StringUtil.isStringEmptyOrNull(costItemCode)){
			return isSumCode ? "HJ.%s" : "FY.%s";
		}
		return costItemCode + ".%s";
	}
	
};
