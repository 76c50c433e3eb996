package com.drametia.atom.shell.util.inf;

import com.drametia.atom.shell.speclisting.GrpListingComposite;

/**
 * 观察者列表项容器接口
 */
public interface IListingObserverComposite {

	/**
	 * 设置观察者容器，它会及时更新各种观感者数据
	 * @param observerContainer
	 */
	public void setObserverContainer(GrpListingComposite observerContainer);
}
