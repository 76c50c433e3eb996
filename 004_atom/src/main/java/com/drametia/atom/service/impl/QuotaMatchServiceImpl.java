/*
 * Answers the automatic quota-assignment matching queries from local library files through
 * LocalLibraryStore. The old, new and 17-version same-name queries all share querySameNameQuotas,
 * which walks the given libraries in order and compares names after stripping whitespace. The
 * keyword tables are read either for one library code or for every .xml file in their folder, and
 * same-name items inside a listing subject are read by listing code. Nothing is cached; every call
 * reads the stored files again.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IQuotaMatchService;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.atom.transfer.listing.model.QuotaMatchModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自动套定额的定额匹配服务（本地）。
 * <p>
 * 完全匹配：在调用方给出的定额库（本地定额库 quota，库键为定额库代码）中找名称（去掉空白）相同的定额；
 * 本地定额库不分新旧版本，新定额、老定额与 17 定额的查询都在调用方给出的库中找。
 * 关键字匹配表（quota-match-key，库键为定额库代码）与科目内同名定额表（quota-match-listing，库键为清单编码）
 * 随服务端提供，本机没有时为空。
 * <p>
 * 接口中的参数名与调用方传入的不一致，本类按调用方的用法命名参数。
 */
public class QuotaMatchServiceImpl implements IQuotaMatchService {

	/** 本地定额库（QuotaDataModel） */
	private static final String KIND_QUOTA = "quota";

	/** 关键字匹配表：key 为以空格分隔的关键字 */
	private static final String KIND_KEY = "quota-match-key";

	/** 科目内同名定额表：key 为定额名称 */
	private static final String KIND_LISTING = "quota-match-listing";

	/**
	 * Old, new and 17 queries all share the same lookup, because the local library has no version
	 * split.
	 */
	@Override
	public List<QuotaMatchModel> queryOldQuotas(List<String> specCodes, String quotaName) {
		return querySameNameQuotas(specCodes, quotaName);
	}

	@Override
	public List<QuotaMatchModel> queryNewQuotas17(List<String> specCodes, String quotaName) {
		return querySameNameQuotas(specCodes, quotaName);
	}

	/**
	 * 名称相同的定额
	 * 
	 * @param specCodes 定额库代码，按优先顺序
	 * @param quotaName 定额名称（已去掉空白）
	 * @return 按定额库顺序、库中顺序，没有时为空列表
	 */
	@Override
	public List<QuotaMatchModel> queryNewQuotas(List<String> specCodes, String quotaName) {
		return querySameNameQuotas(specCodes, quotaName);
	}

	/**
	 * 所有定额库的关键字匹配表
	 */
	@Override
	public List<QuotaMatchModel> queryByKeyMatch() {
		List<QuotaMatchModel> result = new ArrayList<QuotaMatchModel>();
		// The folder is found from the file location of the keyword kind; each .xml file in it is
		// one library's keyword table, and a folder that cannot be listed gives an empty result.
		File[] files = LocalLibraryStore.fileOf(KIND_KEY, null).getParentFile().listFiles(f -> f.getName().endsWith(".xml"));
		if (files == null) {
			return result;
		}
		// Sorting by file name keeps the combined result in a stable order across calls, not in
		// the order the file system lists files.
		Arrays.sort(files);
		for (File file : files) {
			// The library code is the file name minus ".xml", e.g. "A01.xml" gives "A01", which is
			// then loaded through the store again.
			String specCode = file.getName().substring(0, file.getName().length() - ".xml".length());
			result.addAll(LocalLibraryStore.<QuotaMatchModel> load(KIND_KEY, specCode));
		}
		return result;
	}

	@Override
	public List<QuotaMatchModel> queryByKeyMatch17() {
		return queryByKeyMatch();
	}

	/**
	 * 定额库的关键字匹配表
	 * 
	 * @param specCode 定额库代码
	 * @return 没有时为空列表
	 */
	@Override
	public List<QuotaMatchModel> queryByKeyMatch17(String specCode) {
		// A blank code returns a new empty list without touching the store.
		if (StringUtil.isStringEmptyOrNull(specCode)) {
			return new ArrayList<QuotaMatchModel>();
		}
		return LocalLibraryStore.load(KIND_KEY, specCode);
	}

	/**
	 * 清单科目中名称相同的定额
	 * 
	 * @param quotaName 定额名称（已去掉空白）
	 * @param listingCode 清单编码
	 * @return 没有时为 null
	 */
	@Override
	public QuotaMatchModel queryBySameName(String quotaName, String listingCode) {
		if (StringUtil.isStringEmptyOrNull(quotaName) || StringUtil.isStringEmptyOrNull(listingCode)) {
			return null;
		}
		// The first item whose key matches wins; later items with the same name are ignored.
		for (QuotaMatchModel model : LocalLibraryStore.<QuotaMatchModel> load(KIND_LISTING, listingCode)) {
			if (sameName(model.getKey(), quotaName)) {
				return model;
			}
		}
		return null;
	}

	private static List<QuotaMatchModel> querySameNameQuotas(List<String> specCodes, String quotaName) {
		List<QuotaMatchModel> result = new ArrayList<QuotaMatchModel>();
		// No library codes or a blank name gives an empty, never null, list.
		if (CollectionUtil.isEmpty(specCodes) || StringUtil.isStringEmptyOrNull(quotaName)) {
			return result;
		}
		for (String specCode : specCodes) {
			// Blank codes in the list are skipped, and the remaining codes keep their given
			// priority order.
			if (StringUtil.isStringEmptyOrNull(specCode)) {
				continue;
			}
			for (QuotaDataModel quota : LocalLibraryStore.<QuotaDataModel> load(KIND_QUOTA, specCode)) {
				// Quotas without a number are skipped, because the number is what the match result
				// carries.
				if (!StringUtil.isStringEmptyOrNull(quota.getNumber()) && sameName(quota.getName(), quotaName)) {
					result.add(new QuotaMatchModel(specCode, quota.getNumber(), null));
				}
			}
		}
		return result;
	}

	/**
	 * 去掉空白后相同
	 */
	private static boolean sameName(String name, String quotaName) {
		// Whitespace is removed from both sides before comparing, e.g. "砌 砖" and "砌砖" match; a
		// null stored name never matches, and the caller's name is assumed non-null, which the
		// callers above make sure of.
		return name != null && name.replaceAll("\\s", "").equals(quotaName.replaceAll("\\s", ""));
	}
}
