/*
 * Paints a grid column after its lock state has been toggled. It wraps the column's first
 * DefaultColumnLabelProvider and forwards value, text, font, foreground and data-viewer lookups to
 * it, falling back to the superclass when there is none; it decides the background itself.
 * getBackground prefers the theme's colour, then gives locked listings and non-editable columns
 * the lock or uneditable style, and otherwise uses the wrapped provider's colour. For check-box
 * columns, update also clears the text and sets the item's check mark from a Boolean cell value.
 */
package com.drametia.atom.shell.ui.grid;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.extend.builder.GridItemCreator;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.column.CheckColumnLabelProvider;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.grid.intf.ILabelProviderAdapter;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Map;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

/**
 * 列锁定显示控制
 */
public class ColumnLockLabelProvider extends DefaultColumnLabelProvider implements ILabelProviderAdapter {
	// 样式名称
	private String styleName = "REGULAR_CELL";

	/**
	 * Style key set by ColumnControlManager to REGULAR_CELL or UNEDITABLE_CELL; getBackground
	 * passes it to the theme for non-editable columns.
	 */
	public String getStyleName() {
		return styleName;
	}

	// 重视图配置中心的显示控制对象
	private DefaultColumnLabelProvider orgLabelProvider = null;

	@Override
	public DefaultColumnLabelProvider getOrgLabelProvider() {
		return orgLabelProvider;
	}

	@Override
	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	/**
	 * Column state after the toggle, fixed at construction; only getBackground reads it.
	 */
	private boolean isEditable;

	private String classStyleLockName = "com.drametia.atom.cost.business.listing.Listing_lock";
	private String listingClassStyleName = "com.drametia.atom.cost.business.listing.Listing";
	private String quotaClassStyleName = "com.drametia.atom.cost.business.listing.Quota";
	/**
	 * Updated only when a Listing row is painted and kept between calls, so non-Listing rows see
	 * the value left by the most recent Listing row.
	 */
	boolean lockLising = false;

	public ColumnLockLabelProvider(CellLabelProvider labelProvider, boolean isEditable, String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
		// 当不是第一次锁定的时候，其显示控件已经是ColumnLockLabelProvider的对象了
		if (labelProvider instanceof ILabelProviderAdapter) {
			// An earlier wrapper is unwrapped so orgLabelProvider holds the first original
			// provider instead of a chain; a provider of any other type leaves it null and the
			// superclass answers.
			ColumnLockLabelProvider columnLockLabelProvider = (ColumnLockLabelProvider) labelProvider;
			orgLabelProvider = columnLockLabelProvider.getOrgLabelProvider();
		} else if (labelProvider instanceof DefaultColumnLabelProvider) {
			orgLabelProvider = ((DefaultColumnLabelProvider) labelProvider);
		}
		this.isEditable = isEditable;
	}

	@Override
	public Object getCellValue(Object element) {
		if (orgLabelProvider != null) {
			return orgLabelProvider.getCellValue(element);
		} else {
			return super.getCellValue(element);
		}
	}

	@Override
	public AbstractDataViewer getDataViewer(Class<?> type) {
		if (orgLabelProvider != null) {
			return orgLabelProvider.getDataViewer(type);
		} else {
			return super.getDataViewer(type);
		}
	}

	@Override
	public Map<Class<?>, AbstractDataViewer> getDataViewers() {
		if (orgLabelProvider != null) {
			return orgLabelProvider.getDataViewers();
		} else {
			return super.getDataViewers();
		}
	}

	@Override
	public String getFieldName() {
		if (orgLabelProvider != null) {
			return orgLabelProvider.getFieldName();
		} else {
			return super.getFieldName();
		}
	}

