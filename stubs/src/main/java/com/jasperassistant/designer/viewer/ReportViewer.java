/*
 * Stand-in for the JasperAssistant report viewer (com.jasperassistant.designer.viewer), which no
 * registry here serves. Written for this program's callers only: an SWT viewer that draws the
 * pages of a JasperPrint with JasperReports' own page-to-image printing.
 */
package com.jasperassistant.designer.viewer;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintAnchorIndex;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.view.JRHyperlinkListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Shows one page of a report at a time, scrolled when larger than the visible area. Links within
 * the document (page, anchor) are followed on a click; other links go to the hyperlink listeners.
 */
public class ReportViewer implements IReportViewer {

	/** Space around the page, in pixels. */
	private static final int MARGIN = 10;

	private static final float MIN_ZOOM = 0.1f;

	private static final float MAX_ZOOM = 10f;

	private static final float[] ZOOM_LEVELS = { 0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 2.5f, 3f, 4f };

	private final int style;

	private JasperPrint document;

	private String reason;

	private int pageIndex;

	private float zoom = 1f;

	private final List<IReportViewerListener> listeners = new ArrayList<IReportViewerListener>();

	private final List<JRHyperlinkListener> hyperlinkListeners = new ArrayList<JRHyperlinkListener>();

	private ScrolledComposite scroller;

	private Canvas canvas;

	/** The drawn page and the page/zoom it was drawn for. */
	private Image pageImage;

	private JasperPrint imageDocument;

	private int imagePage = -1;

	private float imageZoom;

	public ReportViewer(int style) {
		this.style = style;
	}

