/*
 * Pairs a report scheme with a free-form mark string; the scheme name getter returns null when no
 * scheme is set.
 */
package com.drametia.atom.shell.report.jasper.data;

public class ReportSchemeWrapper{

	private String mark;
	private ReportSchemeItem scheme;

	public ReportSchemeItem getScheme() {
		return scheme;
	}

	public void setScheme(ReportSchemeItem scheme) {
		this.scheme = scheme;
	}

	public String getSchemeName() {
		return scheme == null ? null : scheme.getName();
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}
}
