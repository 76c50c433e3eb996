/*
 * Base report data source: a subclass builds the rows for a project and reads field values from
 * them, and this class filters the rows once and walks them with an index. The first call to next
 * or getFieldValue builds the filtered list and keeps it, so later passes reuse the same rows.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.reportctrl.datasource.IReportDSFilter;
import com.drametia.mole.reportctrl.datasource.ReportDataFilterFactory;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.CalcCostItemZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.CaptionFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.FBProjectZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.ListingPriceZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.ListingQtyZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.MatePriceZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.QuotaPriceZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.QuotaQtyZeroFilter;
import com.drametia.mole.reportctrl.datasource.dataview.filter.impl.UnitProjectTotalZeroFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

/**
 * 按数据视图取数的报表数据源（报表配置的 jrds 类）：子类给出工程中要打印的数据行及按字段名取值的方式，
 * 须有以工程（Object）为参数的构造。数据行经当前登记的报表数据过滤器和报表设置打开的零值过滤（章节、清单、定额、
 * 人材机、分部、费用项、单位工程合价为零不打印）过滤。
 * 
 * @param <T> 数据行类型
 */
public abstract class DataViewJRDataSource<T> implements JRRewindableDataSource {

	/** 当前工程 */
	protected final Project project;

	/**
	 * Null until first use, then the filtered rows kept for the life of this object.
	 */
	private List<T> datas;

	/**
	 * -1 means before the first row; the jasper engine calls next before reading any field.
	 */
	private int index = -1;

	public DataViewJRDataSource(Object project) {
		// Anything that is not a Project leaves project null for the subclass to handle.
		this.project = project instanceof Project ? (Project) project : null;
	}

	/**
	 * 报表参数，填充时与页面参数合并（页面参数优先）
	 * 
	 * @return 参数名到参数值，默认为空
	 */
	public Map<String, Object> getParamaters() {
		return new HashMap<String, Object>();
	}

	/**
	 * @return 工程中要打印的数据行
	 */
	protected abstract List<T> createDatas();

	/**
	 * 取数据行中字段的值
	 */
	protected abstract Object getFieldValue(T data, String fieldName);

	private List<T> getDatas() {
		if (datas == null) {
			datas = new ArrayList<T>();
			// A null result from createDatas is treated as no rows.
			List<T> all = createDatas();
			if (all != null) {
				// The registered filters come first and the zero filters are appended; a row is
				// left out when ReportDataFilterFactory.isFilter reports true for it.
				List<IReportDSFilter> filters = ReportDataFilterFactory.createFilters();
				filters.addAll(createZeroFilters());
				for (T data : all) {
					if (!ReportDataFilterFactory.isFilter(filters, data)) {
						datas.add(data);
					}
				}
			}
		}
		return datas;
	}

	/**
	 * 零值过滤，各自由对应的报表设置打开
	 */
	private static List<IReportDSFilter> createZeroFilters() {
		List<IReportDSFilter> filters = new ArrayList<IReportDSFilter>();
		filters.add(new CaptionFilter());
		filters.add(new ListingPriceZeroFilter());
		filters.add(new ListingQtyZeroFilter());
		filters.add(new QuotaPriceZeroFilter());
		filters.add(new QuotaQtyZeroFilter());
		filters.add(new MatePriceZeroFilter());
		filters.add(new FBProjectZeroFilter());
		filters.add(new CalcCostItemZeroFilter());
		filters.add(new UnitProjectTotalZeroFilter());
		return filters;
	}

	@Override
	public boolean next() throws JRException {
		// Once past the end, the index is pinned at size so getFieldValue returns null; with 3
		// rows next moves through 0, 1, 2 and the fourth call sets 3 and returns false.
		if (index + 1 >= getDatas().size()) {
			index = getDatas().size();
			return false;
		}
		index++;
		return true;
	}

	@Override
	public Object getFieldValue(JRField jrField) throws JRException {
		// A read before the first next or after the end gives null instead of failing.
		if (index < 0 || index >= getDatas().size()) {
			return null;
		}
		return getFieldValue(getDatas().get(index), jrField.getName());
	}

	@Override
	public void moveFirst() throws JRException {
		// Rewinding only resets the index; the kept rows are reused, so createDatas and the
		// filters are not run again.
		index = -1;
	}
}
