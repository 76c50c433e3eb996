/*
 * Reports the local quota libraries as a single, always-usable user supplementary library. It
 * answers "is this code supported" and "which entries are usable" against that list.
 * getQuotaSpecList builds a new list on every call, and both isSupportSpec and refreshCanUseSpecs
 * read it. Changing what that method returns therefore changes both answers, and no state is kept
 * between calls.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IQuotaSpecialtyService;
import com.drametia.atom.transfer.listing.model.AvailableQuotaSpecialty;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 定额库（专业）服务（本地）。
 * <p>
 * 系统定额库及其是否可用由服务端按用户所购定额库给出，本机不能提供，也不把任何系统定额库标为可用。
 * 本机有的只是用户补充定额库：库代码 User（补充定额、合并定额存入此库，见 SaveCustQuotaDialog、
 * CombinAsCustQuotasDialog），库名“用户补充定额”（换算按此名找库代码，见 SaveAsStdAdjustDialog），总是可用。
 */
public class QuotaSpecialtyServiceImpl implements IQuotaSpecialtyService {

	/** 用户补充定额库的名称 */
	private static final String USER_QUOTA_DB_NAME = "用户补充定额";

	/** 用户补充定额库的代码 */
	private static final String USER_QUOTA_DB_CODE = "User";

	/**
	 * 本机的定额库：只有用户补充定额库
	 */
	@Override
	public List<AvailableQuotaSpecialty> getQuotaSpecList() {
		// A fresh list per call, so callers may add to or edit the result without affecting later
		// calls.
		List<AvailableQuotaSpecialty> result = new ArrayList<AvailableQuotaSpecialty>();
		AvailableQuotaSpecialty user = new AvailableQuotaSpecialty();
		user.setSpec(USER_QUOTA_DB_NAME);
		user.setShortName(USER_QUOTA_DB_CODE);
		user.setCanUse(true);
		result.add(user);
		return result;
	}

	/**
	 * 定额库代码（或其定额编号前缀）是否属于本机可用的定额库
	 */
	@Override
	public boolean isSupportSpec(String quotaCode) {
		// Null or empty codes are never supported, even though the user library always exists.
		if (StringUtil.isStringEmptyOrNull(quotaCode)) {
			return false;
		}
		for (AvailableQuotaSpecialty spec : getQuotaSpecList()) {
			if (!spec.isCanUse()) {
				continue;
			}
			// A code equal to the library code itself, regardless of case, is supported, e.g.
			// "user" for the User library.
			if (StringUtil.sameStrIgnoreCase(quotaCode, spec.getShortName())) {
				return true;
			}
			// The user library never gets a codePrefix, so getCodePrefixs is empty for it and only
			// the code match above can succeed.
			for (String prefix : spec.getCodePrefixs()) {
				// Only the incoming code is trimmed here; the prefixes are already trimmed by
				// getCodePrefixs.
				if (quotaCode.trim().toUpperCase().startsWith(prefix.toUpperCase())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 按本机的定额库重设各定额库是否可用：本机可用的定额库可用，其他的都不可用
	 */
	@Override
	public void refreshCanUseSpecs(List<AvailableQuotaSpecialty> specListAvlbs) {
		if (specListAvlbs == null) {
			return;
		}
		List<AvailableQuotaSpecialty> local = getQuotaSpecList();
		for (AvailableQuotaSpecialty spec : specListAvlbs) {
			boolean canUse = false;
			for (AvailableQuotaSpecialty available : local) {
				// Only the code is compared. For example, an incoming entry with code User becomes
				// usable, and every other entry is marked unusable whatever its name or prefixes.
				if (available.isCanUse() && StringUtil.sameStr(available.getShortName(), spec.getShortName())) {
					canUse = true;
					break;
				}
			}
			// Every entry is overwritten, including entries the caller had already marked usable.
			spec.setCanUse(canUse);
		}
	}
}
