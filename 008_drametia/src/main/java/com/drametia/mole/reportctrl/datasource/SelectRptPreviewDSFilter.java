/*
 * Counts the rows it lets through and drops every row after the limit.
 */
package com.drametia.mole.reportctrl.datasource;

/**
 * 选择报表时的预览过滤：在选择报表对话框中预览报表时只取数据集的前 {@link #PREVIEW_MAX_ROWS} 行，
 * 使预览快速显示；正式打印、导出时不登记本过滤器，数据不受影响。
 * <p>
 * 每个报表数据源创建自己的过滤器实例，故行数按数据源分别计算。
 */
public class SelectRptPreviewDSFilter implements IReportDSFilter {

	/** 预览时每个数据源最多取的行数 */
	public static final int PREVIEW_MAX_ROWS = 500;

	/** 已通过的行数 */
	private int passed;

	@Override
	public boolean isFilter(Object data) {
		// Rows 1 to 500 pass, and from row 501 every row is dropped. Only rows that reach this
		// filter are counted.
		if (passed >= PREVIEW_MAX_ROWS) {
			return true;
		}
		passed++;
		return false;
	}
}
