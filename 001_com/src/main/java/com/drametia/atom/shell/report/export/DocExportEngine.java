/*
 * Export engine that produces Word .docx files by supplying a JRDocxExporterEx and the matching
 * file extension.
 */
package com.drametia.atom.shell.report.export;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporterEx;

public class DocExportEngine extends AbstractExportEngine {
	@Override
	protected JRExporter getExporter() {
		return new JRDocxExporterEx();
	}

	@Override
	protected String getFileExt() {
		return ".docx";
	}

}
