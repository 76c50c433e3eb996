/*
 * Serves quota-replacement schemes whose data lives in local library entries keyed by the scheme
 * key. Reads load one kind for a scheme key and filter it in memory; writes replace the stored
 * list for that key whole, and a store failure thrown as IllegalStateException comes back as
 * false. Deprecated-quota suggestions come from scanning the system scheme folder for scheme files
 * whose names carry the deprecated tag, turning each into a scheme key and reusing
 * findReplaceModel. No connections are held, so the close methods do nothing.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IQuotaReplaceService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.FalleffectReplaceModel;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;
import com.drametia.atom.transfer.listing.model.SectionReplaceModel;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 定额替换方案服务（本地）。
 * <p>
 * 方案由方案键区分（"系统方案/名称"、"用户方案/名称"，见 QuotaTranScheme），方案目录中的 .h2.db 文件只标明方案存在；
 * 方案的数据存放在本地库中，以方案键为库键：定额替换记录（quota-replace）、方案说明（quota-replace-desc）、
 * 章节替换记录（quota-replace-section）、降效选项替换记录（quota-replace-falleffect）。
 * 系统方案的数据随产品数据提供，本机没有时为空方案。
 * <p>
 * 接口中的参数名与调用方传入的不一致，本类按调用方的用法命名参数。
 */
public class QuotaReplaceServiceImpl implements IQuotaReplaceService {

	/** 定额替换记录 */
	private static final String KIND_QUOTA = "quota-replace";

	/** 方案说明 */
	private static final String KIND_DESC = "quota-replace-desc";

	/** 章节替换记录 */
	private static final String KIND_SECTION = "quota-replace-section";

	/** 降效选项替换记录 */
	private static final String KIND_FALLEFFECT = "quota-replace-falleffect";

	/** 系统方案所在的子目录，也是系统方案键的前缀 */
	private static final String SYS_FOLDER = "系统方案";

	/** 方案文件扩展名 */
	private static final String SCHEME_SUFFIX = ".h2.db";

	/** 废弃定额替换方案名称中的标记 */
	private static final String DEPRECATED_TAG = "废弃";

	/**
	 * 方案说明
	 * 
	 * @param dbKey 方案键
	 * @param isSys 是否系统方案（方案键已区分，不再使用）
	 * @return 未保存说明时为 null
	 */
	@Override
	public String getSchemeDesc(String dbKey, boolean isSys) {
		// A description is stored as a list of at most one string, as saveDesc writes it, so the
		// first element is the description.
		List<String> descs = LocalLibraryStore.load(KIND_DESC, dbKey);
		return descs.isEmpty() ? null : descs.get(0);
	}

	/**
	 * 查找方案中某条定额的替换记录
	 * 
	 * @param quotaCode 原定额编号
	 * @param quotaDef 原定额库
	 * @param dbKey 方案键
	 * @param isSys 是否系统方案（方案键已区分，不再使用）
	 * @return 按保存顺序的替换记录，没有时为空列表
	 */
	@Override
	public List<QuotaReplaceModel> findReplaceModel(String quotaCode, String quotaDef, String dbKey, boolean isSys) {
		List<QuotaReplaceModel> result = new ArrayList<QuotaReplaceModel>();
		// A blank quota code or scheme key gives an empty list without reading the store.
		if (StringUtil.isStringEmptyOrNull(quotaCode) || StringUtil.isStringEmptyOrNull(dbKey)) {
			return result;
		}
		List<QuotaReplaceModel> models = LocalLibraryStore.load(KIND_QUOTA, dbKey);
		for (QuotaReplaceModel model : models) {
			// A record must match both the quota number and the library; the match relies on
			// StringUtil.sameStr for both.
			if (StringUtil.sameStr(model.getQno(), quotaCode) && StringUtil.sameStr(model.getSpec(), quotaDef)) {
				result.add(model);
			}
		}
		return result;
	}

