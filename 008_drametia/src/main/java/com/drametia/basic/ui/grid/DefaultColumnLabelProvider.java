/*
 * Supplies the text, colors and font for one grid column. The row object's class selects a data
 * viewer through GridUtil.findDataViewer, and that viewer reads the field named by fieldName. A
 * style name chosen per row then picks a built-in ColumnStyleProperty. Background, foreground and
 * font all go through getStyleName(Object), so subclasses override only that to vary the look per
 * row. Colors and fonts sit in static caches keyed by RGB and FontData, shared by every provider
 * instance.
 */
package com.drametia.basic.ui.grid;

import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.theme.ThemeManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * 默认的列标签提供器：按行对象的类找到注册的数据显示器，读出本列字段的值显示；
 * 单元格的背景、前景、字体取自单元格样式（样式名由 {@link #getStyleName(Object)} 给出）。
 */
public class DefaultColumnLabelProvider extends GridColumnLabelProvider {

	/** 可编辑单元格的样式名 */
	public static final String REGULAR_CELL = IGridUIService.REGULAR_CELL;
	/** 不可编辑单元格的样式名 */
	public static final String UNEDITABLE_CELL = IGridUIService.UNEDITABLE_CELL;

	/** 内置的单元格样式 */
	private static final Map<String, ColumnStyleProperty> STYLES = new HashMap<String, ColumnStyleProperty>();

	static {
		STYLES.put(REGULAR_CELL, new ColumnStyleProperty(REGULAR_CELL, null, null, null));
		STYLES.put(UNEDITABLE_CELL, new ColumnStyleProperty(UNEDITABLE_CELL, IGridUIService.UN_EDIT_BACKGROUND_COLOR, null, null));
	}

	/**
	 * Both caches are shared by every provider and guarded by synchronizing on the map itself. An
	 * entry is replaced when its cached resource has been disposed.
	 */
	private static final Map<RGB, Color> COLORS = new HashMap<RGB, Color>();

	private static final Map<FontData, Font> FONTS = new HashMap<FontData, Font>();

	private String fieldName;

	private Map<Class<?>, AbstractDataViewer> dataViewers;

	/** 单元格样式名（列属性中配置），为空时用可编辑单元格的样式 */
	private String styleName;

	public DefaultColumnLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		this.fieldName = fieldName;
		// A null map is replaced by an empty one, so getDataViewers returns null only after
		// setDataViewers has been given null.
		this.dataViewers = dataViewers == null ? new HashMap<Class<?>, AbstractDataViewer>() : dataViewers;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Map<Class<?>, AbstractDataViewer> getDataViewers() {
		return dataViewers;
	}

	public void setDataViewers(Map<Class<?>, AbstractDataViewer> dataViewers) {
		this.dataViewers = dataViewers;
	}

	/**
	 * 取某个类的行对象的数据显示器：先找类本身，再找父类和接口
	 */
	public AbstractDataViewer getDataViewer(Class<?> type) {
		return GridUtil.findDataViewer(dataViewers, type);
	}

	/**
	 * 取单元格的值（数据显示器读出的显示值）
	 */
	public Object getCellValue(Object element) {
		if (element == null) {
			return null;
		}
		AbstractDataViewer viewer = getDataViewer(element.getClass());
		if (viewer == null) {
			return null;
		}
		// Rows whose class has no registered viewer give null, which getText shows as an empty
		// string.
		return viewer.getFieldValue(element, getFieldName());
	}

	/**
	 * 单元格文字：浮点数不用科学计数法，去掉末尾多余的 0（如 1.50 显示为 1.5，1.0E7 显示为 10000000）
	 */
	@Override
	public String getText(Object element) {
		Object value = getCellValue(element);
		if (value == null) {
			return "";
		}
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (!Double.isNaN(d) && !Double.isInfinite(d)) {
				// Going through toString keeps a Float's short form, so 0.1f becomes 0.1 rather
				// than its double expansion. For example, 100.0 strips to 1E+2, which
				// toPlainString prints as 100. NaN and infinity are excluded because BigDecimal
				// cannot parse them.
				return new java.math.BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
			}
		}
		return value.toString();
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	/**
	 * @return 列配置的单元格样式名
	 */
	public String getStyleName() {
		return styleName == null || styleName.length() == 0 ? REGULAR_CELL : styleName;
	}

	/**
	 * 单元格样式名；默认为列配置的样式
	 */
	public String getStyleName(Object element) {
		return getStyleName();
	}

	/**
	 * @return 样式名对应的单元格样式，没有为 null
	 */
	protected ColumnStyleProperty getStyle(String name) {
		// Only names present in STYLES resolve. Any other configured name yields null, so the cell
		// gets no custom colors and uses the theme font.
		return name == null ? null : STYLES.get(name);
	}

	/**
	 * @return 不可编辑单元格的样式
	 */
	public ColumnStyleProperty getUneditableStyle() {
		return getStyle(UNEDITABLE_CELL);
	}

	@Override
	public Color getBackground(Object element) {
		ColumnStyleProperty style = getStyle(getStyleName(element));
		return style == null ? null : color(style.getBackgroundRGB());
	}

	@Override
	public Color getForeground(Object element) {
		ColumnStyleProperty style = getStyle(getStyleName(element));
		return style == null ? null : color(style.getForegroundRGB());
	}

	@Override
	public Font getFont(Object element) {
		ColumnStyleProperty style = getStyle(getStyleName(element));
		if (style == null || style.getFontData() == null) {
			// Cells with no style or no font data use the theme's grid font instead of a cached
			// one.
			return ThemeManager.getGridUIProvider().getGridFont();
		}
		synchronized (FONTS) {
			Font font = FONTS.get(style.getFontData());
			if (font == null || font.isDisposed()) {
				// Display.getCurrent() ties the new font to the display of the calling thread.
				font = new Font(Display.getCurrent(), style.getFontData());
				FONTS.put(style.getFontData(), font);
			}
			return font;
		}
	}

	/**
	 * @return RGB 对应的颜色（同一 RGB 只创建一次），RGB 为空时为 null
	 */
	protected static Color color(RGB rgb) {
		if (rgb == null) {
			return null;
		}
		synchronized (COLORS) {
			Color color = COLORS.get(rgb);
			// A disposed entry is rebuilt and replaces the old one, so a cached color is never
			// returned disposed.
			if (color == null || color.isDisposed()) {
				color = new Color(Display.getCurrent(), rgb);
				COLORS.put(rgb, color);
			}
			return color;
		}
	}

	@Override
	public void update(ViewerCell cell) {
		super.update(cell);
	}
}
