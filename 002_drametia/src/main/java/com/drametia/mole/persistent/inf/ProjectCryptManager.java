/*
 * Chooses the cipher, the zip service and its password for a project file from its version string.
 * Old versions get the base cipher and the base zip utility. Other versions are checked against
 * major.minor pairs from 9.7 down to 8.1, and anything unmatched gets a final SM cipher or Zip4J
 * password. Both methods list the same version pairs in the same order.
 */
package com.drametia.mole.persistent.inf;

import com.drametia.mole.persistent.crypt.BaseCrypt;
import com.drametia.mole.persistent.crypt.BaseZipSurveyCommentServiceImpl;
import com.drametia.mole.persistent.crypt.DESCrypt;
import com.drametia.mole.persistent.crypt.SMCrypt;
import com.drametia.mole.persistent.crypt.Zip4JMoleService;
import com.drametia.mole.persistent.crypt.Zip4JSurveyCommentServiceImpl;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.zip.BaseZipUtil;
import com.drametia.support.zip.CompressManager;
import com.drametia.support.zip.ICompressService;

/**
 * 工程加解密压缩管理器
 */
public class ProjectCryptManager {

	public static IProjectCrypt getProjectCrypt(String projectVersion) {
		// Old versions return before any split, so a null or empty version never reaches
		// projectVersion.split.
		if (isOldVer(projectVersion)) {
			return new BaseCrypt();
		} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"9", "7"}, 2)) {
			return new SMCrypt("SM_SECRET_PLACEHOLDER_1", "SM_SECRET_PLACEHOLDER_A");
		} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"9", "6"}, 2)) {
			return new SMCrypt("SM_SECRET_PLACEHOLDER_2", "SM_SECRET_PLACEHOLDER_A");
		} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"9", "5"}, 2)) {
			return new SMCrypt("SM_SECRET_PLACEHOLDER_3", "SM_SECRET_PLACEHOLDER_A");
		} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"9", "3"}, 2)) {
			return new SMCrypt("SM_SECRET_PLACEHOLDER_4", "SM_SECRET_PLACEHOLDER_B");
		} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"9", "0"}, 2)) {
			return new DESCrypt("DES", "DES_SECRET_PLACEHOLDER");
		} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"8", "9"}, 2)) {
			return new SMCrypt("SM_SECRET_PLACEHOLDER_4", "SM_SECRET_PLACEHOLDER_C");
		} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"8", "8"}, 2)) {
			return new DESCrypt();
		} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"8", "1"}, 2)) {
			return new SMCrypt("SM_SECRET_PLACEHOLDER_5", "SM_SECRET_PLACEHOLDER_D");
		} else {
			return new SMCrypt("SM_SECRET_PLACEHOLDER_6", "SM_SECRET_PLACEHOLDER_E");
		}
	}

	public static CompressManager getCompressService(String projectVersion) {
		// The base zip utility and its comment service are built first but used only for old
		// versions. Newer versions replace both with the Zip4J pair before a password is chosen.
		ICompressService compService = new BaseZipUtil();
		compService.setCommentService(new BaseZipSurveyCommentServiceImpl());
		if (isOldVer(projectVersion)) {
			return new CompressManager(compService, "ZIP_PASSWORD_PLACEHOLDER_1");
		} else {
			compService = new Zip4JMoleService();
			compService.setCommentService(new Zip4JSurveyCommentServiceImpl());

			if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"9", "7"}, 2)) {
				return new CompressManager(compService, "ZIP_PASSWORD_PLACEHOLDER_2");
			} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"9", "6"}, 2)) {
				return new CompressManager(compService, "ZIP_PASSWORD_PLACEHOLDER_3");
			} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"9", "5"}, 2)) {
				return new CompressManager(compService, "ZIP_PASSWORD_PLACEHOLDER_4");
			} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"9", "3"}, 2)) {
				return new CompressManager(compService, "ZIP_PASSWORD_PLACEHOLDER_5");
			} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"9", "0"}, 2)) {
				return new CompressManager(compService, "ZIP_PASSWORD_PLACEHOLDER_6");
			} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"8", "9"}, 2)) {
				return new CompressManager(compService, "ZIP_PASSWORD_PLACEHOLDER_7");
			} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"8", "8"}, 2)) {
				return new CompressManager(compService, "ZIP_PASSWORD_PLACEHOLDER_8");
			} else if (CollectionUtil.compareStringArray(projectVersion.split("\\."), new String[]{"8", "1"}, 2)) {
				return new CompressManager(compService, "ZIP_PASSWORD_PLACEHOLDER_9");
			} else {
				// An unmatched newer version gets the Zip4J service but the same password argument
				// as the old-version branch.
				return new CompressManager(compService, "ZIP_PASSWORD_PLACEHOLDER_1");
			}
		}
	}

	/**
	 * A version counts as old unless it has exactly two dot-separated parts and a numeric major
	 * part of at least 7. For example, "6.5" is old because 6 < 7, "9.7" is not old, "9.7.1" is
	 * old because it has three parts, and "x.1" is old because x is not numeric.
	 */
	private static boolean isOldVer(String projectVersion) {
		if (StringUtil.isStringEmptyOrNull(projectVersion)) {
			return true;
		}
		String[] verSplits = projectVersion.split("\\.");
		if (verSplits.length != 2) {
			return true;
		}
		String mainVer = verSplits[0];
		if (NumberUtil.isDouble(mainVer)) {
			if (Integer.valueOf(mainVer) < 7) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
}
