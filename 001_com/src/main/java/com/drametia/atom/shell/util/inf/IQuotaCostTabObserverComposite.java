package com.drametia.atom.shell.util.inf;

/**
 * {@link com.drametia.atom.cost.business.listing.Quota 定额对象} Cost Tab 侧观察者接口。<br>
 * 该接口是为了下层Tab相关的界面刷新数据接口而设立。
 */
public interface IQuotaCostTabObserverComposite extends IListingObserverComposite{
	
	/**
	 * Refreshes the Cost Tab views that depend on the quota.
	 */
	public void refreshCostTabRelativeData();
	
	/**
	 * 刷新定额内容数据
	 */
	public void refreshContentTabData();
}
