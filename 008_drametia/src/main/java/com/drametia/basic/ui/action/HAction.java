/*
 * Thin subclass of the JFace Action that only passes text and image to its constructors, giving
 * framework actions one shared base type.
 */
package com.drametia.basic.ui.action;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 框架的动作基类。
 */
public class HAction extends Action {

	public HAction() {
		super();
	}

	/**
	 * @param text 文字
	 */
	public HAction(String text) {
		super(text);
	}

	/**
	 * @param text  文字
	 * @param image 图标
	 */
	public HAction(String text, ImageDescriptor image) {
		super(text, image);
	}
}
