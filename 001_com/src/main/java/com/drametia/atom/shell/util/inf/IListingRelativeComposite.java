package com.drametia.atom.shell.util.inf;

import com.drametia.atom.cost.business.listing.Listing;

/**
 * 列表相关的Composite接口
 */
public interface IListingRelativeComposite extends IListingObserverComposite{
	
	/**
	 * 设置列表项
	 * @param listing
	 */
	public void setListing(Listing listing);
}
