/*
 * Loads the contributions to the search-price extension point once, creates each contributed
 * class, and lets it build its own search controls in an area the caller supplies next to the
 * price tree. Callers get the single instance through getInstance, call addSearchPriceExtend with
 * the area and the tree, and can then read the resulting composite through getSearchComposite.
 */
package com.drametia.atom.shell.searchprice.extend;

import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.nebula.jface.gridviewer.GridTreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * 查询单价扩展管理工具
 */
public class SearchPriceExtendManager {

	/**
	 * Created lazily by the first getInstance call and reused afterwards, so the registry lookup
	 * in the constructor runs only once.
	 */
	private static SearchPriceExtendManager instance;
	/**
	 * 查询单价扩展点ID
	 */
	private static final String SEARCHPRICE_EXTEND_ID = "com.drametia.atomshell.searchpriceextend";

	/**
	 * 查询单价扩展
	 */
	private IConfigurationElement[] configurationElements;	

	/**
	 * 自定义查询单价控件
	 */
	private Composite searchComposite;
	
	public static SearchPriceExtendManager getInstance(){
		if (instance==null) {
			instance = new SearchPriceExtendManager();
		}
		return instance;
	}

	private SearchPriceExtendManager() {
		super();
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		configurationElements = extensionRegistry.getConfigurationElementsFor(SEARCHPRICE_EXTEND_ID); 
	}
	
	/**
	 * @Title: addSearchPriceExtend 
	 * @Description: 添加查询单价模块的扩展
	 * @param area
	 * @param priceTree 
	 * @return void
	 */
	public void addSearchPriceExtend(Composite area,GridTreeViewer priceTree){
		if(CollectionUtil.isEmpty(configurationElements)){
			return;
		}
		for (IConfigurationElement element : configurationElements) {
			// Contributions without an extendCls attribute are skipped before any instantiation is
			// attempted.
			String priCls = element.getAttribute("extendCls");
			if(StringUtil.isStringEmptyOrNull(priCls)){
				continue;
			}
			Object actionClass = null;
			try {
				actionClass = element.createExecutableExtension("extendCls");
			} catch (CoreException e) {
				e.printStackTrace();
			}
			
			if (actionClass instanceof ISearchPriceExtend) {
				ISearchPriceExtend object = (ISearchPriceExtend) actionClass;
				// Each matching extension overwrites the field, so after the loop it holds what
				// the last one returned; with no usable extensions it keeps its previous value,
				// which is null at first.
				searchComposite = object.createComp(area, priceTree);
			}
		}
		
	}

	public Composite getSearchComposite() {
		return searchComposite;
	}
	
}
