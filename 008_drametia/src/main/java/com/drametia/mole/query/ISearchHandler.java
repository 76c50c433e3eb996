package com.drametia.mole.query;

import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;

/**
 * 分页搜索处理器
 */
public interface ISearchHandler {

	/**
	 * 按当前的搜索条件查询一页数据
	 * 
	 * @param page 请求的页（页码、每页行数）
	 * @return 该页数据及分页信息，无结果时可为null
	 */
	IResponseDataNPage search(IRequestPage page);
}
