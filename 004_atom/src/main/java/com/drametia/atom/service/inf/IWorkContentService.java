package com.drametia.atom.service.inf;

import com.drametia.atom.transfer.listing.model.WorkContentDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

import java.util.List;

/**
 * Work content for an order code. Listing links between a listing quota code and contents are made
 * or removed per int dataSource. A content catalogue can be paged, searched by text, saved,
 * removed by int id, or created.
 */
public interface IWorkContentService {
    public List<String> getListingWContents(String orderCode, String lstQuotaCode);

    public void createListingWContent(String orderCode, String lstQuotaCode, int dataSource);
    public void removeListingWContent(String orderCode, String lstQuotaCode, int dataSource);

    public IResponseDataNPage queryWorkContents(String orderCode, IRequestPage requestPage);

    public IResponseDataNPage selectWorkContents(String orderCode, String strWContentText, IRequestPage requestPage);

    public void saveWorkContent(String orderCode, WorkContentDataModel workContentDataModel);
    public void removeWorkContent(String orderCode, int id);
    /**
     * Creation returns an int, while saveWorkContent returns nothing and removal takes an int id.
     */
    public int createWorkContent(String orderCode, WorkContentDataModel workContentDataModel);
}
