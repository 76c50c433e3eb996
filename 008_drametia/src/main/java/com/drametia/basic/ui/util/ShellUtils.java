package com.drametia.basic.ui.util;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * 取窗口的工具。
 */
public class ShellUtils {

	private ShellUtils() {
	}

	/**
	 * 当前激活的窗口；没有激活窗口时为主窗口。
	 * 
	 * @return 窗口，没有任何窗口时为 null
	 */
	public static Shell getActiveShell() {
		Display display = getDisplay();
		Shell shell = display.getActiveShell();
		if (shell != null && !shell.isDisposed()) {
			return shell;
		}
		return getPrimaryShell();
	}

	/**
	 * 主窗口：工作台窗口；没有工作台时为第一个打开的窗口。
	 * 
	 * @return 窗口，没有任何窗口时为 null
	 */
	public static Shell getPrimaryShell() {
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
				window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			}
			if (window != null && window.getShell() != null && !window.getShell().isDisposed()) {
				return window.getShell();
			}
		}
		for (Shell shell : getDisplay().getShells()) {
			if (!shell.isDisposed() && shell.getParent() == null) {
				return shell;
			}
		}
		return null;
	}

	private static Display getDisplay() {
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}
}
