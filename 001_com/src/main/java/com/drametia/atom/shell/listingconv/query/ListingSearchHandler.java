/*
 * A search handler for listings, in which each search mode of AbstractSearchHandler is answered by
 * the matching IListingService query using the inherited key, chapter, field and match-type
 * values. Every call reads the listing database definition from the current project through
 * ProjectHelperManager, so a change of project takes effect on the next search.
 */
package com.drametia.atom.shell.listingconv.query;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IListingService;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.mole.query.AbstractSearchHandler;

public class ListingSearchHandler extends AbstractSearchHandler {
    private IListingService listingService = ServiceFactory
            .createService(IListingService.class);
    
    /**
     * Not cached; it is evaluated again on every query.
     */
    private String getListingDBCode() {
        return ProjectHelperManager.getListingDBDef().getListingDBDef();
    }

    protected IResponseDataNPage quickSearch(IRequestPage page) {
        return listingService.quickQuery(getListingDBCode(), getKey(), page);
    }

    protected IResponseDataNPage searchByChapter(IRequestPage page) {
        return listingService.queryList(getListingDBCode(), getChapterCode(), page);
    }

    /**
     * Returns the listing service's position for a code within a chapter, under the same database
     * definition.
     */
    @Override
    public int searchLocation(String chapterCode, String code) {
        return listingService.queryLocation(getListingDBCode(), chapterCode, code);
    }

    protected IResponseDataNPage searchByAllField(IRequestPage page) {
        return listingService.queryByAllField(getListingDBCode(), getKey(), getMatchType(),
                page);
    }

    protected IResponseDataNPage searchBySingleField(IRequestPage page) {
        return listingService.queryBySingleField(getListingDBCode(), getKey(), getFieldName(),
                getMatchType(), page);
    }

}
