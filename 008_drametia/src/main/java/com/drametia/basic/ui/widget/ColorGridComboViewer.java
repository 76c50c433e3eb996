/*
 * Builds a combo-like control whose drop-down is a Nebula Grid inside a borderless popup shell,
 * wrapped by a GridTreeViewer that supplies content, labels and filters. Choosing a row copies its
 * label into the combo and parses it with ColorUtils. When parsing succeeds, the label background
 * is painted with the matching ResourceManager color, and then the popup hides. The outer class
 * holds the viewer and handles selection; the nested ColorGridCombo owns the widgets, the popup's
 * size and visibility, and the chosen color.
 */
package com.drametia.basic.ui.widget;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.nebula.jface.gridviewer.cellrenderer.DefaultCellRenderer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.mole.resourcemanager.ResourceManager;

/**
 * 选择颜色的下拉框查看器: 下拉部分是一个表格, 各行由给定的单元格渲染器画出颜色; 选中一行后下拉框显示该行文字,
 * 并以该颜色作为文字背景.
 * <p>
 * 行的文字(标签提供器给出)是颜色的 "r,g,b" 形式; 选中的颜色由 {@link ColorGridCombo#getBackgroud()} 取得.
 */
public class ColorGridComboViewer {

	private final ColorGridCombo combo;

	private final GridTreeViewer viewer;

