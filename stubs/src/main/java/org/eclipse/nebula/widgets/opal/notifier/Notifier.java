// Stand-in for Nebula's opal Notifier, written here from the callers.
package org.eclipse.nebula.widgets.opal.notifier;

import org.eclipse.swt.widgets.Shell;

public class Notifier {

	private Notifier() {
	}

	public static void notify(Shell parent, NotificationType type, String title, String text) {
	}

	public static void notifyInfo(Shell parent, String text) {
		notify(parent, NotificationType.INFO, "提示", text);
	}

	public static void notifySuccess(Shell parent, String text) {
		notify(parent, NotificationType.SUCCESS, "成功", text);
	}

	public static void notifyError(Shell parent, String text) {
		notify(parent, NotificationType.ERROR, "错误", text);
	}
}
