/*
 * Decides how rows whose data is a selected BaseItem are painted in the grid, with check as the
 * shared gate: a live item whose data is a BaseItem marked selected. Before painting, such a row's
 * first cell is added to the grid's cell selection. The select background prefers a colour tag on
 * the item, then a fixed colour, while the foreground turns black and the font bold.
 */
package com.drametia.atom.shell.speclisting.listingGrid;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.core.costlib.baseitem.extendprop.ColorTagProc;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.StringUtil;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.intf.DefaultGridItemPaintEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;

public class BaseItemGridItemSelectPaintEvent extends DefaultGridItemPaintEvent{
	
	public BaseItemGridItemSelectPaintEvent() {
		
	}

	public void beforePaintItem(GridItem gItem) {
		if(!check(gItem)){
			return;
		}
		Grid grid = gItem.getParent();
		grid.addSelectItemToCellSelection(new Point(0, grid.indexOf(gItem)));
	}
	
	private boolean check(GridItem gItem){
		if(gItem == null || gItem.isDisposed()){
			return false;
		}
		Object data = gItem.getData();
		if(!(data instanceof BaseItem)){
			return false;			
		}			
		BaseItem bItem = (BaseItem) data;
		if(!bItem.isSelected()){
			return false;
		}					
		return true;
	}
	
	public Color getSelectBackground(GridItem gItem) {
		Color tColor = getTagColor(gItem);
		if(tColor != null){
			return tColor;
		}
		// The tag colour wins even for unselected rows; the fixed highlight applies only with row
		// multi-selection on and a selected item.
		if(!gItem.getParent().isRowMutliSelection()){
			return null;
		}
		if(!check(gItem)){
			return null;
		}		
		return ResourceManager.getColor(169, 178, 202);
	}
	
	private Color getTagColor(GridItem gItem){
		Object gData = gItem.getData();
		if(!(gData instanceof BaseItem)){
			return null;
		}
		String rgbValue = new ColorTagProc().getValue((BaseItem) gData);	
		// A tag value that is empty, or that ColorUtils cannot turn into an RGB, yields null and
		// leaves the default background.
		if(StringUtil.isStringEmptyOrNull(rgbValue)){
			return null;
		}
		RGB rgb = ColorUtils.toRGB(rgbValue);
		if(rgb == null){
			return null;
		}
		return ResourceManager.getColor(rgb);
	}
	
	public Color getSelectForeground(GridItem gItem) {
		if(!check(gItem)){
			return null;
		}
		return ResourceManager.getColor(0, 0, 0);
	}
	
	public Font getSelectFont(GridItem gItem, Font oldFont) {
		if(!check(gItem)){
			return null;
		}
		Font selectFont = ResourceManager.getFont("宋体", 9, SWT.NORMAL);
		// When the old font equals the named 9-point normal font, its bold form is fetched
		// directly; otherwise the first FontData of the old font is switched to bold and looked
		// up.
		if(oldFont.equals(selectFont)){			
			return ResourceManager.getFont("宋体", 9, SWT.BOLD);			
		}else{
			FontData fontData = oldFont.getFontData()[0];
			fontData.setStyle(SWT.BOLD);
			selectFont = ResourceManager.getFont(fontData);
		}
		return selectFont;
	}

}