	/**
	 * 政策文件废止的定额的建议替换定额：在名称含“废弃”的系统方案（系统方案目录中的方案文件）中查找
	 * 
	 * @param quotaCode 定额编号
	 * @param quotaDef 定额库
	 * @return 没有时为空列表
	 */
	@Override
	public List<QuotaReplaceModel> findDeprecatedlQuotaReplaceModel(String quotaCode, String quotaDef) {
		List<QuotaReplaceModel> result = new ArrayList<QuotaReplaceModel>();
		// The scheme folder string is joined directly with the system subfolder name, and an
		// unreadable or missing folder gives an empty result.
		File[] files = new File(SystemPathInfo.getQuotaReplaceSchemeFolder() + SYS_FOLDER).listFiles();
		if (files == null) {
			return result;
		}
		for (File file : files) {
			String name = file.getName();
			// Only scheme files whose name carries the deprecated tag are searched; other files
			// are ignored.
			if (!name.endsWith(SCHEME_SUFFIX) || !name.contains(DEPRECATED_TAG)) {
				continue;
			}
			// The scheme key is built as the system prefix, a slash and the file name without
			// ".h2.db", e.g. "废弃A.h2.db" gives "系统方案/废弃A".
			String dbKey = SYS_FOLDER + "/" + name.substring(0, name.length() - SCHEME_SUFFIX.length());
			// Results from every deprecated scheme are joined in the order the folder lists its
			// files, without removing duplicates.
			result.addAll(findReplaceModel(quotaCode, quotaDef, dbKey, true));
		}
		return result;
	}

	/**
	 * 方案的降效选项替换记录
	 * 
	 * @param dbKey 方案键
	 * @param isSys 是否系统方案（方案键已区分，不再使用）
	 * @return 没有时为空列表
	 */
	@Override
	public List<FalleffectReplaceModel> findFalleffectReplaceModel(String dbKey, boolean isSys) {
		// The isSys flag is ignored; the key alone selects the data.
		return LocalLibraryStore.load(KIND_FALLEFFECT, dbKey);
	}

	/**
	 * 方案的章节替换记录
	 * 
	 * @param dbKey 方案键
	 * @param isSys 是否系统方案（方案键已区分，不再使用）
	 * @return 没有时为空列表
	 */
	@Override
	public List<SectionReplaceModel> findSectionReplaceModel(String dbKey, boolean isSys) {
		return LocalLibraryStore.load(KIND_SECTION, dbKey);
	}

	/**
	 * 保存方案的全部定额替换记录（取代原有记录）
	 * 
	 * @param dbKey 方案键
	 * @param replaceModels 替换记录
	 * @return 方案键为空、记录为 null 或写不出时为 false
	 */
	@Override
	public boolean saveQuotaReplaceModels(String dbKey, List<QuotaReplaceModel> replaceModels) {
		// A null list is rejected, but an empty list is saved and clears the scheme's records.
		if (StringUtil.isStringEmptyOrNull(dbKey) || replaceModels == null) {
			return false;
		}
		try {
			// Only IllegalStateException from the store becomes false; any other exception reaches
			// the caller.
			LocalLibraryStore.save(KIND_QUOTA, dbKey, replaceModels);
		} catch (IllegalStateException e) {
			return false;
		}
		return true;
	}

	/**
	 * 保存方案说明
	 * 
	 * @param dbKey 方案键
	 * @param desc 说明
	 * @return 方案键为空或写不出时为 false
	 */
	@Override
	public boolean saveDesc(String dbKey, String desc) {
		if (StringUtil.isStringEmptyOrNull(dbKey)) {
			return false;
		}
		// A null description is saved as an empty list, so getSchemeDesc returns null for it
		// afterwards.
		List<String> descs = new ArrayList<String>();
		if (desc != null) {
			descs.add(desc);
		}
		try {
			LocalLibraryStore.save(KIND_DESC, dbKey, descs);
		} catch (IllegalStateException e) {
			return false;
		}
		return true;
	}

	/**
	 * 本地库每次读写后即关闭文件，没有保持的连接
	 */
	@Override
	public void closeAllConnect() {
	}

	/**
	 * 本地库每次读写后即关闭文件，没有保持的连接
	 * 
	 * @param dbKey 方案键
	 */
	@Override
	public void close(String dbKey) {
	}
}
