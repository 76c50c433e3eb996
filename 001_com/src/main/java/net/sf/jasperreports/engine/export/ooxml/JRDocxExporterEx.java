/*
 * Subclass of the JasperReports Word exporter that adds no behaviour; its constructor only calls
 * the base one.
 */
package net.sf.jasperreports.engine.export.ooxml;

/**
 * The Word (.docx) exporter the report export uses. It writes what {@link JRDocxExporter} writes;
 * the exporter's table helper builds its own paragraph helper, so the tighter line spacing of
 * {@link DocxParagraphHelperEx} does not reach it.
 */
public class JRDocxExporterEx extends JRDocxExporter {

	public JRDocxExporterEx() {
		super();
	}
}
