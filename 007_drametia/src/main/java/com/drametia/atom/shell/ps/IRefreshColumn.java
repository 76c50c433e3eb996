/*
 * Callback contract for registered views; PSCompositeManager drops any entry whose isDispose
 * returns true.
 */
package com.drametia.atom.shell.ps;

/**
 * 工程进度刷新数据
 */
public interface IRefreshColumn {
    
	void updateColumn();
	
	/**
	 * 初始化数据
	 */
	boolean fillProject();
	
	boolean isDispose();

}
