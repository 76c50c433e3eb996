/*
 * Styles the grid cells of Content rows per column, chosen by the column's field name. The
 * background shows the main-material theme colour for material types CZ, Z, SB and G, and the
 * uneditable colour where the column matches a lock set on the row's material. Foreground and font
 * share one test: a zero total plus a zero market price or calculated quantity in that column
 * gives blue bold text. The calcPercent and notCalcJGWaste columns show their Boolean value as the
 * row's check state instead of text.
 */
package com.drametia.atom.shell.quotaconv;

import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Map;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

public class ContentTableLabelProvider extends DefaultColumnLabelProvider {
	public ContentTableLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewerMap) {
		super(fieldName, dataViewerMap);
	}

	/**
	 * Theme style for main materials; getBackground guards against a null style and a null
	 * background RGB, falling through to the later checks.
	 */
	private ColumnStyleProperty getContentMainMateStyle() {
		return ThemeManager.getGridUIProvider().getStyleByName("CONTENT_MAINMATE");
	}

	/**
	 * Rows already styled UNEDITABLE_CELL and rows without a material skip every check here and
	 * get the default background.
	 */
	public Color getBackground(Object element) {
		if (element instanceof Content) {
			Material mate = ((Content) element).getMaterial();
			if (mate != null && !"UNEDITABLE_CELL".equals(this.getStyleName(element))) {
				// These four types return the main-material colour before any lock test, so the
				// lock checks below apply to them only when the style or its RGB is missing.
				if ("CZ".equals(mate.getRCJType()) || "Z".equals(mate.getRCJType())
						|| "SB".equals(mate.getRCJType()) || "G".equals(mate.getRCJType())) {
					ColumnStyleProperty csp = this.getContentMainMateStyle();
					if (csp != null) {
						RGB rgb = csp.getBackgroundRGB();
						if (rgb != null) {
							return ResourceManager.getColor(rgb);
						}
					}
				}
				else if (mate.isLocked() && "marketPrice".equals(this.getFieldName())) {
					return this.getUneditableColor();
				}

				// A J-type material with children greys marketPrice whether or not it is locked.
				if ("J".equals(mate.getRCJType()) && "marketPrice".equals(this.getFieldName())
						&& mate.hasChildren()) {
					return this.getUneditableColor();
				}

				// Each lock flag greys only its own columns: the main lock covers dispCode, name,
				// mspec and calcUnit, then RCJType, mateProvName and qty have separate flags.
				if ((StringUtil.sameStr("dispCode", this.getFieldName())
						|| StringUtil.sameStr("name", this.getFieldName())
						|| StringUtil.sameStr("mspec", this.getFieldName())
						|| StringUtil.sameStr("calcUnit", this.getFieldName())) && mate.isMainLocked()) {
					return this.getUneditableColor();
				} else if (StringUtil.sameStr("RCJType", this.getFieldName()) && mate.isRcjLocked()) {
					return this.getUneditableColor();
				} else if (StringUtil.sameStr("mateProvName", this.getFieldName()) && mate.isProvLocked()) {
					return this.getUneditableColor();
				} else if (mate.isQtyLocked() && "qty".equals(this.getFieldName())) {
					return this.getUneditableColor();
				}
			}

		}

		return super.getBackground(element);
	}

	/**
	 * Reads the UNEDITABLE_CELL style's background on every call and resolves it through
	 * ResourceManager.
	 */
	private Color getUneditableColor() {
		ColumnStyleProperty csp = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
		RGB rgb = csp.getBackgroundRGB();
		return ResourceManager.getColor(rgb);
	}

	/**
	 * Example: in the marketPrice column, a row with total 0 and market price 0 is drawn blue,
	 * while the same row in the name column is not.
	 */
	public Color getForeground(Object element) {
		if (element instanceof Content) {
			Content content = (Content) element;
			if (content != null && NumberUtil.doubleIsZero(content.getTotal()) && this.isZero(element, content)) {
				return ResourceManager.getColor(0, 0, 255);
			}
		}

		return super.getForeground(element);
	}

	/**
	 * Same condition as getForeground; keeps the main-material style's font name and height but
	 * forces bold.
	 */
	public Font getFont(Object element) {
		if (element instanceof Content) {
			Content content = (Content) element;
			if (content != null && NumberUtil.doubleIsZero(content.getTotal()) && this.isZero(element, content)) {
				FontData fontData = this.getContentMainMateStyle().getFontData();
				return ResourceManager.getFont(fontData.getName(), fontData.getHeight(), SWT.BOLD);
			}
		}

		return super.getFont(element);
	}

	/**
	 * Only the marketPrice and qty columns can test true, and qty is tested against the calculated
	 * quantity.
	 */
	private boolean isZero(Object element, Content content) {
		if ("marketPrice".equals(this.getFieldName())) {
			if (NumberUtil.doubleIsZero(content.getMarketPrice())) {
				return true;
			}
		} else if ("qty".equals(this.getFieldName()) && NumberUtil.doubleIsZero(content.getCalcQty())) {
			return true;
		}

		return false;
	}

	public String getText(Object element) {
		return super.getText(element);
	}

	/**
	 * The base update runs first, then the text is blanked for the two flag columns; a non-Boolean
	 * value leaves the check state as it was.
	 */
	public void update(ViewerCell cell) {
		super.update(cell);
		if ("calcPercent".equals(this.getFieldName()) || "notCalcJGWaste".equals(this.getFieldName())) {
			cell.setText("");
			Object cellValue = this.getCellValue(cell.getElement());
			if (cellValue instanceof Boolean) {
				((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), ((Boolean) cellValue).booleanValue());
			}
		}

	}
}
