/*
 * Supplies grid cell values for ListingCostModel rows, overriding only the name field, which
 * depends on the listing set through setListing. Code and name are comma-separated lists matched
 * by position; the name shown is the one at the first code that has a value in the listing's
 * result set, else the first name.
 */
package com.drametia.atom.shell.speclisting.listingcost;

import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;

public class ListingCostDataView extends EasyDataViewer{

	private Listing listing;
	
	public ListingCostDataView() {
	}
	
	@Override
	public Object getFieldValue(Object obj, String fieldName) {
		if("name".equals(fieldName)
				&& obj instanceof ListingCostModel){
			ListingCostModel model = (ListingCostModel)obj;
			
			if(listing == null){
				return "";
			}
			return getName(model);
		}
		return super.getFieldValue(obj, fieldName);
	}
	
	private String getName(ListingCostModel model){
		ValueSet resultValueSet = listing.getResultValueSet();
		String[] split = model.getCode().split(",");
		String[] nameSplit = model.getName().split(",");
		if(split.length > 0){
			Double value = null;
			for(int i = 0; i < split.length; i ++){
				String code = split[i];
				value = resultValueSet.getValue(code);
				if(value == null){
					continue;
				}
				// For codes "A,B" and names "X,Y" where only B has a value, this returns Y.
				return nameSplit[i];
			}				
			return nameSplit[0];
		}
		return model.getName();
	}
	
	public Listing getListing() {
		return listing;
	}

	public void setListing(Listing listing) {
		this.listing = listing;
	}
	
}
