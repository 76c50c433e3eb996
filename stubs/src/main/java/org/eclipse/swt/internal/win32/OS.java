/*
 * Stand-in for SWT's Windows-only org.eclipse.swt.internal.win32.OS, which the GTK build of SWT
 * does not have. Only the members this program calls; no Windows call is made: each call reports
 * failure and leaves its output arguments untouched, so callers keep their defaults.
 */
package org.eclipse.swt.internal.win32;

public class OS {

	/** SetWindowPos: place the window above all non-topmost windows. */
	public static final long HWND_TOPMOST = -1;

	/** SetWindowPos: place the window above all non-topmost windows, not topmost itself. */
	public static final long HWND_NOTOPMOST = -2;

	/** SetWindowPos: place the window at the bottom of the z-order. */
	public static final long HWND_BOTTOM = 1;

	/** SystemParametersInfo: the number of lines one mouse wheel notch scrolls. */
	public static final int SPI_GETWHEELSCROLLLINES = 104;

	private OS() {
	}

	/**
	 * Not available on this platform: the window is left as it is.
	 *
	 * @return false
	 */
	public static boolean SetWindowPos(long hWnd, long hWndInsertAfter, int X, int Y, int cx, int cy,
			int uFlags) {
		// Always false and nothing moves, whereas the Windows call repositions or reorders the
		// window on success.
		return false;
	}

	/**
	 * Not available on this platform: pvParam is left unchanged.
	 *
	 * @return false
	 */
	public static boolean SystemParametersInfo(int uiAction, int uiParam, int[] pvParam, int fWinIni) {
		// On Windows this call would write the setting into pvParam[0].
		return false;
	}
}
