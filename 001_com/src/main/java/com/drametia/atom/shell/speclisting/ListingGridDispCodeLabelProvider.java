/*
 * Paints the code column. Quota rows that are not template-tab rows take their background colour
 * and font from the theme style named QUOTA_CUSTOMFEE. All other rows, and any attribute that
 * style does not define, fall back to the default column label provider.
 */
package com.drametia.atom.shell.speclisting;

import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

/**
 * @ClassName: ListingGridDispCodeLabelProvider
 * @Description: 编码列标签提供者，自增定额使用自定义样式
 */
public class ListingGridDispCodeLabelProvider extends DefaultColumnLabelProvider {

	/**
	 * @param fieldName
	 * @param dataViewers
	 */
	public ListingGridDispCodeLabelProvider(String fieldName, Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
	}
	
	
	/**
	 * 获取定额自增设置
	 * 
	 * @return ColumnStyleProperty
	 */
	private ColumnStyleProperty getQuotaCustomFeeStyle(){
		// The style is looked up on every call, so a changed theme applies at the next paint
		// without any cached state here.
		return ThemeManager.getGridUIProvider().getStyleByName("QUOTA_CUSTOMFEE");
	}

	 @Override
	    public Color getBackground(Object element) {
		    // Background and font are resolved independently, so a style defining only a colour
		    // still leaves the default font in place.
		    if(element instanceof Quota && !((Quota)element).isTemplateTab()){//将自增定额缺省样式放这
		    	ColumnStyleProperty csp=getQuotaCustomFeeStyle();
		    	if(csp!=null){
		    		RGB rgb=csp.getBackgroundRGB();
		    		if(rgb!=null){
		    			return ResourceManager.getColor(rgb);
		    		}
		    	}
 		    }
		    return super.getBackground(element);
	    }

	    @Override
	    public Font getFont(Object element) {
	    	// Same row test as getBackground, so both attributes always switch together for a
	    	// given row.
	    	if(element instanceof Quota && !((Quota)element).isTemplateTab()){
	    	    ColumnStyleProperty csp=getQuotaCustomFeeStyle();
	    	    if(csp!=null){
	    	    	FontData fontData=csp.getFontData();
	    	    	if(fontData!=null){
	    	    		return ResourceManager.getFont(fontData);
	    	    	}
	    	    }
	    	}
	    	return super.getFont(element);
	    }
	
}
