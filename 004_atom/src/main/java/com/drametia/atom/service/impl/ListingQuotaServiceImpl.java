/*
 * Reads listing guidance rows, keyed by quota library, that tie a work-content entry of a listing
 * item to a quota, and records row links per project. queryQuotaListing first resolves the listing
 * library through ListingServiceImpl.libraryOf, so callers may pass either a project UUID or a
 * library definition. createListingQuota and removeListingQuota each load the project's whole link
 * list, change it and save it back.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IListingQuotaService;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.hyplat.model.impl.RequestPage;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 清单指引（清单项工作内容对应的定额）服务（本地）。
 * <p>
 * 每个定额库的清单指引是本地库 listing-quota 中以定额库名为键的列表：清单库、清单项编码、工作内容序号与定额
 * （QuotaDataModel）。清单指引由服务端维护，本机没有时为空。createListingQuota、removeListingQuota 建立和删除的
 * 关联在 listing-quota-link 库中，以项目UUID为键。
 */
public class ListingQuotaServiceImpl implements IListingQuotaService {

	/** 清单指引库 */
	private static final String KIND = "listing-quota";

	/** 清单项定额关联 */
	private static final String LINK_KIND = "listing-quota-link";

	/**
	 * 清单项一条工作内容对应的一个定额
	 */
	static class ListingQuota {
		/** 清单库定义 */
		String listingDef;
		/**
		 * Compared with equals against the caller's code, so matching is exact and case-sensitive.
		 */
		String listingCode;
		/** 工作内容序号 */
		int workContentNo;
		/**
		 * Rows whose quota is null are skipped by queryQuotaListing rather than returned as null
		 * entries.
		 */
		QuotaDataModel quota;
	}

	/**
	 * 清单项定额关联
	 */
	static class ListingQuotaLink {
		/**
		 * These four fields together identify a link; sameAs compares all of them.
		 */
		String row;
		String lineNum;
		String mEflag;
		int type;

		/**
		 * Strings are compared through sameStr and type through ==, so links equal in all four
		 * values count as the same link.
		 */
		boolean sameAs(String row, String lineNum, String mEflag, int type) {
			return StringUtil.sameStr(this.row, row) && StringUtil.sameStr(this.lineNum, lineNum)
					&& StringUtil.sameStr(this.mEflag, mEflag) && this.type == type;
		}
	}

	/**
	 * 清单项一条工作内容对应的定额（调用方依次传入定额库名、清单库定义、清单项编码、工作内容序号、页码、每页条数）
	 * 
	 * @param quotaDef 定额库名
	 * @param listingDef 清单库定义（项目UUID或清单库定义，同 ListingServiceImpl）
	 * @param listingCode 清单项编码；为空时没有定额
	 * @param workContentNo 工作内容序号
	 * @param currentPage 页码，从 1 开始
	 * @param pageSize 每页条数
	 */
	@Override
	public IResponseDataNPage queryQuotaListing(String quotaDef, String listingDef, String listingCode, int workContentNo,
			int currentPage, int pageSize) {
		List<QuotaDataModel> result = new ArrayList<QuotaDataModel>();
		if (!StringUtil.isStringEmptyOrNull(listingCode)) {
			// Turns whichever form the caller passed into the stored library key, so rows match
			// regardless of that form.
			String listingDB = ListingServiceImpl.libraryOf(listingDef);
			for (ListingQuota listingQuota : LocalLibraryStore.<ListingQuota>load(KIND, quotaDef)) {
				// Library, code and work-content number must all match exactly; a row for another
				// work-content entry of the same item is not returned.
				if (listingDB.equals(listingQuota.listingDef) && listingCode.equals(listingQuota.listingCode)
						&& listingQuota.workContentNo == workContentNo && listingQuota.quota != null) {
					result.add(listingQuota.quota);
				}
			}
		}
		// RequestPage takes pageSize first and then currentPage, the reverse of this method's
		// parameter order.
		return LocalLibraryStore.page(result, new RequestPage(pageSize, currentPage));
	}

	/**
	 * 删除关联；没有该关联时不做什么
	 */
	@Override
	public void removeListingQuota(String prjUUID, String row, String lineNum, String mEflag, int type) {
		List<ListingQuotaLink> links = LocalLibraryStore.load(LINK_KIND, prjUUID);
		// The list is saved only when removeIf removed something, so a missing link causes no
		// write. removeIf drops every equal link, duplicates included.
		if (links.removeIf(link -> link.sameAs(row, lineNum, mEflag, type))) {
			LocalLibraryStore.save(LINK_KIND, prjUUID, links);
		}
	}

	/**
	 * 建立关联；已有同样的关联时不再加
	 */
	@Override
	public void createListingQuota(String prjUUID, String row, String lineNum, String mEflag, int type) {
		List<ListingQuotaLink> links = LocalLibraryStore.load(LINK_KIND, prjUUID);
		// The existence check makes creation idempotent: two calls with the same four values store
		// one link.
		for (ListingQuotaLink link : links) {
			if (link.sameAs(row, lineNum, mEflag, type)) {
				return;
			}
		}
		ListingQuotaLink link = new ListingQuotaLink();
		link.row = row;
		link.lineNum = lineNum;
		link.mEflag = mEflag;
		link.type = type;
		links.add(link);
		LocalLibraryStore.save(LINK_KIND, prjUUID, links);
	}
}
