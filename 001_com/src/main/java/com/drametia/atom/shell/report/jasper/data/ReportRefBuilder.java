/*
 * Walks a ReportData tree depth first and points each child at its container, so every node can
 * reach its parent after the tree has been built or read.
 */
package com.drametia.atom.shell.report.jasper.data;

import com.drametia.support.tools.CollectionUtil;

import java.util.List;

/**
 * 主要用来重新建立报表库和方案列表的父子引用关系。
 * 
 */
public class ReportRefBuilder {

	/**
	 * 把ReportData的结构链条打通
	 * 
	 * @param reportData 要rebuild的reportData 
	 */
	public static void rebuildReportData(ReportData reportData) {
		if (reportData == null) {
			return;
		}
		List<ReportData> itemList = reportData.getItemList();
		if (CollectionUtil.isEmpty(itemList)) {
			return;
		}
		// Each child is linked before its own subtree, and a node with no children ends the
		// recursion.
		for (ReportData child : itemList) {
			child.setParent(reportData);
			rebuildReportData(child);
		}
	}
}
