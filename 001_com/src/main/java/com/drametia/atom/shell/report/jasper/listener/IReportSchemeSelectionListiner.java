/*
 * Declares one accessor that returns the ReportSchemeItems currently checked in a view.
 */
package com.drametia.atom.shell.report.jasper.listener;

import com.drametia.atom.shell.report.jasper.data.ReportSchemeItem;

import java.util.List;

public interface IReportSchemeSelectionListiner {
	List<ReportSchemeItem> getCheckSchemeItems();
}
