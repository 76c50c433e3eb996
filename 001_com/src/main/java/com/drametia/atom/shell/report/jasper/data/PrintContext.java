/*
 * Carries what one print pass needs: the report item, the cost item it is printed for, and page
 * numbering settings such as the preview start page, number format, whether custom numbering is
 * on, and a page range.
 */
package com.drametia.atom.shell.report.jasper.data;

import com.drametia.atom.core.costlib.costitem.CostItem;

public class PrintContext {

	private ReportItem reportItem;

	private CostItem costItem;

	// 起始页码
	private int preViewPage = 0;

	// 打印页码的格式
	private String pageNumStyle;

	// 是否自定义页码
	private boolean customizePageNum;

	/**
	 * Stored as given; nothing here checks the range or relates it to preViewPage.
	 */
	private int pageStart;

	private int pageEnd;

	public ReportItem getReportItem() {
		return reportItem;
	}

	public void setReportItem(ReportItem reportItem) {
		this.reportItem = reportItem;
	}

	public CostItem getCostItem() {
		return costItem;
	}

	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
	}

	/**
	 * Empty means no cost item is set; a report item alone does not make the context non-empty.
	 */
	public boolean isEmpty() {
		if (this.costItem == null) {
			return true;
		}
		return false;
	}

	public String getPageNumStyle() {
		return pageNumStyle;
	}

	public void setPageNumStyle(String pageNumStyle) {
		this.pageNumStyle = pageNumStyle;
	}

	public int getPreviewPage() {
		return preViewPage;
	}

	public void setPreviewPage(int printStartPage) {
		this.preViewPage = printStartPage;
	}

	public boolean isCustomizePageNum() {
		return customizePageNum;
	}

	public void setCustomizePageNum(boolean customizePageNum) {
		this.customizePageNum = customizePageNum;
	}

	public int getPageStart() {
		return pageStart;
	}

	public void setPageStart(int printStartPageNum) {
		this.pageStart = printStartPageNum;
	}

	public int getPageEnd() {
		return pageEnd;
	}

	public void setPageEnd(int printEndPageNum) {
		this.pageEnd = printEndPageNum;
	}

}
