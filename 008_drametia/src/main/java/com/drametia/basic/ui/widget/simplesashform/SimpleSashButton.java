/*
 * Collapse toggle drawn as a triangle in the middle of a sash. It keeps only the collapsed flag
 * and the drawing geometry, and the owning form resizes the parts. setSash must be called before
 * getButtonBounds or paint, because both read the sash's bounds and style.
 */
package com.drametia.basic.ui.widget.simplesashform;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Sash;

import com.drametia.basic.ui.widget.HSimpleSashForm;

/**
 * {@link HSimpleSashForm} 分隔条上的折叠按钮: 画在分隔条中部的小三角, 点击后折叠或恢复分隔条一侧的部分.
 * <p>
 * 按钮只记录折叠状态并负责绘制; 改变各部分大小由 {@link HSimpleSashForm#doCollapsePart(SimpleSashButton)}
 * 和 {@link HSimpleSashForm#doRusume(SimpleSashButton)} 完成, 之后调用 {@link #doSashButtonClick()} 切换状态.
 */
public class SimpleSashButton {

	/** 按钮(三角)的长度 */
	static final int BUTTON_LENGTH = 30;

	/** 所在分隔条的序号, 第 index 个分隔条位于第 index 和第 index+1 个部分之间 */
	private final int index;

	/** 折叠方向: SWT.LEFT/SWT.UP 折叠前一部分, SWT.RIGHT/SWT.DOWN 折叠后一部分 */
	private final int direction;

	private boolean collapsed;

	private Sash sash;

	public SimpleSashButton(int index, int direction) {
		this.index = index;
		this.direction = direction;
	}

	/**
	 * 切换折叠状态并重画按钮.
	 */
	public void doSashButtonClick() {
		// Only flips the flag and repaints; it does not resize any part.
		collapsed = !collapsed;
		if (sash != null && !sash.isDisposed()) {
			sash.redraw();
		}
	}

	/**
	 * 是否处于折叠状态.
	 */
	public boolean isCollapsed() {
		return collapsed;
	}

	/**
	 * 所在分隔条的序号.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * 是否折叠分隔条前面(左侧或上方)的部分.
	 */
	public boolean isCollapseBefore() {
		return direction == SWT.LEFT || direction == SWT.UP;
	}

	/**
	 * 登记按钮所在的分隔条(由 HSimpleSashForm 在分隔条创建后调用).
	 */
	public void setSash(Sash sash) {
		this.sash = sash;
	}

	/**
	 * 按钮在分隔条中的区域.
	 */
	public Rectangle getButtonBounds() {
		// Bounds are rebased to (0,0) because painting uses the sash's own coordinates.
		Rectangle size = sash.getBounds();
		Rectangle area = new Rectangle(0, 0, size.width, size.height);
		if ((sash.getStyle() & SWT.VERTICAL) != 0) {
			// A vertical sash 5 wide and 200 tall gives len 30 and y = (200-30)/2 = 85, so
			// (0,85,5,30). A sash only 20 tall gives len 20 at y 0.
			int len = Math.min(BUTTON_LENGTH, area.height);
			return new Rectangle(area.x, area.y + (area.height - len) / 2, area.width, len);
		}
		int len = Math.min(BUTTON_LENGTH, area.width);
		return new Rectangle(area.x + (area.width - len) / 2, area.y, len, area.height);
	}

	/**
	 * 画按钮: 小三角指向点击后该部分移动的方向.
	 */
	public void paint(GC gc) {
		Rectangle r = getButtonBounds();
		gc.setBackground(sash.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.fillRectangle(r);
		gc.setBackground(sash.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		boolean vertical = (sash.getStyle() & SWT.VERTICAL) != 0;
		// 折叠前一部分时三角指向前方, 已折叠时反过来
		boolean pointBefore = isCollapseBefore() != collapsed;
		// On a vertical sash 5 wide, half = max(1, 5/2-1) = 1, so the triangle is 2 wide and 4
		// tall around the centre.
		int cx = r.x + r.width / 2;
		int cy = r.y + r.height / 2;
		int half = vertical ? Math.max(1, r.width / 2 - 1) : Math.max(1, r.height / 2 - 1);
		int[] points;
		if (vertical) {
			// Vertical sash: the tip is at cx-half, pointing left, or at cx+half, pointing right.
			// Horizontal sash: the tip is at cy-half, pointing up, or at cy+half, pointing down.
			points = pointBefore ? new int[] { cx - half, cy, cx + half, cy - half * 2, cx + half, cy + half * 2 }
					: new int[] { cx + half, cy, cx - half, cy - half * 2, cx - half, cy + half * 2 };
		} else {
			points = pointBefore ? new int[] { cx, cy - half, cx - half * 2, cy + half, cx + half * 2, cy + half }
					: new int[] { cx, cy + half, cx - half * 2, cy - half, cx + half * 2, cy - half };
		}
		gc.fillPolygon(points);
	}
}
