/*
 * Base for a borderless, always-on-top popup whose whole face is one image. The constructor sizes
 * a shell and a canvas to the image, paints the image on the canvas, wires mouse and Escape
 * handling, and centres the shell. Subclasses only define inClose, the area of the image that acts
 * as a close button, and callers then call open.
 */
package com.drametia.atom.shell.authority;

import com.drametia.basic.resource.cursor.CursorManager;
import com.drametia.basic.ui.util.DialogUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Shell;

public abstract class CommonTransShell {
	protected Shell mainShell;
	protected Canvas canvasBG;
	
	public CommonTransShell(Shell mainShell,Image image,int styles){
		
		// The parameter, not the field, is the parent here. The caller's styles are OR-ed onto the
		// fixed on-top, resizable and trimless flags.
		this.mainShell = new Shell(mainShell,SWT.ON_TOP | SWT.RESIZE | SWT.NO_TRIM | styles);//创建主界面
		// 设置Canvas
		this.canvasBG = new Canvas(this.mainShell, SWT.NO_BACKGROUND);
	    // 设置主界面大小
		ImageData id = image.getImageData();
		this.mainShell.setSize(id.width, id.height);
		// 设置画布
		this.canvasBG.setSize(id.width, id.height);
		addCanvasBGListener(image);
		addShellListener(this.mainShell);
		// 设置主界面显示的位置
		this.mainShell.setLocation(DialogUtil.getCenterInitialLocation(new Point(id.width, id.height)));
	}
	
	public void addShellListener(final Shell shell){
		shell.addKeyListener(new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.character == '\u001b') { // Escape
					shell.close();
				}
			}
		});
	}
	
	public void addCanvasBGListener(final Image image){
		this.canvasBG.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				gc.drawImage(image, 0, 0);
			}
		});
		this.canvasBG.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Mouse coordinates are relative to the canvas, which sits at the shell origin at
				// the image's size, so they are image pixels.
				if (inClose(e.x, e.y)) {
					CursorManager.setCursorNull();
					mainShell.close();
				} 
			}
		});

		// 设置鼠标移动、形状和监听
		this.canvasBG.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				if (inClose(e.x, e.y)) {
					CursorManager.setCursorHand();
				} else {
					CursorManager.setCursorNull();
				}
			}
		});
	}
	
	public void open(){
		this.mainShell.open();
	}
	
	/**
	 * Receives canvas pixel coordinates from both the click listener and the move listener.
	 */
	protected abstract boolean inClose(int x, int y);
	

}
