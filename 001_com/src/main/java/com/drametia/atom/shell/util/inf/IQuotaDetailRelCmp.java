/*
 * Contract for views tied to a quota detail dialog: each receives the dialog as its container, is
 * given a quota, and refreshes its data on request.
 */
package com.drametia.atom.shell.util.inf;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.shell.speclisting.QuotaDetailDialog;

/**
 * 所有与定额明细界面相关的观察者界面接口
 */
public interface IQuotaDetailRelCmp {
	
	public void setObserverContainer(QuotaDetailDialog dialog);
	
	/**
	 * 设置定额对象
	 * @param quota
	 */
	public void setQuota(Quota quota);
	
	/**
	 * 刷新数据
	 */
	public void refreshData();
}
