/*
 * Modal, resizable dialog popped up from a table cell. Its size and screen position can be set
 * before open, and it closes as a cancel when the user clicks elsewhere. Subclasses fill
 * selectText in fetchSelValue, which okPressed calls before closing, and callers read it back
 * through getValue.
 */
package com.drametia.basic.ui.grid.celleditor;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * 单元格弹出的选择对话框：在单元格下方打开，确定时由 {@link #fetchSelValue()} 取出选择的文字，
 * 编辑器用 {@link #getValue()} 读取。
 */
public class ComPopDialog extends Dialog {

	/** 选择的文字 */
	protected String selectText = "";

	/** 对话框大小，可在打开前修改 */
	private final Point dialogSize = new Point(300, 400);

	/** 打开位置（屏幕坐标），为空时由系统决定 */
	private Point location;

	public ComPopDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	/**
	 * @return 对话框大小；修改返回的点即改变打开时的大小
	 */
	public Point getDialogSize() {
		return dialogSize;
	}

	/**
	 * 设置打开位置（屏幕坐标）
	 */
	public void setLocation(Point location) {
		this.location = location;
	}

	/**
	 * @return 选择的文字
	 */
	public String getValue() {
		return selectText;
	}

	/**
	 * 确定时取出选择的文字，子类按自己的控件实现
	 */
	protected void fetchSelValue() {
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		addDeactiveListiner(newShell);
	}

	/**
	 * 弹出框失去激活（点到别处）时关闭，相当于取消
	 */
	public void addDeactiveListiner(final Shell newShell) {
		// The check runs asynchronously because during Deactivate the display's active shell has
		// not yet switched. The dialog stays open if its shell is disposed, if it is active again,
		// or if one of its child shells has focus.
		newShell.addListener(SWT.Deactivate, e -> newShell.getDisplay().asyncExec(() -> {
			if (!newShell.isDisposed() && newShell.getDisplay().getActiveShell() != newShell
					&& !isChildShellActive(newShell)) {
				cancelPressed();
			}
		}));
	}

	/**
	 * Walks the parent chain up from the active shell, so a nested popup opened from this dialog
	 * counts as still inside it.
	 */
	private static boolean isChildShellActive(Shell shell) {
		Shell active = shell.getDisplay().getActiveShell();
		for (org.eclipse.swt.widgets.Composite p = active; p != null; p = p.getParent()) {
			if (p == shell) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void okPressed() {
		// The value is fetched before super.okPressed closes the shell and disposes its controls.
		fetchSelValue();
		super.okPressed();
	}

	@Override
	protected Point getInitialSize() {
		// Reads dialogSize when the dialog opens, so changes made through getDialogSize beforehand
		// take effect.
		return new Point(dialogSize.x, dialogSize.y);
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		if (location == null) {
			return super.getInitialLocation(initialSize);
		}
		// The x position is clamped into the display client area on both sides, while y only moves
		// up when the dialog would run past the bottom. For example, with bounds 0,0,1920x1080,
		// size 300x400 and location (1800,900), x becomes 1620 and y becomes 680.
		org.eclipse.swt.graphics.Rectangle bounds = getShell().getDisplay().getClientArea();
		int x = Math.max(bounds.x, Math.min(location.x, bounds.x + bounds.width - initialSize.x));
		int y = location.y;
		if (y + initialSize.y > bounds.y + bounds.height) {
			y = Math.max(bounds.y, bounds.y + bounds.height - initialSize.y);
		}
		return new Point(x, y);
	}
}
