/*
 * Resolves the window and page that the other workbench utilities act on. It returns null when the
 * workbench is not running or when the window is not the internal WorkbenchWindow type.
 */
package com.drametia.basic.ui.workbench;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * 取当前工作台窗口与页面。
 */
public class WorkbenchIntenalUtil {

	private WorkbenchIntenalUtil() {
	}

	/**
	 * @return 当前工作台窗口（没有激活窗口时为第一个窗口），工作台未运行时为 null
	 */
	public static WorkbenchWindow getActiveWorkbenchWindow() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
			// With no active window the first open window is used; with none open the result is
			// null.
			window = windows.length > 0 ? windows[0] : null;
		}
		return window instanceof WorkbenchWindow ? (WorkbenchWindow) window : null;
	}

	/**
	 * @return 当前工作台页面，没有时为 null
	 */
	public static IWorkbenchPage getActiveWorkbenchPage() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return window == null ? null : window.getActivePage();
	}
}