	@Override
	public void update(ViewerCell cell) {
		super.update(cell);

		// Check-box columns show no text; a Boolean value sets the check mark at the cell's visual
		// index, and any other value leaves it unchanged.
		if((Object) orgLabelProvider instanceof CheckColumnLabelProvider) {
			cell.setText("");
		    Object value =  getCellValue(cell.getElement());
		    if (value instanceof Boolean) {
		    	if(((Boolean)value)==true) {
		    		((GridItem)cell.getItem()).setChecked(cell.getVisualIndex(), true);
		    	}else  {
		    		((GridItem)cell.getItem()).setChecked(cell.getVisualIndex(), false);
		    	}
		    }
		}
		
	}

	@Override
	public Color getForeground(Object element) {
		if (orgLabelProvider != null) {
			return orgLabelProvider.getForeground(element);
		} else {
			return super.getForeground(element);
		}
	}

	@Override
	public Font getFont(Object element) {
		if (orgLabelProvider != null) {
			return orgLabelProvider.getFont(element);
		} else {
			return super.getFont(element);
		}
	}

	@Override
	public String getText(Object element) {
		if (orgLabelProvider != null) {
			return orgLabelProvider.getText(element);
		} else {
			return super.getText(element);
		}
	}

	@Override
	public void setDataViewers(Map<Class<?>, AbstractDataViewer> dataViewers) {
		// Both the wrapped provider and the superclass get the map, so forwarded and own lookups
		// see the same viewers.
		if (orgLabelProvider != null) {
			orgLabelProvider.setDataViewers(dataViewers);
		}
		super.setDataViewers(dataViewers);
	}

	@Override
	public Color getBackground(Object element) {
		IGridUIService gridUIProvider = ThemeManager.getGridUIProvider();
		Color result = gridUIProvider.getBackground(element);
		// A theme colour for the element wins over every lock rule.
		if (result != null) {
			return result;
		}
		if (element instanceof Listing) {
			lockLising = CheckCellEditable.isListingLock(element);
		}
		// 根据编辑状态，获取颜色
		if (isEditable && !lockLising) {
			return orgLabelProvider != null ? orgLabelProvider.getBackground(element) : super.getBackground(element);
		} else {
			ColumnStyleProperty csp = null;
			// For a locked listing in an editable column the theme is asked with REGULAR_CELL;
			// otherwise it is asked with this column's style name.
			String customStyleName = ThemeManager.getGridUIProvider().getCustomStyleName(element, isEditable ? "REGULAR_CELL" : getStyleName());
			if (customStyleName == null) {
				// Without a custom style, the row class picks the style; rows of other classes
				// leave csp null and fall through to the original colour.
				if (element instanceof GridItemCreator) {
					//序号列
					csp = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
				} else if (element.getClass().getName().equals(listingClassStyleName)) {
					// A locked listing uses the listing lock class style, even in an editable
					// column.
					if (lockLising) {
						//清单列锁定状态
						csp = ThemeManager.getGridUIProvider().getClassStyle(classStyleLockName, "REGULAR_CELL");
					} else if (!isEditable) {
						//清单列不可编辑
						csp = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
					} else {
						csp = ThemeManager.getGridUIProvider().getClassStyle(element.getClass().getName(), getStyleName());
					}
				} else if (element.getClass().getName().equals(quotaClassStyleName)) {
					if (isEditable) {
						//定额可编辑
						return orgLabelProvider != null ? orgLabelProvider.getBackground(element) : super.getBackground(element);
					} else {
						//定额不可编辑
						csp = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
					}
				}
			} else {
				//锁定
				if (isEditable) {
					return orgLabelProvider != null ? orgLabelProvider.getBackground(element) : super.getBackground(element);
				} else {
					csp = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
				}
			}

			// A style without a background RGB returns result, which is still null from the theme
			// check.
			if (csp != null) {
				RGB rgb = csp.getBackgroundRGB();
				if (rgb != null) {
					result = ResourceManager.getColor(rgb);
				}
				return result;
			}
			return orgLabelProvider != null ? orgLabelProvider.getBackground(element) : super.getBackground(element);
		}
	}
}
