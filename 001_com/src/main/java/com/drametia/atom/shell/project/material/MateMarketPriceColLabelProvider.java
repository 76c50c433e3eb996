/*
 * Picks the text colour, font and background for a market-price column of material rows, building
 * on the default column label provider. The text colour marks materials by their type, their
 * monitored code and a price-adjustment rate difference. The font turns bold when a monitored
 * price differs from the market price for some kinds of row. The background first uses a row-level
 * theme colour, then shows low-controlled-price rows in yellow and read-only cells in the theme's
 * uneditable style. The canEdit flag is set by callers and affects only the background choice.
 */
package com.drametia.atom.shell.project.material;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.IGridUIService;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.basic.ui.util.ColorUtils;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.support.tools.NumberUtil;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class MateMarketPriceColLabelProvider extends DefaultColumnLabelProvider {

	/**
	 * Defaults to true; when false, every material row gets the uneditable background whether or
	 * not it is locked.
	 */
	private boolean canEdit = true;
	
	public MateMarketPriceColLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
	}
	
	/**
	 * 人材机以及分部工程下的材料显示为蓝色
	 */
	public Color getForeground(Object element) {
		if(element instanceof Material){
			Material material = (Material) element;
			// Rows of type "CB" keep the default text colour, and no other check runs for them.
			if("CB".equals(material.getRCJType())){
				return super.getForeground(element);
			}
			String monCode = material.getMonCode();
			// A material with no monitored code and an unmodified price is drawn in blue.
			if(monCode == null && !"POLICY".equals(monCode)&&!material.isPriceModified()){
				return ColorUtils.COLOR_BLUE;
			}
			//调差系数为0
			if(NumberUtil.doubleIsZero(material.getFixRate())){
				return super.getForeground(element);
			}
			
			//计算调差价格
			double reduceRate = material.getPriceFixByMateType() - material.getFixRate();
			
			// Red only when the type's adjustment rate is above the row's fix rate: 0.08 against
			// 0.05 gives 0.03 and red, while an equal or lower rate falls through to the default
			// colour.
			if(reduceRate > 0){
				//差价大于0绘制为红色
				return ResourceManager.getColor(255, 0, 0);
			}
			
		}
		return super.getForeground(element);
	}
	
	public Font getFont(Object element) {
		    Font font = super.getFont(element); 
		    if ( !(element instanceof Material) ) { 
		        return font ; 
		    } 
			// Only the first FontData entry is used, and the bold font keeps its name and height.
			FontData fontData = font.getFontData()[0];
			
			Material material = (Material) element;
			// Bold needs a row without content or of type "CS" or "CZ", plus a non-zero monitored
			// price that differs from the market price; monitored 12.5 against market 12.0 is
			// bold, while monitored 0 never is.
			if(!material.hasContent()||"CS".equals(material.getRCJType())||"CZ".equals(material.getRCJType())){
				if(material.getMonPrice()!=0&&material.getMarketPrice()!=material.getMonPrice()){
					return ResourceManager.getFont(new FontData(fontData.getName(), fontData.getHeight(), SWT.BOLD));
				}
			}
			return font;
	}	
	
	@Override
	public Color getBackground(Object element) {
		//首先读取行设置的背景色
		IGridUIService gridUIProvider = ThemeManager.getGridUIProvider();
		// A row background from the theme's grid service takes priority over every material rule
		// below.
		Color result = gridUIProvider.getBackground(element);
		if(result != null){
			return result;
		}
		if(element instanceof Material){
			Material material = (Material)element;
			// The low-controlled-price check runs before the editability check, so a locked row
			// below its controlled price still shows yellow.
			if(material.isLowCtrlPrice()){
				return Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
			}
			if(!canEdit
					|| material.isLocked()
					|| !canEditJX(material)){
				// If the theme has no "UNEDITABLE_CELL" style, or that style has no background
				// colour, the default background is used.
				ColumnStyleProperty csp = ThemeManager.getGridUIProvider().getStyleByName("UNEDITABLE_CELL");
				if(csp != null){
					RGB rgb = csp.getBackgroundRGB();
					if(rgb != null){
						return ResourceManager.getColor(rgb);
					}
				}
			}
		}
		return super.getBackground(element);
	}
	
	/***
	 * 判断机械行是否可编辑，机械下一层材料不可编辑
	 * @param mate
	 * @return
	 */
	private boolean canEditJX(Material mate) {
		// Only a row of type "J" that has children counts as read-only; a childless "J" row or any
		// other type stays editable.
		if("J".equals(mate.getRCJType()) && mate.hasChildren()){
			return false;
		}
		return true;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

}
