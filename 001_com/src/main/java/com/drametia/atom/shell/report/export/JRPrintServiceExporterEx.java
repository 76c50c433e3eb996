/*
 * Decorates a JasperReports print-service export so each job carries a sides attribute derived
 * from the exporter's DuplexMode. Before delegating to the base exporter, it looks up the request
 * attribute set given as a parameter and adds a sides value only when the caller gave none. The
 * mode is fixed at construction, so one instance always prints the same way.
 */
package com.drametia.atom.shell.report.export;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Sides;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

/**
 * Print-service exporter that knows its two-sided mode. When the request attributes name no
 * sides, automatic two-sided printing asks for duplex and every other mode (single-sided, and each
 * pass of manual two-sided printing, where the user turns the paper) asks for one-sided output.
 */
public class JRPrintServiceExporterEx extends JRPrintServiceExporter {

	private final DuplexMode mode;

	public JRPrintServiceExporterEx(DuplexMode mode) {
		// A null mode falls back to Single, which makes exportReport request one-sided output.
		this.mode = mode == null ? DuplexMode.Single : mode;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void exportReport() throws JRException {
		// The attribute set is fetched through the deprecated parameter API, hence the suppressed
		// warning; any other object type, or null, leaves the request untouched.
		Object attributes = getParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET);
		if (attributes instanceof PrintRequestAttributeSet) {
			PrintRequestAttributeSet set = (PrintRequestAttributeSet) attributes;
			// An explicit sides value from the caller always wins; the attribute is added to the
			// caller's own set, so it stays there for later exports with that set.
			if (!set.containsKey(Sides.class)) {
				set.add(mode == DuplexMode.Auto ? Sides.DUPLEX : Sides.ONE_SIDED);
			}
		}
		// Delegation comes after the attribute is added, so the base export sees the completed
		// set.
		super.exportReport();
	}
}
