/*
 * Deprecated label provider for Listing rows that paints locked listings with a theme background.
 * The constructor unwraps the given provider to reach an underlying DefaultColumnLabelProvider.
 * getBackground asks CheckCellEditable whether the element is a locked Listing. If so, it uses the
 * custom style or the Listing lock class style; otherwise it delegates to that underlying
 * provider.
 */
package com.drametia.atom.shell.ui.grid;

import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.basic.ui.grid.DefaultColumnLabelProvider;
import com.drametia.basic.ui.grid.column.ColumnStyleProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.intf.ILabelProviderAdapter;
import com.drametia.basic.ui.theme.ThemeManager;
import com.drametia.mole.resourcemanager.ResourceManager;

import java.util.Map;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * 类名称：ListingColumnLockLabelProvider
 * 类描述：清单不可编辑列的显示类
 */
@Deprecated
public class ListingColumnLockLabelProvider extends DefaultColumnLabelProvider implements ILabelProviderAdapter{

	/**
	 * 锁定状态下的清单的单元格样式名称
	 */
	private  String classStyleLockName = Listing.class.getName()+"_lock"; 
	/**
	 * 清单的单元格样式名称
	 */
	private  String classStyleName = Listing.class.getName(); 
	
    
    /**
     * 原来的ColumnLabelProvider
     */
    private DefaultColumnLabelProvider orgLabelProvider;
    
		
	@Override
	public DefaultColumnLabelProvider getOrgLabelProvider() {
		return orgLabelProvider;
	}

	public ListingColumnLockLabelProvider(CellLabelProvider labelProvider, 
    		String fieldName, 
			Map<Class<?>, AbstractDataViewer> dataViewers) {
		super(fieldName, dataViewers);
		// A ColumnLockLabelProvider yields its own original; an adapter yields its original only
		// if that is also an adapter, otherwise the given provider is used if it is a
		// DefaultColumnLabelProvider; in any other case orgLabelProvider stays null.
		if (labelProvider instanceof ColumnLockLabelProvider){
			orgLabelProvider = ((ColumnLockLabelProvider)labelProvider).getOrgLabelProvider();
		}else if(labelProvider instanceof ILabelProviderAdapter){
			ILabelProviderAdapter lab = (ILabelProviderAdapter) labelProvider;
			if(lab.getOrgLabelProvider() instanceof ILabelProviderAdapter){
				orgLabelProvider = lab.getOrgLabelProvider();
			}else{
				if(labelProvider instanceof DefaultColumnLabelProvider){
					orgLabelProvider = (DefaultColumnLabelProvider) labelProvider;
				}
			}
		}else{
			if(labelProvider instanceof DefaultColumnLabelProvider){
				orgLabelProvider = (DefaultColumnLabelProvider) labelProvider;
			}
		}
	}
	
	@Override
	public Color getBackground(Object element) {
		// 判断是否锁定了
		boolean lockLising = false;
		// Elements that are not Listing are never treated as locked.
		if(element instanceof Listing ){
			lockLising = CheckCellEditable.isListingLock(element);
		}
		
		if(lockLising){
			Color result = null;
			ColumnStyleProperty csp = null;
			String customStyleName = ThemeManager.getGridUIProvider().getCustomStyleName(element,getStyleName(element));
			if (customStyleName==null) {
			    // 先找类级别样式
				if (!element.getClass().getName().equals(classStyleName)) {
					return orgLabelProvider.getBackground(element);
				}
				csp = ThemeManager.getGridUIProvider().getClassStyle(classStyleLockName, getStyleName(element));
			} else {
				csp = ThemeManager.getGridUIProvider().getStyleByName(customStyleName);
			}
			// A missing style or a style with no background RGB gives a null background.
			if (csp!=null) {
				RGB rgb = csp.getBackgroundRGB();
				if (rgb!=null) {
				    result = ResourceManager.getColor(rgb);
				}
			}
			return result;
		}else{
			return orgLabelProvider.getBackground(element);
		}
	}
}
