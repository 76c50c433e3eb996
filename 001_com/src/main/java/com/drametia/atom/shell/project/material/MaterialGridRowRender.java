/*
 * Colours a material row header by the material's tag. TagManager maps the tag ID to an RGB, and
 * ResourceManager turns it into a Color.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.tag.TagManager;
import com.drametia.mole.resourcemanager.ResourceManager;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.internal.DefaultRowHeaderRenderer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * 材料表格的行首：行号，背景取材料标记（标签）的颜色；无标记的行保持行自身的行首背景。
 */
public class MaterialGridRowRender extends DefaultRowHeaderRenderer {

	@Override
	protected Color getHeaderBackground(GridItem item) {
		Object data = item.getData();
		if (data instanceof Material) {
			String tagID = ((Material) data).getTagID();
			if (tagID != null) {
				RGB rgb = TagManager.getTagRGBByTagID(tagID);
				if (rgb != null) {
					return ResourceManager.getColor(rgb);
				}
			}
		}
		// Rows that are not materials, materials without a tag, and tag IDs with no colour all use
		// the default header background.
		return super.getHeaderBackground(item);
	}
}
