package com.drametia.atom.shell.util.inf;

/**
 *  新增项目特征的 TreeViewer 事件观察者接口
 */
public interface IProjectFeatureObserverComposite {

	/**
	 * 刷新界面
	 * @param enable
	 */
	public void refreshCompositeStatus(boolean enable);
}
