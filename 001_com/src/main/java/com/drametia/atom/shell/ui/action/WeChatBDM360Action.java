/*
 * Shows a fixed image as a borderless popup centered on screen: run builds a shell owned by the
 * active shell, sizes both the shell and its canvas to the image, paints the image on the canvas,
 * and closes the popup on a mouse click or when the canvas loses focus.
 */
package com.drametia.atom.shell.ui.action;

import com.drametia.basic.ui.util.DialogUtil;
import com.drametia.mole.resourcemanager.define.ShareIcons;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class WeChatBDM360Action implements IWorkbenchWindowActionDelegate {

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action) {
		// Display.getCurrent() is non-null only on the UI thread, so run must be called there;
		// NO_TRIM removes the title bar and border so the image fills the whole window.
		final Shell shell = new Shell(Display.getCurrent().getActiveShell(), SWT.NO_TRIM);
		final Image image = ShareIcons.getIcons("BDM360.jpg");
		// NO_BACKGROUND stops SWT from clearing the canvas before each paint; the image drawn at
		// 0,0 covers the full canvas, so nothing is left unpainted.
		Canvas canvas = new Canvas(shell, SWT.NO_BACKGROUND);
		ImageData id = image.getImageData();
		shell.setSize(id.width, id.height);
		canvas.setSize(id.width, id.height);

		canvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				gc.drawImage(image, 0, 0);
			}
		});
		canvas.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				super.focusLost(e);
				shell.close();
			}
		});

		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				shell.close();
			}
		});

		shell.setLocation(DialogUtil.getCenterInitialLocation(new Point(id.width, id.height)));
		shell.open();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
