/*
 * Local query service for quota contents. Normal contents come from QuotaServiceImpl. GJ contents
 * are filtered from the local quota-gjcontent store, keyed by the quota library code passed in as
 * the project UUID.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IContentService;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.GJContentDataModel;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuple;

import java.util.ArrayList;
import java.util.List;

/**
 * 定额组成（主材）查询服务（本地）。
 * <p>
 * 调用方（QuotaContentGenerator、QuotaForger、RestoreSysQuotaAction、StoneAdjustDealer、ServerQuery）都以定额的
 * 定额库代码（quota.getQuotaDef()）作为接口中的“项目UUID”传入，所以按该库代码读 QuotaServiceImpl 写入的定额组成。
 * 固结定额的组成只在服务端的定额库中，本机的 quota-gjcontent 库没有时为空。
 */
public class ContentServiceImpl implements IContentService {

	/** 固结定额的组成（编码为固结定额编码） */
	private static final String GJCONTENT_KIND = "quota-gjcontent";

	/**
	 * @param prjUUID 定额库代码
	 * @return 定额的组成，按顺序号排列；没有时为空列表
	 */
	@Override
	public List<ContentDataModel> queryContents(String prjUUID, String quotaCode) {
		// Delegates to the contents that QuotaServiceImpl keeps for this library code.
		return QuotaServiceImpl.quotaContents(prjUUID, quotaCode);
	}

	/**
	 * @param prjUUID 定额库代码
	 * @return 固结定额的组成；没有时为空列表
	 */
	@Override
	public List<GJContentDataModel> queryGJContents(String prjUUID, String contentCode) {
		List<GJContentDataModel> result = new ArrayList<GJContentDataModel>();
		// Loads the whole GJ store for the library on every call and keeps the entries whose code,
		// the tuple's left part, matches.
		for (Tuple<String, GJContentDataModel> item : LocalLibraryStore
				.<Tuple<String, GJContentDataModel>>load(GJCONTENT_KIND, prjUUID)) {
			// An empty or null code returns an empty list, not every entry. Codes are compared
			// ignoring case, so "ab01" matches "AB01".
			if (!StringUtil.isStringEmptyOrNull(contentCode) && StringUtil.sameStrIgnoreCase(contentCode, item.left())) {
				result.add(item.right());
			}
		}
		return result;
	}
}
