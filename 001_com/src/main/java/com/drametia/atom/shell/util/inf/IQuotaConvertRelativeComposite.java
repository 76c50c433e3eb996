/*
 * Observer interface whose implementers reload their displayed data when refreshData is called.
 */
package com.drametia.atom.shell.util.inf;

/**
 * 定额换算关联界面接口，主要是为了解耦该界面与其他界面的调用
 * 及相互依赖。
 *
 */
public interface IQuotaConvertRelativeComposite extends IListingObserverComposite{

	public void refreshData();
}