	/**
	 * @param parent     父容器
	 * @param renderer   下拉表格的单元格渲染器
	 * @param itemHeight 下拉表格的行高
	 */
	public ColorGridComboViewer(Composite parent, DefaultCellRenderer renderer, int itemHeight) {
		combo = new ColorGridCombo(parent, renderer, itemHeight);
		// The viewer wraps the combo's grid directly, so providers and input set here fill the
		// popup rows.
		viewer = new GridTreeViewer(combo.grid);
		combo.grid.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object element = getSelectedElement();
				if (element != null) {
					String text = getText(element);
					combo.setText(text);
					// A label that ColorUtils.toRGB cannot parse still sets the text, but the
					// previous background stays unchanged.
					RGB rgb = ColorUtils.toRGB(text);
					if (rgb != null) {
						combo.setTextBackgroud(ResourceManager.getColor(rgb));
					}
				}
				combo.hidePopup();
			}
		});
	}

	/**
	 * 下拉框控件.
	 */
	public ColorGridCombo getTableCombo() {
		return combo;
	}

	public void setContentProvider(IContentProvider provider) {
		viewer.setContentProvider(provider);
	}

	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		viewer.setLabelProvider(labelProvider);
	}

	public void addFilter(ViewerFilter filter) {
		viewer.addFilter(filter);
	}

	public void setInput(Object input) {
		viewer.setInput(input);
	}

	/**
	 * 选中元素, 下拉框显示其文字(文字背景不变, 由调用者设置).
	 */
	public void setSelection(ISelection selection) {
		viewer.setSelection(selection, true);
		Object element = getSelectedElement();
		// An empty or non-structured selection shows an empty string in the combo.
		combo.setText(element == null ? "" : getText(element));
	}

	private Object getSelectedElement() {
		ISelection selection = viewer.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			return ((IStructuredSelection) selection).getFirstElement();
		}
		return null;
	}

	private String getText(Object element) {
		// A label provider that is not an ILabelProvider falls back to String.valueOf, and a null
		// label becomes an empty string, so the combo never receives null from here.
		IBaseLabelProvider provider = viewer.getLabelProvider();
		if (provider instanceof ILabelProvider) {
			String text = ((ILabelProvider) provider).getText(element);
			return text == null ? "" : text;
		}
		return String.valueOf(element);
	}

	/**
	 * 颜色下拉框: 显示选中项文字(以选中的颜色为背景)的标签和下拉按钮, 点击后在下方弹出颜色表格.
	 */
	public static class ColorGridCombo extends Composite {

		private final CLabel lblText;

		private final Shell popup;

		private final Grid grid;

		private final DefaultCellRenderer renderer;

		private final int itemHeight;

		/** 文字背景, 即选中的颜色; 没有时为 null */
		private Color textBackground;

		ColorGridCombo(Composite parent, DefaultCellRenderer renderer, int itemHeight) {
			super(parent, SWT.BORDER);
			// renderer must be assigned before the setColumnWidths call below, which applies it to
			// every column.
			this.renderer = renderer;
			this.itemHeight = itemHeight;
			GridLayout layout = new GridLayout(2, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			layout.horizontalSpacing = 0;
			setLayout(layout);

			lblText = new CLabel(this, SWT.NONE);
			lblText.setLayoutData(new GridData(GridData.FILL_BOTH));
			Button btnArrow = new Button(this, SWT.ARROW | SWT.DOWN);
			btnArrow.setLayoutData(new GridData(GridData.FILL_VERTICAL));

			// The popup is a child of the enclosing shell, not of this composite, so the Dispose
			// listener below must dispose it explicitly.
			popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
			popup.setLayout(new FillLayout());
			grid = new Grid(popup, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
			if (itemHeight > 0) {
				grid.setItemHeight(itemHeight);
			}
			grid.setHeaderVisible(false);
			// The grid starts with one column; setColumnWidths maps SWT.DEFAULT to 60 pixels.
			setColumnWidths(new int[] { SWT.DEFAULT });

			btnArrow.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					togglePopup();
				}
			});
			lblText.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					togglePopup();
				}
			});
			popup.addListener(SWT.Deactivate, new Listener() {
				public void handleEvent(Event event) {
					hidePopup();
				}
			});
			addListener(SWT.Dispose, new Listener() {
				public void handleEvent(Event event) {
					if (!popup.isDisposed()) {
						popup.dispose();
					}
				}
			});
		}

		/**
		 * 设置下拉表格各列的宽度, 列数随之增减.
		 */
		public void setColumnWidths(int[] widths) {
			GridColumn[] columns = grid.getColumns();
			// Columns beyond widths.length are disposed, existing ones are reused in order, and
			// missing ones are created. For example, going from three columns to {80, SWT.DEFAULT}
			// disposes the third column and sets the widths to 80 and 60.
			for (int i = widths.length; i < columns.length; i++) {
				columns[i].dispose();
			}
			for (int i = 0; i < widths.length; i++) {
				GridColumn column = i < columns.length ? columns[i] : new GridColumn(grid, SWT.NONE);
				if (renderer != null) {
					column.setCellRenderer(renderer);
				}
				column.setWidth(widths[i] == SWT.DEFAULT ? 60 : widths[i]);
			}
		}

		/**
		 * 选中的颜色(文字背景), 没有选过时为 null.
		 */
		public RGB getBackgroud() {
			// This also returns null once the color has been disposed, so callers never read a
			// disposed Color.
			return textBackground == null || textBackground.isDisposed() ? null : textBackground.getRGB();
		}

		/**
		 * 设置文字背景, 即选中的颜色.
		 */
		public void setTextBackgroud(Color color) {
			textBackground = color;
			lblText.setBackground(color);
		}

		void setText(String text) {
			lblText.setText(text == null ? "" : text);
		}

		void togglePopup() {
			if (popup.isVisible()) {
				hidePopup();
			} else {
				showPopup();
			}
		}

		void showPopup() {
			Rectangle bounds = getBounds();
			// The popup opens just below the combo, at its bottom-left corner converted from
			// parent coordinates to display coordinates.
			Point location = getParent().toDisplay(bounds.x, bounds.y + bounds.height);
			int width = 0;
			for (GridColumn column : grid.getColumns()) {
				width += column.getWidth();
			}
			// Width is the column total plus 20, but never narrower than the combo. Height shows 1
			// to 10 rows at itemHeight, or at 20 pixels when itemHeight is not positive, plus 6.
			// For example, one 60-pixel column, a 100-pixel combo and 25 rows with no itemHeight
			// give a popup of 100 by 206.
			width = Math.max(width + 20, bounds.width);
			int rows = Math.min(Math.max(grid.getItemCount(), 1), 10);
			int rowHeight = itemHeight > 0 ? itemHeight : 20;
			popup.setBounds(location.x, location.y, width, rows * rowHeight + 6);
			popup.setVisible(true);
			// The popup is activated so that its later Deactivate event can hide it, and focus
			// goes to the grid for keyboard selection.
			popup.setActive();
			grid.setFocus();
		}

		void hidePopup() {
			if (!popup.isDisposed()) {
				popup.setVisible(false);
			}
		}
	}
}
