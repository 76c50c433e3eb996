/*
 * Fills table or grid rows on demand as item events arrive. Each row first gets an alternating
 * background colour, then its object is taken from a one-page cache, and each configured column
 * gets its field value as text. The cache holds one page returned by the search handler, and
 * startIndex is the row number of its first entry. A row outside that window triggers a new
 * search, so a handler must be set before any row is requested. Field values are read through a
 * data viewer registered for the object's class, or through the default viewer.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.basic.ui.grid.ColorDescriptor;
import com.drametia.basic.ui.grid.config.ColumnProperty;
import com.drametia.basic.ui.grid.dataviewer.AbstractDataViewer;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.IResponsePage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.mole.query.ISearchHandler;
import com.drametia.support.tools.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

public class LazyLoadingSearchListener implements Listener {

	private EasyDataViewer defaultViewer;
	private List<ColumnProperty> properties;
	/**
	 * Rows per page, used both to build page requests and to test whether a row falls inside the
	 * cache.
	 */
	private int pageSize = 25;
	private ISearchHandler handler;
	private List<Object> cache = new ArrayList<Object>();
	/**
	 * -1 marks that no page has been loaded yet.
	 */
	private int startIndex = -1;
	private Map<Class<?>, AbstractDataViewer> viewerMap;

	public LazyLoadingSearchListener(List<ColumnProperty> properties) {
		this.properties = properties;
		defaultViewer = new EasyDataViewer();
		viewerMap = CollectionUtil.createMap();
	}
	
	/**
	 * A new handler makes any cached page stale, so the cache and its start row are cleared.
	 */
	public void setHandler(ISearchHandler handler) {
		this.handler = handler;
		cache.clear();
		startIndex = -1;
	}

	private ColorDescriptor descriptor = ColorDescriptor.BLUE;

	public void handleEvent(Event event) {
		Widget item = event.item;
		if (item == null) {
			return;
		}
		int index = event.index;

		// Background is set before the data lookup, so a row with no data still gets its stripe.
		Color color = getColor(index);
		for (int i = 0; i < properties.size(); i++) {
			setBackgroud(item,i, color);
		}

		Object datasource = getData(index);
		if (datasource == null) {
			return;
		}
		item.setData(datasource);

		AbstractDataViewer viewer = getViewer(datasource);
		for (int i = 0; i < properties.size(); i++) {
			Object value = viewer.getFieldValue(datasource, properties.get(i).getFieldName());
			// Null fields are skipped and leave the cell text as it was.
			if (value == null) {
				continue;
			}

			setText(item, i, value);
		}
	}

	/**
	 * Even rows use the descriptor's colour and odd rows use the colour of its next descriptor.
	 */
	private Color getColor(int index) {
		Color color = null;
		if (index % 2 == 0) {
			color = descriptor.getColor();
		} else {
			color = descriptor.next().getColor();
		}
		return color;
	}

	private void setText(Object item, int index, Object value) {
		String text = String.valueOf(value);
		if (item instanceof GridItem) {
			((GridItem)item).setText(index, text);
		} else if (item instanceof TableItem) {
			((TableItem)item).setText(index, text);
		}
	}

	private void setBackgroud(Object item,int i, Color color) {
		if (item instanceof GridItem) {
			((GridItem)item).setBackground(i, color);
		} else if (item instanceof TableItem) {
			((TableItem)item).setBackground(i, color);
		}
	}

	private Object getData(int index) {
		if (cache.isEmpty()) {
			loadDataToCache(index);
		} else {
			if (needsReloadCache(index)) {
				loadDataToCache(index);
			}
		}

		// Example: with startIndex 25, row 30 maps to cache entry 5; rows the loaded page does not
		// cover give null.
		int dataIndex = index - startIndex;
		if (dataIndex < 0 || dataIndex >= cache.size()) {
			return null;
		}

		return cache.get(dataIndex);
	}

	/**
	 * The window is startIndex up to startIndex plus pageSize minus one; with startIndex 25 and
	 * pageSize 25, row 49 stays cached and row 50 reloads.
	 */
	private boolean needsReloadCache(int index) {
		if(index>=startIndex && (index - startIndex < pageSize)){
			return false;
		}
		return true;
	}

	private void loadDataToCache(int index) {
		// Cleared first, so a null response or non-list data leaves an empty cache and the next
		// request searches again.
		cache.clear();
		IRequestPage reqPage = calcPage(index);
		IResponseDataNPage responseDataNPage = handler.search(reqPage);
		if (responseDataNPage == null) {
			return;
		}

		Object datasource = responseDataNPage.getData();
		if (datasource instanceof List<?>) {
			cache = (List<Object>) datasource;
			// Pages are 1-based: page 2 at size 25 starts at row 25.
			startIndex = (reqPage.getCurrentPage() - 1) * pageSize;
		}
	}

	public void resetCacheBy(IResponseDataNPage responseDataNPage) {
		if (responseDataNPage == null) {
			return;
		}

		Object datasource = responseDataNPage.getData();
		if (datasource instanceof List<?>) {
			cache = (List<Object>) datasource;
			
			IResponsePage responsePage = responseDataNPage.getResponsePage();
			if(responsePage != null){
				startIndex = (responsePage.getCurrentPage() - 1) * responsePage.getPageSize();
			}else{
				startIndex = 0;
			}
		}
	}

	private IRequestPage calcPage(int index) {
		// Computes the 1-based page as the ceiling of (index+1)/pageSize: index 24 gives v=25 and
		// page 1, index 25 gives v=26 and page 2.
		int v = index + 1;
		int currPage = v / pageSize + (v % pageSize > 0 ? 1 : 0);
		RequestPage reqPage = new RequestPage(pageSize, currPage);
		return reqPage;
	}

	private AbstractDataViewer getViewer(Object datasource) {
		// Lookup uses the exact runtime class, so a subclass without its own registration gets the
		// default viewer.
		AbstractDataViewer viewer = viewerMap.get(datasource.getClass());
		return viewer == null ? defaultViewer : viewer;
	}

	public void registerDataViewer(Class<?> clazz, AbstractDataViewer dataViewer) {
		// A null viewer is ignored, and registering a class again replaces its viewer.
		if (dataViewer == null) {
			return;
		}

		viewerMap.put(clazz, dataViewer);
	}
}
