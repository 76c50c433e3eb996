package com.drametia.atom.shell.util.inf;

/**
 *  新增项目特征的 TreeViewer 主界面接口
 */
public interface IProjectFeatureComposite {
	
	/**
	 * 刷新界面状态
	 * @param enable
	 */
	public void refreshCompositeStatus(boolean enable);
}
