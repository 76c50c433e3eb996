/*
 * Feeds a collection to JasperReports as rows, running the registered report filters once when the
 * source is built. next steps through the kept rows and reports progress. getFieldValue reads the
 * current row by field name through FieldValueParser, and moveFirst rewinds.
 */
package com.drametia.mole.reportctrl.datasource;

import com.drametia.support.progress.IProgressTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

/**
 * 报表数据源：以数据集的每个元素为报表的一行，字段值按字段名（属性路径）解析取得。
 * <p>
 * 取数时经当前登记的报表数据过滤器（{@link ReportDataFilterFactory}）过滤，被过滤的行不打印。
 */
public class CustomedParsableDataSource implements JRRewindableDataSource {

	/** 过滤后的数据行 */
	private final List<Object> datas = new ArrayList<Object>();

	/** 当前行位置，-1 表示尚未取第一行 */
	private int index = -1;

	/** 当前行 */
	private Object current;

	private IProgressTool progressTool;

	private boolean progressStarted;

	public CustomedParsableDataSource(Collection<?> dsCollection) {
		if (dsCollection != null) {
			// Each data source gets fresh filter instances, so counting filters start from zero
			// for each one.
			List<IReportDSFilter> filters = ReportDataFilterFactory.createFilters();
			for (Object data : dsCollection) {
				if (!ReportDataFilterFactory.isFilter(filters, data)) {
					datas.add(data);
				}
			}
		}
	}

	/**
	 * 设置进度工具，取数时按行报告进度
	 */
	public void setProgressTool(IProgressTool progressTool) {
		this.progressTool = progressTool;
	}

	@Override
	public boolean next() throws JRException {
		if (progressTool != null && !progressStarted) {
			// The total is at least 1, so an empty set still starts a valid progress run.
			progressTool.startProgress(Math.max(datas.size(), 1));
			progressStarted = true;
		}
		// At the end, index is parked at size, so further calls keep returning false.
		if (index + 1 >= datas.size()) {
			current = null;
			index = datas.size();
			if (progressTool != null) {
				progressTool.clearProgress();
			}
			return false;
		}
		index++;
		current = datas.get(index);
		if (progressTool != null) {
			progressTool.updateProgress(1);
		}
		return true;
	}

	@Override
	public Object getFieldValue(JRField jrField) throws JRException {
		// Before the first next, or after the end, every field reads as null.
		if (current == null) {
			return null;
		}
		Object value = FieldValueParser.getValue(current, jrField.getName());
		Class<?> type = jrField.getValueClass();
		// A non-String value for a String field is converted; for example, Integer 5 becomes "5".
		// Other types pass through unchanged.
		if (value != null && type == String.class && !(value instanceof String)) {
			return String.valueOf(value);
		}
		return value;
	}

	@Override
	public void moveFirst() throws JRException {
		// Only the position is reset; the filtered rows are kept and not filtered again.
		index = -1;
		current = null;
	}
}
