/*
 * Keeps a static, ordered set of filter classes. Each createFilters call builds fresh instances,
 * which a caller then passes to isFilter for every row.
 */
package com.drametia.mole.reportctrl.datasource;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 报表数据过滤器工厂：登记当前生效的报表数据过滤器，报表数据源取数时按登记的过滤器过滤数据行。
 */
public class ReportDataFilterFactory {

	/** 已登记的过滤器类，按登记顺序 */
	private static final Set<Class<? extends IReportDSFilter>> FILTER_CLASSES = new LinkedHashSet<Class<? extends IReportDSFilter>>();

	private ReportDataFilterFactory() {
	}

	/**
	 * 登记过滤器，重复登记只保留一个
	 */
	public static synchronized void registerFilter(Class<? extends IReportDSFilter> filterClass) {
		// Null is ignored, and the set drops duplicates.
		if (filterClass != null) {
			FILTER_CLASSES.add(filterClass);
		}
	}

	/**
	 * 取消登记过滤器
	 */
	public static synchronized void unRegisterFilter(Class<? extends IReportDSFilter> filterClass) {
		FILTER_CLASSES.remove(filterClass);
	}

	/**
	 * 创建当前登记的全部过滤器（过滤器须有无参构造），不能创建的过滤器跳过
	 */
	public static synchronized List<IReportDSFilter> createFilters() {
		List<IReportDSFilter> filters = new ArrayList<IReportDSFilter>();
		for (Class<? extends IReportDSFilter> cls : FILTER_CLASSES) {
			try {
				// Needs an accessible no-argument constructor; classes that fail to build are left
				// out silently.
				filters.add(cls.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				// a filter without a usable no-argument constructor filters nothing
			}
		}
		return filters;
	}

	/**
	 * 判断数据行是否被任一登记的过滤器过滤掉
	 */
	public static boolean isFilter(List<IReportDSFilter> filters, Object data) {
		// Stops at the first filter that drops the row, so later filters never see it, which
		// matters for filters that count rows. An empty list keeps every row.
		for (IReportDSFilter filter : filters) {
			if (filter.isFilter(data)) {
				return true;
			}
		}
		return false;
	}
}
