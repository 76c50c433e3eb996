/*
 * Looks up steel and formwork helper data held in four local libraries. Two are keyed by quota
 * library: the links from a quota number to its steel and formwork codes, and the quotas for each
 * item. Two are single lists shared by all callers: the items themselves and the listing
 * categories. Every method reloads its list and filters it linearly, and nothing is written back.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IGJMBService;
import com.drametia.atom.transfer.gjmb.model.GJMBListingModel;
import com.drametia.atom.transfer.gjmb.model.GJMBModel;
import com.drametia.atom.transfer.gjmb.model.GJMBQuotaGSModel;
import com.drametia.atom.transfer.gjmb.model.GJMBQuotaModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 钢筋、模板（GJMB）助手服务（本地）。
 * <p>
 * 数据存放在本地库中：钢筋、模板项目（gjmb）；按定额库存放的定额所关联的钢筋、模板编码（gjmb-quota-gs）及
 * 钢筋、模板项目对应的定额（gjmb-quota）；清单类别（gjmb-listing）。这些库随服务端提供，本机没有时为空。
 * <p>
 * 接口中的参数名与调用方传入的不一致，本类按调用方的用法命名参数。
 */
public class GJMBServiceImpl implements IGJMBService {

	/** 钢筋、模板项目 */
	private static final String KIND_GJMB = "gjmb";

	/** 定额关联的钢筋、模板编码 */
	private static final String KIND_QUOTA_GS = "gjmb-quota-gs";

	/** 钢筋、模板项目对应的定额 */
	private static final String KIND_QUOTA = "gjmb-quota";

	/** 清单类别 */
	private static final String KIND_LISTING = "gjmb-listing";

	/**
	 * 定额关联的钢筋、模板编码
	 * 
	 * @param quotaCode 定额编号
	 * @param quotaDef 定额库
	 * @return 不关联钢筋、模板的定额为 null
	 */
	@Override
	public GJMBQuotaGSModel getGJMBQuotaGSModel(String quotaCode, String quotaDef) {
		if (StringUtil.isStringEmptyOrNull(quotaCode)) {
			return null;
		}
		// The links are keyed by quotaDef, so the same quota number in another quota library is
		// not found here.
		List<GJMBQuotaGSModel> models = LocalLibraryStore.load(KIND_QUOTA_GS, quotaDef);
		for (GJMBQuotaGSModel model : models) {
			// If a quota number repeats, the first link in library order wins.
			if (StringUtil.sameStr(model.getQuotaNo(), quotaCode)) {
				return model;
			}
		}
		return null;
	}

	/**
	 * 编码在 gjmbNos 中的钢筋、模板项目
	 * 
	 * @return 按库中顺序，没有时为空列表
	 */
	@Override
	public List<GJMBModel> getGJMBModels(List<String> gjmbNos) {
		List<GJMBModel> result = new ArrayList<GJMBModel>();
		// A null or empty code list returns early with an empty list and no load.
		if (CollectionUtil.isEmpty(gjmbNos)) {
			return result;
		}
		// The item list is stored under a null key, one list shared by every quota library.
		for (GJMBModel model : LocalLibraryStore.<GJMBModel> load(KIND_GJMB, null)) {
			// Result order follows the library, not the order of gjmbNos. Each item costs a linear
			// contains over gjmbNos.
			if (gjmbNos.contains(model.getGjmbNo())) {
				result.add(model);
			}
		}
		return result;
	}

	/**
	 * 编码在 gjmbNos 中的钢筋、模板项目在定额库中对应的定额
	 * 
	 * @param gjmbNos 钢筋、模板编码
	 * @param quotaDef 定额库
	 * @return 没有时为空列表
	 */
	@Override
	public List<GJMBQuotaModel> getGJMBGSModels(List<String> gjmbNos, String quotaDef) {
		List<GJMBQuotaModel> result = new ArrayList<GJMBQuotaModel>();
		if (CollectionUtil.isEmpty(gjmbNos)) {
			return result;
		}
		// Only rows stored for quotaDef are searched, so codes with no row in that quota library
		// are left out without notice.
		for (GJMBQuotaModel model : LocalLibraryStore.<GJMBQuotaModel> load(KIND_QUOTA, quotaDef)) {
			if (gjmbNos.contains(model.getGjmbNo())) {
				result.add(model);
			}
		}
		return result;
	}

	/**
	 * 清单的类别
	 * 
	 * @return 没有时为 null
	 */
	@Override
	public GJMBListingModel getGJMBListingModel(String listingCode) {
		if (StringUtil.isStringEmptyOrNull(listingCode)) {
			return null;
		}
		// Goes through getGJMBListingModels, so the whole category list is loaded for each single
		// lookup.
		for (GJMBListingModel model : getGJMBListingModels()) {
			if (StringUtil.sameStr(model.getListingNo(), listingCode)) {
				return model;
			}
		}
		return null;
	}

	/**
	 * Categories are stored under a null key, one list for all callers.
	 */
	@Override
	public List<GJMBListingModel> getGJMBListingModels() {
		return LocalLibraryStore.load(KIND_LISTING, null);
	}
}
