/*
 * Runs listing searches through IListingService against the listing database named by
 * listingDBCode. Each search passes the key, chapter, field or match type held by the parent
 * handler, plus the page request. The service is created once in the constructor. setListingDBCode
 * changes the database used by all later searches.
 */
package com.drametia.atom.shell.listingconv.query.select;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.mole.query.AbstractSearchHandler;

public class SelListingSearchHandler extends AbstractSearchHandler {

	private IListingService listingService;
	private String listingDBCode;

	public SelListingSearchHandler(String listingDBCode) {
		listingService = ServiceFactory.createService(IListingService.class);
		this.listingDBCode = listingDBCode;
	}

	public void setListingDBCode(String listingDBCode) {
		this.listingDBCode = listingDBCode;
	}

	private String getListingDBCode() {
		return listingDBCode;
	}

	protected IResponseDataNPage quickSearch(IRequestPage page) {
		return listingService.quickQuery(getListingDBCode(), getKey(), page);
	}

	protected IResponseDataNPage searchByChapter(IRequestPage page) {
		return listingService.queryList(getListingDBCode(), getChapterCode(), page);
	}

	@Override
	public int searchLocation(String chapterCode, String code) {
		return listingService.queryLocation(getListingDBCode(), chapterCode, code);
	}

	protected IResponseDataNPage searchByAllField(IRequestPage page) {
		return listingService.queryByAllField(getListingDBCode(), getKey(), getMatchType(), page);
	}

	protected IResponseDataNPage searchBySingleField(
			IRequestPage page) {
		return listingService.queryBySingleField(getListingDBCode(), getKey(), getFieldName(),
				getMatchType(), page);
	}

}
