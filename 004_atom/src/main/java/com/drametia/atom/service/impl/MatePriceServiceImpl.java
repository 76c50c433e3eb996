/*
 * Returns the price quotes for one material code as a page. The quotes are loaded from the
 * material-price library, using the trimmed code as the file key.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IMatePriceService;
import com.drametia.atom.transfer.listing.model.MatePriceDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 材料供应商报价查询（本地）。每种材料的报价是本地库 material-price 中以材料编号为键的报价列表（MatePriceDataModel）；
 * 报价由服务端发布，本机没有时为空。
 */
public class MatePriceServiceImpl implements IMatePriceService {

	/** 材料报价库 */
	private static final String KIND = "material-price";

	/**
	 * 材料的报价，分页
	 * 
	 * @param prjUUID 材料编号；为空时没有报价
	 */
	@Override
	public IResponseDataNPage queryMatePrices(String prjUUID, IRequestPage requestPage) {
		List<MatePriceDataModel> prices = new ArrayList<MatePriceDataModel>();
		// A null or blank code skips loading entirely, so the result is an empty page with a total
		// of 0.
		if (!StringUtil.isStringEmptyOrNull(prjUUID)) {
			prices = LocalLibraryStore.load(KIND, prjUUID.trim());
		}
		return LocalLibraryStore.page(prices, requestPage);
	}
}
