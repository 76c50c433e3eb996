/*
 * Uses the same regrouping and band trimming as the .xls engine, but both exporter paths build a
 * JRXlsExporterX, with font adjusting and sheet layout driven by the same options.
 */
package com.drametia.atom.shell.report.export;

import net.sf.jasperreports.engine.JRExporter;

public class ExcelXExportEngine extends ExcelExportEngine {

	@Override
	protected String getFileExt() {
		return "*.xlsx";
	}
	
	@Override
	protected JRExporter getExporter() {
		JRXlsExporterX exporter = new JRXlsExporterX();
        exporter.setAutoAdjustFont(this.isOptionUsed(ExportFileType.AUTO_ADJUST_FONT_SIZE));
        exporter.setAllInOneSheet(this.isOptionUsed(ExportFileType.SPLIT_BY_PAGE_EXPORT));
		return exporter;
	}
	
	@Override
	protected JRExporter getEngine(int leftMargin, int topMargin, int rightMargin, int bottomMargin, int Orientation) {
		JRXlsExporterX exporter = new JRXlsExporterX();
		setExporterParam(exporter);
		return exporter;
	}
}
