/*
 * Extends a report entry with a subreport name, which its clone copies onto the result of the
 * parent clone.
 */
package com.drametia.atom.shell.report.jasper.data;

/**
 * 子报表的model
 * 
 *
 */
public class SubReportItem extends ReportItem {

	private String subName;

	@Override
	public ReportItem clone() throws CloneNotSupportedException {
		// The parent clone supplies all inherited fields; only subName is set here.
		SubReportItem item = (SubReportItem) super.clone();
		item.setSubName(subName);
		return item;
	}

	public String getSubName() {
		return subName;
	}

	public void setSubName(String subName) {
		this.subName = subName;
	}

	
}
