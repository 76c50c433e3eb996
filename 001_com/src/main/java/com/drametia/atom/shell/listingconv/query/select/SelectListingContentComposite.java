/*
 * A listing table pane that loads its grid columns from the listing grid scheme, shows
 * ListingDataModel rows through a plain EasyDataViewer, and offers four search fields. Searches go
 * through a SelListingSearchHandler built with the database code last passed to setListingDBCode,
 * and that code stays null until the first call.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.shell.listingconv.query.OptionParams;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.query.AbstractSearchHandler;

import org.eclipse.swt.widgets.Composite;

public class SelectListingContentComposite extends BaseSelectContentComposite {

	/** 清单中心方案 */
	private static final String LISTING_GRID_SCHEME_XML = "controlCompositeListingGridScheme.xml";

	/** 当前显示的清单库号 */
	private String listingDBCode;

	/**
	 * 构造
	 * 
	 * @param parent
	 *            父容器
	 * @param optionParams
	 *            可选参数
	 */
	public SelectListingContentComposite(Composite parent, OptionParams optionParams) {
		super(parent, optionParams, LISTING_GRID_SCHEME_XML);
		registDataViewer(ListingDataModel.class, new EasyDataViewer());
	}

	/**
	 * 设置当前编码规则的清单库号
	 * 
	 * @param listingDBCode
	 */
	public void setListingDBCode(String listingDBCode) {
		this.listingDBCode = listingDBCode;
	}

	@Override
	public AbstractSearchHandler getHandler() {
		// A new handler is built on each call, so a database change takes effect on the next
		// search without rebuilding the table.
		return new SelListingSearchHandler(listingDBCode);
	}

	@Override
	public String[] getSearchFields() {
		return new String[] { "全部", "编号", "名称", "首字母" };
	}
}
