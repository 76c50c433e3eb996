/*
 * Finds a shell to use as a dialog parent: the active shell, else a workbench window's shell, else
 * the first top-level shell. Calls from a non-UI thread re-run the same method on the UI thread
 * through a blocking syncExec.
 */
package com.drametia.basic.ui.util;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * 取窗口的工具。可在任意线程调用（在界面线程中取）。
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
		if (Display.getCurrent() == null) {
			// 非界面线程：在界面线程中取
			final Shell[] result = new Shell[1];
			// The one-element array carries the result out of the lambda, which cannot assign a
			// local variable. syncExec returns only after the array has been filled.
			Display.getDefault().syncExec(() -> result[0] = getActiveShell());
			return result[0];
		}
		Shell shell = Display.getCurrent().getActiveShell();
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
		if (Display.getCurrent() == null) {
			final Shell[] result = new Shell[1];
			Display.getDefault().syncExec(() -> result[0] = getPrimaryShell());
			return result[0];
		}
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
				window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			}
			if (window != null && window.getShell() != null && !window.getShell().isDisposed()) {
				return window.getShell();
			}
		}
		// Without a usable workbench window, this takes the first undisposed shell whose parent is
		// null, that is, a top-level shell.
		for (Shell shell : Display.getCurrent().getShells()) {
			if (!shell.isDisposed() && shell.getParent() == null) {
				return shell;
			}
		}
		return null;
	}
}
