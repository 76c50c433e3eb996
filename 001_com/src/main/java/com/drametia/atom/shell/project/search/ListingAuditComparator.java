/*
 * Orders listings by quantity (工程量), composite unit price (综合单价) or total (合价), picked by the
 * field name given at construction. The order is ascending unless descent is set.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Comparator;

/**
 * 清单查找比较器
 */
public class ListingAuditComparator implements Comparator<Listing>
{

	private String searchField;
	private boolean descent;

	public ListingAuditComparator(String searchField, boolean descent)
	{
		this.searchField = searchField;
		this.descent = descent;
	}

	@Override
	public int compare(Listing listing1, Listing listing2)
	{
		String text = searchField;
		// An unrecognised field name leaves both values at zero, so every pair compares equal and
		// Collections.sort keeps the existing order.
		double value1 = 0, value2 = 0;
		if (StringUtil.sameStr("工程量", text))
		{
			value1 = listing1.getQty();
			value2 = listing2.getQty();
		}
		else if (StringUtil.sameStr("综合单价", text))
		{
			value1 = listing1.getPrice();
			value2 = listing2.getPrice();
		}
		else if (StringUtil.sameStr("合价", text))
		{
			value1 = listing1.getTotal();
			value2 = listing2.getTotal();
		}

		int result = 0;// 相等

		// Values that NumberUtil.sameDouble treats as equal give 0; otherwise only the sign of the
		// difference counts. For example, 5.0 against 3.0 gives 1, or -1 when descent is set.
		if (!NumberUtil.sameDouble(value1, value2))
		{
			double dif = value1 - value2;
			if (dif > 0) // 实例前大，放到后面
			{
				result = 1;
			}
			else
			//实例后大，放到前面
			{
				result = -1;
			}
		}

		if (!descent)
			return result;

		return -result;
	}
}
