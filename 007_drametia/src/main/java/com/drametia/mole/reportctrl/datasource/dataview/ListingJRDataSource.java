/*
 * Supplies report rows from the project's Listing children through the DataViewJRDataSource base.
 * createDatas builds the row list once, and getFieldValue answers each field lookup by mapping the
 * field name to one Listing getter.
 */
package com.drametia.mole.reportctrl.datasource.dataview;

import com.drametia.atom.cost.business.listing.Listing;

import java.util.List;

/**
 * 清单报表数据源：当前工程的全部清单（按工程树的顺序），每行一条清单，字段为编码 code、名称 name、单位 calcUnit、
 * 工程量 qty、单价 price、合价 total。
 */
public class ListingJRDataSource extends DataViewJRDataSource<Listing> {

	public ListingJRDataSource(Object project) {
		super(project);
	}

	@Override
	protected List<Listing> createDatas() {
		// Without a project there are no rows, and null is returned rather than an empty list.
		if (project == null) {
			return null;
		}
		return project.getChildrenByClass(Listing.class);
	}

	@Override
	protected Object getFieldValue(Listing listing, String fieldName) {
		if ("code".equals(fieldName)) {
			return listing.getCode();
		} else if ("name".equals(fieldName)) {
			return listing.getName();
		} else if ("calcUnit".equals(fieldName)) {
			return listing.getCalcUnit();
		} else if ("qty".equals(fieldName)) {
			return listing.getQty();
		} else if ("price".equals(fieldName)) {
			return listing.getPrice();
		} else if ("total".equals(fieldName)) {
			return listing.getTotal();
		}
		// A field name not in the six above yields null instead of failing, so an extra report
		// field stays blank.
		return null;
	}
}
