/*
 * Base composite for framework widgets. It offers a default refresh that walks its direct
 * children, dialog helpers that delegate to DialogAssistant, and layout and menu-disposal helpers
 * for subclasses.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

import com.drametia.basic.ui.layout.LayOutUtil;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.widget.intf.IUpdateUINotify;

/**
 * 框架的通用容器.
 */
public class HComposite extends Composite implements IUpdateUINotify {

	public HComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * 放置内容控件的容器, 默认为自身; 内容放在某个子容器中的子类覆盖本方法.
	 */
	public Composite getContainer() {
		return this;
	}

	/**
	 * 在 parent 中创建文字为 text 的标签.
	 */
	public HLabel createLabel(Composite parent, String text) {
		HLabel label = new HLabel(parent, SWT.NONE);
		label.setText(text == null ? "" : text);
		return label;
	}

	/**
	 * 刷新全部界面内容: 默认逐个刷新可刷新的子控件, 再重新布局. 有自己数据的子类覆盖本方法.
	 */
	public void refreshAll() {
		if (isDisposed()) {
			return;
		}
		// Only direct children are visited; deeper widgets are reached when a child's own
		// refreshAll recurses.
		for (Control child : getChildren()) {
			if (child instanceof IUpdateUINotify && !child.isDisposed()) {
				((IUpdateUINotify) child).refreshAll();
			}
		}
		// Laying out after the loop lets size changes made during the refresh take effect.
		layout(true);
	}

	/**
	 * 显示提示信息.
	 */
	public void openInformation(String message) {
		DialogAssistant.openInfomation(message);
	}

	/**
	 * 确认框(确定/取消), 返回是否按了"确定".
	 */
	public boolean openConfirm(String message) {
		return DialogAssistant.openConfirm(message);
	}

	/**
	 * 询问框(是/否), 返回是否按了"是".
	 */
	public boolean openQuestion(String message) {
		// Only a return value of 0 counts as true; any other value gives false.
		return DialogAssistant.openQuestion(message) == 0;
	}

	/**
	 * 容器销毁时一并销毁菜单(菜单属于 Shell, 不随容器销毁).
	 */
	protected void removeMenuOnDispose(final Menu menu) {
		if (menu == null) {
			return;
		}
		// The isDisposed check lets other code dispose the menu before this composite goes away.
		addDisposeListener(e -> {
			if (!menu.isDisposed()) {
				menu.dispose();
			}
		});
	}

	/**
	 * 给 composite 设置指定列数、无边距、无间距的 GridLayout.
	 */
	protected void initLayout(Composite composite, int numColumns) {
		composite.setLayout(LayOutUtil.createFillGridLayout(numColumns));
	}
}
