/*
 * Holds a printer page range and two duplex flags, automatic and manual, with setters that fill
 * both values of a pair at once.
 */
package com.drametia.atom.shell.report.jasper.data;

public class PrinterOption {
	private int pageStart;

	private int pageEnd;

	private boolean autoDuplex;

	private boolean manualDuplex;

	public int getPageStart() {
		return pageStart;
	}

	public void setPageStart(int pageStart) {
		this.pageStart = pageStart;
	}

	public int getPageEnd() {
		return pageEnd;
	}

	public void setPageEnd(int pageEnd) {
		this.pageEnd = pageEnd;
	}

	public boolean isAutoDuplex() {
		return autoDuplex;
	}

	public void setAutoDuplex(boolean autoDuplex) {
		this.autoDuplex = autoDuplex;
	}

	public boolean isManualDuplex() {
		return manualDuplex;
	}

	public void setManualDuplex(boolean manualDuplex) {
		this.manualDuplex = manualDuplex;
	}

	public void setPageRange(int pageStart, int pageEnd) {
		setPageStart(pageStart);
		setPageEnd(pageEnd);
	}

	/**
	 * Argument order is manual first, then automatic, the reverse of the field declarations.
	 */
	public void setDuplex(boolean manualDuplex, boolean autoDuplex) {
		setManualDuplex(manualDuplex);
		setAutoDuplex(autoDuplex);
	}

	/**
	 * True when either flag is set, so both on also counts as duplex.
	 */
	public boolean isDuplex() {
		if (autoDuplex || manualDuplex) {
			return true;
		}
		return false;
	}
}
