package com.drametia.atom.shell.util.inf;

import com.drametia.atom.cost.business.listing.Quota;

/**
 * {@link Quota}对象相关Composite接口
 */
public interface IQuotaRelativeComposite extends IListingObserverComposite{
	
	/**
	 * 重新设置一个新的定额对象
	 * @param quota
	 */
	public void setQuota(Quota quota);
}
