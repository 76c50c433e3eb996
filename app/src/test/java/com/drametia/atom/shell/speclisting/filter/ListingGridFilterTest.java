/*
 * Checks two listing grid filters on a group holding two listings and the group's new-row creator.
 */
package com.drametia.atom.shell.speclisting.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.extend.builder.GridItemCreator;

/**
 * 清单表格的过滤（ListingGridFilterDialog 加到表格上的过滤器）：按工程量比较筛清单行；
 * “显示空白行”决定新增项的空白行是否显示。
 */
public class ListingGridFilterTest {

	private static Listing listing(String qty) {
		Listing listing = new Listing();
		// The quantity is given only as an expression and no calc runs, yet the qty filter
		// compares 120 and 35.
		listing.setQtyExpr(qty);
		return listing;
	}

	@Test
	public void filtersListingsByQtyAndEmptyRowsByTheCheckBox() {
		GrpListing grp = new GrpListing();
		Listing big = listing("120");
		Listing small = listing("35");
		grp.add(big);
		grp.add(small);
		GridItemCreator emptyRow = new GridItemCreator(grp);

		ListingGridFilter qtyFilter = new ListingGridFilter();
		// Keeps rows whose quantity is at least 100: 120 passes, 35 does not.
		qtyFilter.setFilter("filter.qty", 100, ValueComparatorFilter.CompareOperate.GREAT_OR_EQUAL);
		assertTrue(qtyFilter.select(null, grp, big));
		assertFalse(qtyFilter.select(null, grp, small));
		assertTrue("rows other than listings and quotas stay", qtyFilter.select(null, grp, emptyRow));

		ListingGridItemCreatorFilter emptyRowFilter = new ListingGridItemCreatorFilter();
		// false hides the creator rows and leaves listing rows alone; true shows them again.
		emptyRowFilter.setFilterItemCreator(false);
		assertFalse(emptyRowFilter.select(null, grp, emptyRow));
		assertTrue(emptyRowFilter.select(null, grp, small));
		emptyRowFilter.setFilterItemCreator(true);
		assertTrue(emptyRowFilter.select(null, grp, emptyRow));
	}
}
