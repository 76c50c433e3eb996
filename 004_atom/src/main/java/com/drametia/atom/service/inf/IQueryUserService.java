package com.drametia.atom.service.inf;

import com.drametia.hyplat.app.util.QueryInfo;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

/**
 * User list queries that each return one page as IResponseDataNPage. queryUserList filters by the
 * QueryInfo conditions, and queryList applies no filter.
 */
public interface IQueryUserService {
    public IResponseDataNPage queryUserList(QueryInfo[] queryInfos, IRequestPage requestPage);
    public IResponseDataNPage queryList(IRequestPage requestPage);
}