	/**
	 * Creates the viewer's control in the parent.
	 */
	public Control createControl(Composite parent) {
		scroller = new ScrolledComposite(parent, style | SWT.H_SCROLL | SWT.V_SCROLL);
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);
		canvas = new Canvas(scroller, SWT.DOUBLE_BUFFERED);
		canvas.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
		scroller.setContent(canvas);
		canvas.addPaintListener(e -> paint(e.gc));
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if (e.button == 1) {
					JRPrintHyperlink link = findHyperlink(e.x, e.y);
					if (link != null) {
						followHyperlink(link);
					}
				}
			}
		});
		canvas.addMouseMoveListener(e -> {
			JRPrintHyperlink link = findHyperlink(e.x, e.y);
			Cursor cursor = link == null ? null : canvas.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
			if (canvas.getCursor() != cursor) {
				canvas.setCursor(cursor);
			}
			String tip = link == null ? null : link.getHyperlinkTooltip();
			if (tip == null ? canvas.getToolTipText() != null : !tip.equals(canvas.getToolTipText())) {
				canvas.setToolTipText(tip);
			}
		});
		scroller.addListener(SWT.Resize, e -> updateContentSize());
		scroller.addDisposeListener(e -> disposeImage());
		updateContentSize();
		return scroller;
	}

	public void addHyperlinkListener(JRHyperlinkListener listener) {
		if (!hyperlinkListeners.contains(listener)) {
			hyperlinkListeners.add(listener);
		}
	}

	@Override
	public JasperPrint getDocument() {
		return document;
	}

	@Override
	public void setDocument(JasperPrint document) {
		this.document = document;
		this.reason = null;
		this.pageIndex = 0;
		refresh();
	}

	@Override
	public void unsetDocument(String reason) {
		this.document = null;
		this.reason = reason;
		this.pageIndex = 0;
		refresh();
	}

	@Override
	public boolean hasDocument() {
		return getPageCount() > 0;
	}

	@Override
	public int getPageCount() {
		if (document == null || document.getPages() == null) {
			return 0;
		}
		return document.getPages().size();
	}

	@Override
	public int getPageIndex() {
		return pageIndex;
	}

	@Override
	public void setPageIndex(int index) {
		int count = getPageCount();
		int newIndex = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
		if (newIndex != pageIndex) {
			pageIndex = newIndex;
			if (scroller != null && !scroller.isDisposed()) {
				scroller.setOrigin(scroller.getOrigin().x, 0);
			}
		}
		refresh();
	}

	@Override
	public float getZoom() {
		return zoom;
	}

	@Override
	public void setZoom(float newZoom) {
		if (Float.isNaN(newZoom) || newZoom <= 0) {
			return;
		}
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
		refresh();
	}

	@Override
	public float getFitPageZoom() {
		if (document == null) {
			return zoom;
		}
		Point area = visibleArea();
		float byWidth = (area.x - 2f * MARGIN) / Math.max(1, document.getPageWidth());
		float byHeight = (area.y - 2f * MARGIN) / Math.max(1, document.getPageHeight());
		return Math.max(MIN_ZOOM, Math.min(byWidth, byHeight));
	}

	@Override
	public float getFitPageWidthZoom() {
		if (document == null) {
			return zoom;
		}
		Point area = visibleArea();
		int width = area.x - 2 * MARGIN;
		if (scroller != null && !scroller.isDisposed() && scroller.getVerticalBar() != null) {
			// the page is usually taller than the area, so leave room for the vertical bar
			width -= scroller.getVerticalBar().getSize().x;
		}
		return Math.max(MIN_ZOOM, (float) width / Math.max(1, document.getPageWidth()));
	}

	@Override
	public float[] getZoomLevels() {
		return ZOOM_LEVELS.clone();
	}

	@Override
	public void addReportViewerListener(IReportViewerListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeReportViewerListener(IReportViewerListener listener) {
		listeners.remove(listener);
	}

	private Point visibleArea() {
		if (scroller == null || scroller.isDisposed()) {
			return new Point(800, 600);
		}
		Rectangle area = scroller.getClientArea();
		if (area.width <= 0 || area.height <= 0) {
			Point size = scroller.getSize();
			return new Point(Math.max(size.x, 1), Math.max(size.y, 1));
		}
		return new Point(area.width, area.height);
	}

	private void refresh() {
		updateContentSize();
		if (canvas != null && !canvas.isDisposed()) {
			canvas.redraw();
		}
		for (IReportViewerListener listener : new ArrayList<IReportViewerListener>(listeners)) {
			listener.viewerStateChanged(this);
		}
	}

	/** The size of the drawn page in pixels. */
	private Point pageSize() {
		if (document == null) {
			return new Point(0, 0);
		}
		return new Point(Math.round(document.getPageWidth() * zoom), Math.round(document.getPageHeight() * zoom));
	}

	private void updateContentSize() {
		if (scroller == null || scroller.isDisposed()) {
			return;
		}
		Point page = pageSize();
		scroller.setMinSize(page.x + 2 * MARGIN, page.y + 2 * MARGIN);
	}

	/** Where the page's top left corner is drawn on the canvas. */
	private Point pageOrigin() {
		Point page = pageSize();
		Rectangle area = canvas.getClientArea();
		int x = Math.max(MARGIN, (area.width - page.x) / 2);
		return new Point(x, MARGIN);
	}

	private void paint(GC gc) {
		if (!hasDocument()) {
			if (reason != null && reason.length() > 0) {
				gc.setForeground(canvas.getDisplay().getSystemColor(SWT.COLOR_WHITE));
				gc.drawText(reason, MARGIN, MARGIN, true);
			}
			return;
		}
		Image image = getPageImage();
		Point origin = pageOrigin();
		Point page = pageSize();
		gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));
		gc.fillRectangle(origin.x + 3, origin.y + 3, page.x, page.y);
		if (image != null) {
			gc.drawImage(image, origin.x, origin.y);
		} else {
			gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_WHITE));
			gc.fillRectangle(origin.x, origin.y, page.x, page.y);
		}
	}

	/**
	 * The image of the current page at the current zoom, drawn again only when one of them
	 * changed.
	 */
	private Image getPageImage() {
		if (pageImage != null && imageDocument == document && imagePage == pageIndex && imageZoom == zoom) {
			return pageImage;
		}
		disposeImage();
		try {
			java.awt.Image awtImage = JasperPrintManager.printPageToImage(document, pageIndex, zoom);
			pageImage = new Image(canvas.getDisplay(), toImageData(awtImage));
			imageDocument = document;
			imagePage = pageIndex;
			imageZoom = zoom;
		} catch (JRException e) {
			pageImage = null;
		}
		return pageImage;
	}

	private static ImageData toImageData(java.awt.Image awtImage) {
		BufferedImage buffered;
		if (awtImage instanceof BufferedImage) {
			buffered = (BufferedImage) awtImage;
		} else {
			buffered = new BufferedImage(awtImage.getWidth(null), awtImage.getHeight(null), BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = buffered.createGraphics();
			g.drawImage(awtImage, 0, 0, null);
			g.dispose();
		}
		int width = buffered.getWidth();
		int height = buffered.getHeight();
		ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			buffered.getRGB(0, y, width, 1, row, 0, width);
			for (int x = 0; x < width; x++) {
				row[x] &= 0xFFFFFF;
			}
			data.setPixels(0, y, width, row, 0);
		}
		return data;
	}

	private void disposeImage() {
		if (pageImage != null && !pageImage.isDisposed()) {
			pageImage.dispose();
		}
		pageImage = null;
		imagePage = -1;
		imageDocument = null;
	}

	/**
	 * The link element under the canvas point, or null.
	 */
	private JRPrintHyperlink findHyperlink(int x, int y) {
		if (!hasDocument() || canvas == null) {
			return null;
		}
		Point origin = pageOrigin();
		int px = Math.round((x - origin.x) / zoom);
		int py = Math.round((y - origin.y) / zoom);
		JRPrintPage page = document.getPages().get(pageIndex);
		return findHyperlink(page.getElements(), 0, 0, px, py);
	}

	private static JRPrintHyperlink findHyperlink(List<JRPrintElement> elements, int offsetX, int offsetY, int x, int y) {
		if (elements == null) {
			return null;
		}
		for (int i = elements.size() - 1; i >= 0; i--) {
			JRPrintElement element = elements.get(i);
			int ex = offsetX + element.getX();
			int ey = offsetY + element.getY();
			if (x < ex || y < ey || x >= ex + element.getWidth() || y >= ey + element.getHeight()) {
				continue;
			}
			if (element instanceof JRPrintFrame) {
				JRPrintFrame frame = (JRPrintFrame) element;
				JRPrintHyperlink inner = findHyperlink(frame.getElements(), ex + frame.getLineBox().getLeftPadding(),
						ey + frame.getLineBox().getTopPadding(), x, y);
				if (inner != null) {
					return inner;
				}
			}
			if (element instanceof JRPrintHyperlink) {
				JRPrintHyperlink link = (JRPrintHyperlink) element;
				HyperlinkTypeEnum type = link.getHyperlinkTypeValue();
				if (type != null && type != HyperlinkTypeEnum.NONE) {
					return link;
				}
			}
		}
		return null;
	}

	/**
	 * Follows a link within the document; hands any other link to the hyperlink listeners.
	 */
	private void followHyperlink(JRPrintHyperlink link) {
		HyperlinkTypeEnum type = link.getHyperlinkTypeValue();
		if (type == HyperlinkTypeEnum.LOCAL_PAGE) {
			Integer page = link.getHyperlinkPage();
			if (page != null) {
				setPageIndex(page.intValue() - 1);
			}
			return;
		}
		if (type == HyperlinkTypeEnum.LOCAL_ANCHOR) {
			Map<String, JRPrintAnchorIndex> anchors = document.getAnchorIndexes();
			JRPrintAnchorIndex anchor = anchors == null ? null : anchors.get(link.getHyperlinkAnchor());
			if (anchor != null) {
				setPageIndex(anchor.getPageIndex());
				if (scroller != null && !scroller.isDisposed()) {
					scroller.setOrigin(scroller.getOrigin().x, Math.round(anchor.getElementAbsoluteY() * zoom));
				}
			}
			return;
		}
		for (JRHyperlinkListener listener : new ArrayList<JRHyperlinkListener>(hyperlinkListeners)) {
			try {
				listener.gotoHyperlink(link);
			} catch (JRException e) {
				Display.getCurrent().beep();
			}
		}
	}
}
