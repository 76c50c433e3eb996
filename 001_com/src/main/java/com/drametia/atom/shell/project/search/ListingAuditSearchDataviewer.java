/*
 * Supplies read-only cell values for listings in the audit search grid: edits return NONE, and
 * position is computed by CostItemUtil. The name field can carry the listing's features on extra
 * lines when showFeature is set, which the search composite switches before each search.
 */
package com.drametia.atom.shell.project.search;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.atom.shell.util.grid.dataviewer.ListingDataViewer;
import com.drametia.support.tools.StringUtil;

/**
 * 专门用于审计查找的dataviewer
 */
public class ListingAuditSearchDataviewer extends ListingDataViewer
{
	private boolean showFeature;

	public boolean isShowFeature()
	{
		return showFeature;
	}

	public void setShowFeature(boolean showFeature)
	{
		this.showFeature = showFeature;
	}

	@Override
	public RefreshType setFieldValue(Object obj, String fieldName, Object element)
	{
		return RefreshType.NONE;
	}

	@Override
	public Object getFieldValue(Object obj, String fieldName)
	{
		Listing listing = (Listing)obj;
		if ("position".equals(fieldName))
		{//定位字段
			return CostItemUtil.getPosition((CostItem)obj);
		}

		if ("name".equalsIgnoreCase(fieldName))
		{
			String listingName = getListingName(listing);
			return listingName;
		}

		return super.getFieldValue(obj, fieldName);
	}

	private String getListingName(Listing listing)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(listing.getName());
		// With showFeature set, each feature goes on its own CRLF-separated line after the name,
		// and features that are exactly a CRLF are skipped. The joined text then passes through
		// StringUtil.filterCr.
		if(showFeature)
		{
			if(listing.getFeatures()!=null && listing.getFeatures().size()>0)
			{
				for(String feature:listing.getFeatures())
				{
					if("\r\n".equals(feature))
						continue;
					
					sb.append("\r\n");
					sb.append(feature);
				}
			}
		}
		return StringUtil.filterCr(sb.toString());
	}
}
