/*
 * Generic callback receiving one item, used for Quota and Listing.
 */
package com.drametia.atom.shell.util.grid.dataviewer;

/**
 * 通知回调
 */
public interface INoticer<T> {

	public void notice(T item);

}
