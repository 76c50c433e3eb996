// Stand-in for Nebula opal's Notifier, written here from the callers.
package org.eclipse.nebula.widgets.opal.notifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a short notification in a small window at the bottom right of the screen (or of the
 * given shell): a title coloured by its {@link NotificationType} and a text. It closes by itself
 * after a few seconds or on a click, and never blocks the caller.
 */
public class Notifier {
	private static final int WIDTH = 320;
	private static final int DISPLAY_MILLIS = 4500;
	private static final int MARGIN = 10;

	private Notifier() {
	}

	public static void notify(Shell parent, NotificationType type, String title, String text) {
		Display display = parent != null && !parent.isDisposed() ? parent.getDisplay() : Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		Shell shell = parent != null && !parent.isDisposed() ? new Shell(parent, SWT.NO_TRIM | SWT.ON_TOP | SWT.TOOL)
				: new Shell(display, SWT.NO_TRIM | SWT.ON_TOP | SWT.TOOL);
		shell.setBackground(display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		shell.addListener(SWT.Paint, e -> {
			Rectangle r = shell.getClientArea();
			e.gc.setForeground(titleColor(shell.getDisplay(), type));
			e.gc.drawRectangle(r.x, r.y, r.width - 1, r.height - 1);
		});
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 12;
		layout.marginHeight = 10;
		shell.setLayout(layout);

		Label lblTitle = new Label(shell, SWT.WRAP);
		lblTitle.setText(title == null ? "" : title);
		lblTitle.setForeground(titleColor(display, type));
		lblTitle.setBackground(shell.getBackground());
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label lblText = new Label(shell, SWT.WRAP);
		lblText.setText(text == null ? "" : text);
		lblText.setForeground(display.getSystemColor(SWT.COLOR_LIST_FOREGROUND));
		lblText.setBackground(shell.getBackground());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = WIDTH - 2 * layout.marginWidth;
		lblText.setLayoutData(gd);

		shell.pack();
		int height = Math.max(80, shell.getSize().y);
		Rectangle area = parent != null && !parent.isDisposed() ? parent.getBounds() : display.getPrimaryMonitor().getClientArea();
		shell.setBounds(area.x + area.width - WIDTH - MARGIN, area.y + area.height - height - MARGIN, WIDTH, height);

		Listener close = e -> {
			if (!shell.isDisposed()) {
				shell.dispose();
			}
		};
		shell.addListener(SWT.MouseDown, close);
		lblTitle.addListener(SWT.MouseDown, close);
		lblText.addListener(SWT.MouseDown, close);
		shell.setVisible(true);
		display.timerExec(DISPLAY_MILLIS, () -> close.handleEvent(null));
	}

	private static Color titleColor(Display display, NotificationType type) {
		if (type == null) {
			return display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
		}
		switch (type) {
		case ERROR:
			return display.getSystemColor(SWT.COLOR_RED);
		case WARN:
			return display.getSystemColor(SWT.COLOR_DARK_YELLOW);
		case SUCCESS:
			return display.getSystemColor(SWT.COLOR_DARK_GREEN);
		default:
			return display.getSystemColor(SWT.COLOR_DARK_BLUE);
		}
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
