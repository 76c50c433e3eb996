/*
 * Column label provider for the project tree grid. It shows a cost item's name, with no image and
 * default background and font. Text turns red for spec listings with their own condition set, and
 * for unit and sub projects flagged with a different price file setting.
 */
package com.drametia.atom.shell.frame.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.basic.ui.util.ColorUtils;

import org.eclipse.nebula.jface.gridviewer.GridColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class ProjectTreeGridLabelProvider extends GridColumnLabelProvider {

	@Override
	public String getText(Object element) {
		// Any element that is not a CostItem gets null text.
		if(element instanceof CostItem) {
			CostItem costItem = (CostItem)element;
			return costItem.getName();
		}
		return null;
	}
	
	
	@Override
	public Image getImage(Object element) {
		return null;
	}
	
	/**
	 * Checks run in order and the first match wins, so a SpecListing never reaches the project
	 * checks; null leaves the viewer's default colour.
	 */
	public Color getForeground(Object element) {
		if(element instanceof SpecListing) {//如果是清单，有自身条件设置，则显示为红色
			return getSpecListingColor((SpecListing)element);
		}
		if(element instanceof UnitProject && ((UnitProject)element).isDifferentPriceFileSetting()){
			return ColorUtils.COLOR_RED;
		}
		if(element instanceof SubProject && ((SubProject)element).isDifferentPriceFileSetting()){
			return ColorUtils.COLOR_RED;
		}
		return null;
	}

	private Color getSpecListingColor(SpecListing specListing) {
		if(specListing.hasOwnCondSet()) {
			return ColorUtils.COLOR_RED;
		}
		return null;
	}


	@Override
	public Color getBackground(Object element) {
		return null;
	}

	@Override
	public Font getFont(Object element) {
		return null;
	}

}
