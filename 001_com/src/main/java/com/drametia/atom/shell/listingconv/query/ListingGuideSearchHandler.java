/*
 * A search handler that pages through the quota entries matched to one listing work content under
 * a quota definition code, using IListingQuotaService.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IListingQuotaService;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.mole.query.ISearchHandler;

public class ListingGuideSearchHandler implements ISearchHandler {
    private IListingQuotaService listingQuotaService = ServiceFactory
            .createService(IListingQuotaService.class);

    private String spec;
    private int workContentNo;
    private String listingCode;
    private String lstDef;

    public ListingGuideSearchHandler(String spec) {
        this.spec = spec;
    }

    /**
     * Must be called before search; otherwise null definition and code and work content 0 are
     * sent.
     */
    public void setData(String lstDef, String listingCode, int workContentNo) {
        this.lstDef = lstDef;
        this.listingCode = listingCode;
        this.workContentNo = workContentNo;
    }

    @Override
    public IResponseDataNPage search(IRequestPage page) {
        // Passes the request's current page and page size after the four filter values.
        return listingQuotaService.queryQuotaListing(spec, lstDef, listingCode, workContentNo, page.getCurrentPage(),
                page.getPageSize());
    }

}
