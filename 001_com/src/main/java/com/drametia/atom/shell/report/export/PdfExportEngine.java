/*
 * Supplies a PDF exporter and the ".pdf" extension to AbstractExportEngine, and pads reports
 * before export. When the ADD_EMPTY_PAGE_WHEN_ENVEN option is on, handlePrints changes each
 * JasperPrint in place so its page count becomes even.
 */
package com.drametia.atom.shell.report.export;

import com.drametia.atom.shell.report.jasper.data.ReportItem;

import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.export.JRPdfExporter;

/**
 * Exports reports into one PDF file. With the option "自动添加空白页", a report with an odd number of
 * pages gets a blank page at its end, so that in double-sided printing every report starts on the
 * front of a sheet.
 */
public class PdfExportEngine extends AbstractExportEngine {

	@Override
	protected JRExporter getExporter() {
		return new JRPdfExporter();
	}

	@Override
	protected String getFileExt() {
		return ".pdf";
	}

	@Override
	protected void handlePrints(List<JasperPrint> jasperPrints, Map<JasperPrint, ReportItem> jasperReportMap) {
		// Does nothing when the option is off or no list is given.
		if (!isOptionUsed(ExportFileType.ADD_EMPTY_PAGE_WHEN_ENVEN) || jasperPrints == null) {
			return;
		}
		for (JasperPrint print : jasperPrints) {
			// For example, a report with 3 pages gives 3 % 2 = 1 and gets a fourth, blank page;
			// one with 0 or 4 pages is left as it is.
			if (print.getPages().size() % 2 != 0) {
				print.addPage(new JRBasePrintPage());
			}
		}
	}
}
