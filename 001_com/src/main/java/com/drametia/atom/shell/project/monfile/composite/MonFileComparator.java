/*
 * Comparator that orders report-period models by name in descending string order, with null or
 * empty names placed after non-empty ones.
 */
package com.drametia.atom.shell.project.monfile.composite;

import com.drametia.atom.transfer.listing.model.ReportPeriodDataModel;
import com.drametia.support.tools.StringUtil;

import java.util.Comparator;

/**
 * 预算书信息价文件的比较器.
 */
public class MonFileComparator implements Comparator<ReportPeriodDataModel> {

	public MonFileComparator(boolean isMonFile) {
	}
	
	@Override
	public int compare(ReportPeriodDataModel arg0, ReportPeriodDataModel arg1) {
		// 按文件名从大到小排列
		String name1 = arg0.getName();
		String name2 = arg1.getName();
		
		if (StringUtil.isStringEmptyOrNull(name1)) {
			return 1;
		}
		
		if (StringUtil.isStringEmptyOrNull(name2)) {
			return -1;
		}
		
		// Arguments are swapped for descending order, so names starting "2016" sort before names
		// starting "2015".
		return name2.compareTo(name1);
	}

}
