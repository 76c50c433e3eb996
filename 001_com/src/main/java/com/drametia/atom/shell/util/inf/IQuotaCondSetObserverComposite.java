package com.drametia.atom.shell.util.inf;

/**
 * 调增调减观察者UI解耦接口
 */
public interface IQuotaCondSetObserverComposite extends IListingObserverComposite{
	
	/**
	 * 刷新条件
	 */
	public void refreshCondSetRelativeData();
}
