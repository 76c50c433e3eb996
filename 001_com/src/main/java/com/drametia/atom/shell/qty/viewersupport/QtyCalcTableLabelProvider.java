/*
 * Colours cell backgrounds in the detail grid by row kind, using the theme's UNEDITABLE_CELL
 * colour as a base. Caption rows get a fixed pale green, except in the calc, isCollect and code
 * columns, which get the uneditable colour. Reference rows get the uneditable colour in every
 * column except isCollect. All other cases use the default background.
 */
package com.drametia.atom.shell.qty.viewersupport;

import com.drametia.atom.cost.business.qty.CaptionQtyExpression;
import com.drametia.atom.cost.business.qty.CostItemRefQtyExpression;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * <p> 工程量明细label provider </p>
 *
 */
public class QtyCalcTableLabelProvider extends DefaultColumnLabelProvider {

	public QtyCalcTableLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
	}

	@Override
	public Color getBackground(Object element) {
		
		// The theme style is looked up on every call, even for rows that end up with the default
		// background.
		ColumnStyleProperty styleByName = ThemeManager.getGridUIProvider().getStyleByName(
				"UNEDITABLE_CELL");
		RGB rgb = styleByName.getBackgroundRGB();
		
		if (element instanceof CaptionQtyExpression) {
			
			if ( !"calc".equals(getFieldName()) &&
					!"isCollect".equals(getFieldName()) &&
					!"code".equals(getFieldName())) {
				return ResourceManager.getColor(231, 255, 226);
			}
			else
				return ResourceManager.getColor(rgb);
		}
		else if (element instanceof CostItemRefQtyExpression) {
			
			if (!"isCollect".equals(getFieldName()))
				return ResourceManager.getColor(rgb);
			else 
				return super.getBackground(element);
		}

		return super.getBackground(element);
	}
}
