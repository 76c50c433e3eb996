/*
 * Cuts one page from a full result list; buildResponseDataNPage wraps a page, the request and a
 * total count into ResponseDataNPage.
 */
package com.drametia.mole.query;

import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.ResponseDataNPage;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页结果构建：从全部查询结果中取出请求的一页，并生成带页信息的分页结果。
 */
public class ResponseDataNPageBuilder {

	private ResponseDataNPageBuilder() {
	}

	/**
	 * 取出请求的一页数据
	 * 
	 * @param datas 全部查询结果
	 * @param requestPage 请求的页（页码从 1 开始）；为 null 时取全部
	 * @return 该页的数据（新列表）；页码超出时为空列表
	 */
	public static <T> List<T> buildResponseData(List<T> datas, IRequestPage requestPage) {
		List<T> result = new ArrayList<T>();
		if (datas == null || datas.isEmpty()) {
			return result;
		}
		// No request, or a page size of 0 or less, returns a copy of everything.
		if (requestPage == null || requestPage.getPageSize() <= 0) {
			result.addAll(datas);
			return result;
		}
		int pageSize = requestPage.getPageSize();
		// A page number below 1 is read as page 1.
		int currentPage = Math.max(requestPage.getCurrentPage(), 1);
		// Computed in long so a large page number times page size cannot overflow int. For
		// example, size 20, page 3 and 45 rows give from 40 and to 45, which is five rows.
		long from = (long) (currentPage - 1) * pageSize;
		if (from >= datas.size()) {
			return result;
		}
		int to = (int) Math.min(from + pageSize, datas.size());
		// Copies the sublist so the result does not depend on datas.
		result.addAll(datas.subList((int) from, to));
		return result;
	}

	/**
	 * 生成分页结果
	 * 
	 * @param requestPage 请求的页
	 * @param datas 该页的数据
	 * @param totalCount 符合条件的总条数
	 */
	public static IResponseDataNPage buildResponseDataNPage(IRequestPage requestPage, List<?> datas, int totalCount) {
		return new ResponseDataNPage(requestPage, datas, totalCount);
	}
}
