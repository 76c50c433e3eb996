/*
 * Keeps an ordered history of RYJInfoItem records. Adding a record equal to the last one, by
 * RYJInfoItem.equal, does not append it; the last record instead gets another timestamp through
 * addGFSJ.
 */
package com.drametia.atom.cost.business.project;

import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class RYJInfo {

	public boolean isEmpty(){
		return CollectionUtil.isEmpty(infoItems);
	}
	
	private List<RYJInfoItem> infoItems = new ArrayList<RYJInfoItem>();
	
	/**
	 * Returns true when the item is appended, and false for null or for a merge. Only the last
	 * item is compared, so adding A, B, A keeps three entries.
	 */
	public boolean addItem(RYJInfoItem ryjInfoItem ) {
		if( ryjInfoItem == null ){
			return false;
		}
		if(CollectionUtil.isEmpty(infoItems)){
			infoItems.add(ryjInfoItem);
			return true;
		}
		RYJInfoItem lastItem = infoItems.get(infoItems.size() - 1 );
		if( lastItem.equal( ryjInfoItem ) ){
			lastItem.addGFSJ();
			return false;
		}
		
		infoItems.add(ryjInfoItem);
		return true;
	}

	/**
	 * Each item is copied with clone, so setting fields on the returned items does not change the
	 * stored ones.
	 */
	public List<RYJInfoItem> cloneItems() {
		List<RYJInfoItem> result = new ArrayList<RYJInfoItem>();
		if( CollectionUtil.isEmpty(infoItems) ){
			return result;
		}
		for( RYJInfoItem ryjInfoItem: infoItems ){
			result.add((RYJInfoItem)ryjInfoItem.clone());
		}
		return result;
	}

	/**
	 * Returns the live list, so changes made through it change this object.
	 */
	public List<RYJInfoItem> getInfoItems() {
		if( infoItems == null ){
			infoItems = new ArrayList<RYJInfoItem>();
		}
		return infoItems;
	}
	
	public void clearInfoItems(  ) {
		if( infoItems == null ){
			infoItems = new ArrayList<RYJInfoItem>();
		}
		infoItems.clear();
	}
	
	public void removeLastItem() {
		if( infoItems == null || infoItems.isEmpty() ){
			return;
		}
		infoItems.remove( infoItems.size() - 1 );
	}

	/**
	 * Clears the live list, then copies in the given items; null or empty input leaves the list
	 * empty.
	 */
	public void replaceInfoItmes(List<RYJInfoItem> items) {
		List<RYJInfoItem> infoItems = getInfoItems();
		infoItems.clear();
		if( ! CollectionUtil.isEmpty(items) ){
			infoItems.addAll(items );
		}
	}

}
