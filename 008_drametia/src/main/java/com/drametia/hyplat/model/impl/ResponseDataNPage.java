/*
 * Pairs one page of data with page information derived from the request and the total row count.
 * The page information is fixed at construction, while the data can be replaced later through
 * setData.
 */
package com.drametia.hyplat.model.impl;

import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.IResponsePage;

/**
 * 分页查询的结果：本页的数据与按请求和总条数算出的页信息。
 */
public class ResponseDataNPage implements IResponseDataNPage {

	private Object data;

	private final IResponsePage responsePage;

	/**
	 * @param requestPage 请求的页（null 时为第 1 页、每页即总条数）
	 * @param data 本页的数据
	 * @param totalCount 符合条件的总条数
	 */
	public ResponseDataNPage(IRequestPage requestPage, Object data, int totalCount) {
		this.data = data;
		// Without a request the whole result counts as one page: page 1, with a page size equal to
		// totalCount.
		int pageSize = requestPage == null ? totalCount : requestPage.getPageSize();
		int currentPage = requestPage == null ? 1 : requestPage.getCurrentPage();
		this.responsePage = new ResponsePage(currentPage, pageSize, totalCount);
	}

	@Override
	public Object getData() {
		return data;
	}

	/**
	 * 替换本页的数据（如解密后的副本），页信息不变。
	 */
	public void setData(Object data) {
		this.data = data;
	}

	@Override
	public IResponsePage getResponsePage() {
		return responsePage;
	}

	private static class ResponsePage implements IResponsePage {

		private final int currentPage;

		private final int pageSize;

		private final int totalCount;

		ResponsePage(int currentPage, int pageSize, int totalCount) {
			this.currentPage = currentPage;
			this.pageSize = pageSize;
			this.totalCount = totalCount;
		}

		@Override
		public int getCurrentPage() {
			return currentPage;
		}

		@Override
		public int getPageSize() {
			return pageSize;
		}

		@Override
		public int getTotalCount() {
			return totalCount;
		}

		@Override
		public int getTotalPage() {
			// An empty or negative count has no pages; a non-positive page size counts everything
			// as a single page and also avoids dividing by zero.
			if (totalCount <= 0) {
				return 0;
			}
			if (pageSize <= 0) {
				return 1;
			}
			// Rounds up: 45 rows at 20 per page give (45 + 19) / 20 = 3 pages, while 40 rows give
			// 59 / 20 = 2.
			return (totalCount + pageSize - 1) / pageSize;
		}
	}
}
