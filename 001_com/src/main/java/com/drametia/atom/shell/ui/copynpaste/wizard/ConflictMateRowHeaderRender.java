package com.drametia.atom.shell.ui.copynpaste.wizard;

import com.drametia.atom.cost.extend.material.MaterialCombineItem;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.internal.DefaultRowHeaderRenderer;

public class ConflictMateRowHeaderRender extends DefaultRowHeaderRenderer {
	@Override
	public String getHeaderText(GridItem item) {
		if (item.getData() instanceof MaterialCombineItem) {
			MaterialCombineItem data = (MaterialCombineItem) item.getData();
			if (data.getOwner() instanceof MaterialCombineItem) {
				MaterialCombineItem owner = (MaterialCombineItem) data.getOwner();
				if (owner.indexOf(data) == 0) {
					return "工　程";
				} else {
					return "剪切板";
				}
			}
			return "选　取";
		} else {
			return "";
		}
	}

}
