/*
 * Shows a 130 by 130 pixel preview of a formula's image on a canvas. refreshImage takes the file
 * from the formula's image path, falling back to its name, resolves it under the formula file
 * directory and keeps a scaled copy that the paint listener draws. That copy is owned here and
 * disposed on each refresh, in clearImage and in dispose.
 */
package com.drametia.atom.shell.expr;

import com.drametia.atom.cost.business.expr.Formula;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.mole.resourcemanager.ColorManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class QtyExprTypeImageComposite extends HComposite  implements ISelectionChangedListener{

	private Image imgCalcType;

	/**
	 * A field initializer runs after the super constructor, so this composite already exists to be
	 * the canvas's parent.
	 */
	private Canvas canvas = new Canvas(this, SWT.NO_BACKGROUND);
	
	public QtyExprTypeImageComposite(Composite parent,
			int style) {
		super(parent,  SWT.BORDER);
		canvas.setSize(130, 130);
		//绘制图像
		canvas.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				e.gc.setBackground(ColorUtils.COLOR_WHITE);
				// Fills a white square spanning 5 to 125 on each axis, then draws the image, if
				// any, from the top-left corner.
				e.gc.fillRectangle(5, 5, 120, 120);
				if (imgCalcType != null) {
					e.gc.drawImage(imgCalcType, 0, 0);
				}
			}
		});
	}

	public void drawFocusLostColor() {
		setBackground( ColorUtils.COLOR_CONTROL_CONTAINER);
	}

	public void drawFocusGainedColor() {
		setBackground( ColorManager.getColor(0, 0, 255) );
	}
	
	private MouseListener createImageMouseListener(){
		MouseListener listener = new MouseListener(){

			public void mouseUp(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
				QtyExprTypeImageComposite.this.setFocus() ;
			}

			public void mouseDoubleClick(MouseEvent e) {
			}
		};
		return listener;
	}
	
	/**
	 * 刷新图形
	 * @param formula
	 * 
	 *  void
	 */
	public void refreshImage(Formula formula) {
		if ( formula == null ) {
			clearImage() ;
			return ;
		}
		String path = formula.getImagePath();
		if ( !StringUtil.isStringEmptyOrNull( path )  
					) {
			refreshImage(path );
			return ;
		}
		refreshImageByType( formula.getName() ) ;
	}
	
	public void refreshImageByType( String type ) {
		if (StringUtil.isStringEmptyOrNull(type)) {
			clearImage() ;
			return ;
		}
		refreshImage(type) ;
	}

	private void refreshImage( String path){
		// Cleared first, so a missing file or failed load leaves imgCalcType null.
		clearImage() ;
		if ( StringUtil.isStringEmptyOrNull( path) ){
			return ;
		}
		File f = new File( SystemPathInfo.getFormulaFilePath() , path );
		// 重新设置 图像；
		if ( !f.exists() || !f.isFile() ) {
			return ;
		}
		Image srcImage = null ;
		try {
			srcImage = ResourceManager.loadImageFromStream(new FileInputStream( f ) );
			// The scaled copy is a new Image; the loaded source is disposed in finally whether or
			// not scaling succeeds.
			imgCalcType = new Image( srcImage.getDevice(), srcImage.getImageData().scaledTo(130, 130 ) );
			canvas.redraw();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if ( srcImage != null && !srcImage.isDisposed() ) {
				srcImage.dispose() ;
			}
		}
	}
	
	public void clearImage() {
		// The null and disposed checks make a second call do nothing.
		if ( imgCalcType != null && !imgCalcType.isDisposed() ) {
			imgCalcType.dispose() ;
			imgCalcType = null ;
		}
	}
	
	public void dispose() {
		if ( imgCalcType != null && !imgCalcType.isDisposed() ) {
			imgCalcType.dispose() ;
			imgCalcType = null ;
		}
		super.dispose();
	}

	public void selectionChanged(SelectionChangedEvent event) {
	}
}
