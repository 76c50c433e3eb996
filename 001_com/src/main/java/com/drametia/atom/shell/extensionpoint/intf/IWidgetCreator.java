package com.drametia.atom.shell.extensionpoint.intf;

import org.eclipse.swt.widgets.Composite;

/**
 * Implemented by contributions to the widget creator extension point; createWidget builds into a
 * parent and createWidgetLazy runs later with no parent.
 */
public interface IWidgetCreator {
	
	/**
	 * 创建
	 * @param parent
	 * @param params
	 */
	public void createWidget(Composite parent, Object... params);
	
	/**
	 * 创建
	 */
	public void createWidgetLazy();
}
