/*
 * Decides whether a row of the material conflict grid gets a text line. Only child rows of a
 * combined material are candidates. A child is marked when the parent's chosen material is not
 * that child's material, so the option not taken stands out.
 */
package com.drametia.atom.shell.ui.copynpaste.wizard;

import com.drametia.atom.cost.extend.clipboard.ClipBoardOptionContext;
import com.drametia.atom.cost.extend.material.MaterialCombineItem;
import com.drametia.basic.ui.grid.cellrender.CustomizeCellRenderer;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Color;

public class ConflictMateCellRender extends CustomizeCellRenderer {

	protected boolean isDrawTextLine(GridItem item) {
		Object data = item.getData();
		if (data instanceof MaterialCombineItem) {
			MaterialCombineItem cItem = (MaterialCombineItem) data;
			if (cItem.getOwner() instanceof MaterialCombineItem) {
				MaterialCombineItem owner = (MaterialCombineItem) cItem.getOwner();
				// In recode mode the parent holds a newly generated material, so neither child is
				// marked.
				if (owner.getTag() == ClipBoardOptionContext.ConflictOption.RECODE.ordinal()) {
					return false;
				}
				if (owner.getMate() != cItem.getMate()) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	@Override
	protected Color getTextLineColor() {
		return super.getTextLineColor();
	}

}
