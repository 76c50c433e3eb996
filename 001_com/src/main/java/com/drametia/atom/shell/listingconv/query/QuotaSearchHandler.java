/*
 * Search handler that answers each quota search mode by passing the spec string and the inherited
 * criteria (key, chapter code, field name, match type) to IQuotaService. Quick, chapter, all-field
 * and single-field searches then fill prices into the returned page through QuotaForger, but only
 * when the global SHOW_QUOTA_PRICE parameter is true. The service is created once, in the
 * constructor.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.shell.quota.QuotaForger;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.mole.query.AbstractSearchHandler;

import java.util.List;

public class QuotaSearchHandler extends AbstractSearchHandler {
    private IQuotaService quotaService;
    private String spec;

    public QuotaSearchHandler(String spec) {
        this.spec = spec;
        this.quotaService = ServiceFactory.createService(IQuotaService.class);
    }

    protected IResponseDataNPage quickSearch(IRequestPage page) {
        IResponseDataNPage dataNPage = quotaService.quickQuery(spec, getKey(), page);
        fillQuotaPrice(dataNPage);
        return dataNPage;
    }

    protected IResponseDataNPage searchByChapter(IRequestPage page) {
        IResponseDataNPage dataNPage = quotaService.queryList(spec, getChapterCode(), page);
        fillQuotaPrice(dataNPage);

        return dataNPage;
    }

    @SuppressWarnings("unchecked")
    private void fillQuotaPrice(IResponseDataNPage dataNPage) {

        // The parameter defaults to false, so prices stay unfilled unless it is set.
        if (!GlobalParams.getParams().getBoolParam("SHOW_QUOTA_PRICE", false)) {
            return;
        }
        if (dataNPage != null) {
            // The page data is cast unchecked to QuotaDataModel rows; a null page skips price
            // filling altogether.
            List<QuotaDataModel> list = (List<QuotaDataModel>) dataNPage.getData();
            QuotaForger forger = new QuotaForger();

            forger.fillPrice(list);
        }

    }

    @Override
    public int searchLocation(String chapterCode, String code) {
        return quotaService.queryLocation(spec, chapterCode, code);
    }

    protected IResponseDataNPage searchByAllField(IRequestPage page) {

        IResponseDataNPage dataNPage = quotaService.queryByAllField(spec, getKey(), getMatchType(), page);
        fillQuotaPrice(dataNPage);
        return dataNPage;
    }

    protected IResponseDataNPage searchBySingleField(IRequestPage page) {
        IResponseDataNPage dataNPage = quotaService.queryBySingleField(spec, getKey(), getFieldName(), getMatchType(), page);
        fillQuotaPrice(dataNPage);
        return dataNPage;
    }

}
