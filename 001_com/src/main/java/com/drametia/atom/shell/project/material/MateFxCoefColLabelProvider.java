/*
 * Label provider for a material column based on getFxCoef: red text when the value lies outside −5
 * to 5, and a grey uneditable background when editing is off or the row is not a main material. A
 * background supplied by the theme for the element overrides both.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

public class MateFxCoefColLabelProvider extends DefaultColumnLabelProvider {
	/**
	 * Defaults to true; when false, every Material row in this column gets the uneditable
	 * background.
	 */
	protected boolean canEdit = true;

	public MateFxCoefColLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
	}

	@Override
	public Color getForeground(Object element) {
		if (element instanceof Material) {
			Material material = (Material) element;
			// Bounds are exclusive: 5.5 and −6 are red, exactly 5 or −5 keeps the default colour.
			if (material.getFxCoef() > 5D || material.getFxCoef() < -5D) {

				return ResourceManager.getColor(255, 0, 0);
			} else {
				return super.getForeground(element);
			}
		} else {
			return super.getForeground(element);
		}
	}

	@Override
	public Font getFont(Object element) {
		// Both branches return the inherited font unchanged.
		Font font = super.getFont(element);
		if (!(element instanceof Material)) {
			return font;
		}
		return font;
	}

	@Override
	public Color getBackground(Object element) {
		IGridUIService gridUIProvider = ThemeManager.getGridUIProvider();
		// Any non-null colour the theme gives for this element wins, so the material rules below
		// apply only when the theme gives none.
		Color result = gridUIProvider.getBackground(element);
		if (result != null)
			return result;
		if (element instanceof Material) {
			Material material = (Material) element;
			// Rows that are not main materials are greyed even when canEdit is true; if the style
			// or its colour is missing, the default background is used.
			if (!canEdit || !material.isMainMate()) {
				ColumnStyleProperty csp = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
				if (csp != null) {
					RGB rgb = csp.getBackgroundRGB();
					if (rgb != null) {
						return ResourceManager.getColor(rgb);
					}
				}
			}

			return super.getBackground(element);
		} else {
			return super.getBackground(element);
		}

	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public boolean isCanEdit() {
		return canEdit;
	}
}
