/*
 * Immutable holder of three flags (toolbar, menu bar and multi-selection), passed to material
 * selection composites when they are constructed.
 */
package com.drametia.atom.shell.listingconv.query;

/**
 * 参数选取类，用于动态控件显示
 *
 */
public class OptionParams {
	private boolean hasToolBar;
	private boolean hasMenuBar;
	private boolean isMulti;
	
	public OptionParams(boolean hasToolBar, boolean hasMenuBar, boolean isMulti){
		this.hasToolBar = hasToolBar;
		this.hasMenuBar = hasMenuBar;
		this.isMulti = isMulti;
	}

	/**
	 * @return hasToolBar
	 */
	public boolean hasToolBar() {
		return hasToolBar;
	}

	/**
	 * @return hasMenuBar
	 */
	public boolean hasMenuBar() {
		return hasMenuBar;
	}

	/**
	 * @return isMulti
	 */
	public boolean isMulti() {
		return isMulti;
	}

}
