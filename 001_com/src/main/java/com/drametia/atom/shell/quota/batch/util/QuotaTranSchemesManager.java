/*
 * Keeps a process-wide registry of quota-replacement schemes, split into a system map and a user
 * map keyed by scheme name. The single instance scans the system and user scheme folders when it
 * is first requested, building a QuotaTranScheme for each .h2.db file it finds; calling init again
 * rescans into the same maps. A new user scheme is created by copying a template database and
 * saving models into the copy, and deletion closes a scheme before removing its file. The getAll
 * methods wrap the registered schemes into QuotaBacthReplaceScheme entries whose applied flag is
 * derived from the scheme name.
 */
package com.drametia.atom.shell.quota.batch.util;

import com.drametia.atom.shell.quota.batch.model.QuotaBacthReplaceScheme;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuotaTranSchemesManager {
	private static QuotaTranSchemesManager instance;
	/**
	 * Keys are file names minus H2_SUB_FIX. HashMap iteration gives the listed schemes no fixed
	 * order.
	 */
	private Map<String, QuotaTranScheme> sysSchemes = new HashMap<String, QuotaTranScheme>();
	private Map<String, QuotaTranScheme> userSchemes = new HashMap<String, QuotaTranScheme>();
	private static final String TEMPLATE = "template";
	private static final String TEMPLATE_FILE =  "template.h2.db";
	public static final String H2_SUB_FIX = ".h2.db";

	/**
	 * Uses double-checked locking. The constructor loads all schemes, so the first call does
	 * folder I/O and service queries.
	 */
	public static QuotaTranSchemesManager getInstance() {
		if (instance == null) {
			synchronized (QuotaTranSchemesManager.class) {
				if (instance == null) {
					instance = new QuotaTranSchemesManager();
				}
			}
		}
		return instance;
	}

	private QuotaTranSchemesManager() {
		init();
	}

	public void init() {
		initSchemes();
	}

	private void initSchemes() {
		String sysFolderPath = getQuotaFolderPath("系统方案",true);
		readScheme(sysFolderPath, true);
		String userFolderPath = getQuotaFolderPath("用户方案",false);
		readScheme(userFolderPath, false);
	}

	/**
	 * Only files ending with H2_SUB_FIX are loaded. A missing folder is created and left empty, so
	 * nothing is registered from it on that run.
	 */
	private void readScheme(String folderPath, final boolean isSys) {
		File folder = new File(folderPath);
		if(folder.isDirectory()) {
			File[] files = folder.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(H2_SUB_FIX);
				}
			});

			if(CollectionUtil.isEmpty(files)) {
				return;
			}
			for (File file : files) {
				buildScheme(file,isSys);
			}
		} else {
			folder.mkdirs();
		}
	}

	/**
	 * Registers the scheme in the map for its kind; a scheme whose name already exists replaces
	 * the earlier entry.
	 */
	private QuotaTranScheme buildScheme(File file,boolean isSys) {
		if(!file.exists()) {
			return null;
		}
		QuotaTranScheme scheme = new QuotaTranScheme(file,isSys);
		if(isSys) {
			sysSchemes.put(scheme.getName(), scheme);
		} else {
			userSchemes.put(scheme.getName(), scheme);
		}
		return scheme;
	}

	/**
	 * Returns null when no scheme is registered at all, when the name is empty, or when the chosen
	 * map lacks the name.
	 */
	public QuotaTranScheme getSchemeByName(String name, boolean isSys) {
		if(CollectionUtil.isMapEmpty(sysSchemes) && CollectionUtil.isMapEmpty(userSchemes)) {
			return null;
		}
		if(StringUtil.isStringEmptyOrNull(name)) {
			return null;
		}
		if(isSys) {
			return this.sysSchemes.get(name);
		} else {
			return this.userSchemes.get(name);
		}
	}

	/**
	 * Returns early when both maps are empty, and then the file on disk is not touched. Otherwise
	 * the path is rebuilt from the folder and name, and a registered scheme is closed before its
	 * file is deleted.
	 */
	public void deleteScheme(String name,boolean isSys) {
		if(CollectionUtil.isMapEmpty(sysSchemes) && CollectionUtil.isMapEmpty(userSchemes)) {
			return;
		}
		if(StringUtil.isStringEmptyOrNull(name)) {
			return;
		}
		File file = null;
		QuotaTranScheme scheme = null;
		if(isSys) {
			file = new File((new StringBuilder()).append(getQuotaFolderPath("系统方案",true)).append(name).append(H2_SUB_FIX).toString());
			scheme = sysSchemes.remove(name);
		} else {
			file = new File((new StringBuilder()).append(getQuotaFolderPath("用户方案",false)).append(name).append(H2_SUB_FIX).toString());
			scheme = userSchemes.remove(name);
		}
		if(scheme != null) {
			scheme.close();
		}
		if(file.exists()) {
			file.delete();
		}
	}

	public void closeSchemeConnect() {
		QuotaTranScheme.closeAllConnect();
	}

	/**
	 * Both returned paths end with the separator, so callers append a file name directly. Example:
	 * folderName template with isSys true yields the system base folder, then template, then the
	 * separator.
	 */
	private String getQuotaFolderPath(String folderName, boolean isSys) {
		if (isSys) {
			return (new StringBuilder()).append(SystemPathInfo.getQuotaReplaceSchemeFolder()).append(folderName).append(File.separator).toString();
		} else {
			return (new StringBuilder()).append(SystemPathInfo.getUserQuotaReplaceSchemeFolder()).append(folderName).append(File.separator).toString();
		}
	}

	/**
	 * The steps are: check that the template exists, copy it to the user folder as
	 * schmeName.h2.db, register it through buildScheme, then save the models and description. The
	 * scheme stays registered even if the save returns false.
	 */
	public boolean saveUserScheme(String schmeName, List<QuotaReplaceModel> quotaReplaceModels, String desc) {
		File temp = getTemplateFile();
		if(!temp.exists()) {
			return false;
		}
		File userFile = genUserSchemeFile(schmeName);
		if(!FileUtil.copyFile(temp, userFile)) {
			return false;
		}
		QuotaTranScheme scheme = buildScheme(userFile,false);
		if(scheme != null ) {
			scheme.setSchemeDesc(desc);
			return scheme.saveScheme(quotaReplaceModels, desc);
		}
		return false;
	}

	/**
	 * Returns null, not an empty list, when no schemes are registered. System entries come before
	 * user entries.
	 */
	public List<QuotaBacthReplaceScheme> getAllSchemes(String unitProjectType,boolean is17Quota) {
		if(CollectionUtil.isMapEmpty(sysSchemes) && CollectionUtil.isMapEmpty(userSchemes)) {
			return null;
		}
		List<QuotaBacthReplaceScheme> schemeList = new ArrayList<QuotaBacthReplaceScheme>();
		wrapSysSchemes(schemeList,unitProjectType,is17Quota);
		wrapUserSchemes(schemeList);
		return schemeList;
	}

	public List<QuotaBacthReplaceScheme> getAll17Schemes(String unitProjectType) {
		if(CollectionUtil.isMapEmpty(sysSchemes) && CollectionUtil.isMapEmpty(userSchemes)) {
			return null;
		}
		List<QuotaBacthReplaceScheme> schemeList = new ArrayList<QuotaBacthReplaceScheme>();
		wrap17SysSchemes(schemeList,unitProjectType);
		wrapUserSchemes(schemeList);
		return schemeList;
	}

	/**
	 * User schemes are always listed with applied set to false.
	 */
	private void wrapUserSchemes(List<QuotaBacthReplaceScheme> schemeList) {
		Collection<QuotaTranScheme> quotaTranSchemes = userSchemes.values();
		if(CollectionUtil.isEmpty(quotaTranSchemes)) {
			return;
		}
		for (QuotaTranScheme scheme : quotaTranSchemes) {
			QuotaBacthReplaceScheme wrapper = new QuotaBacthReplaceScheme();
			wrapper.setScheme(scheme);
			wrapper.setApplied(false);
			schemeList.add(wrapper);
		}
	}

	private void wrap17SysSchemes(List<QuotaBacthReplaceScheme> schemeList, String unitProjectType) {
		Collection<QuotaTranScheme> quotaTranSchemes = sysSchemes.values();
		if(CollectionUtil.isEmpty(quotaTranSchemes)) {
			return;
		}
		for (QuotaTranScheme quotaTranScheme : quotaTranSchemes) {
			QuotaBacthReplaceScheme scheme = new QuotaBacthReplaceScheme();
			scheme.setScheme(quotaTranScheme);
			// Applied only if the name contains 17 and, when unitProjectType is given, also
			// contains that type. Example: with type B, name A17B is applied, while A17C and AB
			// are not. Every system scheme is listed either way.
			if(!(quotaTranScheme.getName().indexOf("17") < 0 || (!StringUtil.isStringEmptyOrNull(unitProjectType) && quotaTranScheme.getName().indexOf(unitProjectType) < 0))) {
				scheme.setApplied(true);
			} else {
				scheme.setApplied(false);
			}
			schemeList.add(scheme);
		}
	}

	private void wrapSysSchemes(List<QuotaBacthReplaceScheme> schemeList, String unitProjectType,boolean is17Quota) {
		Collection<QuotaTranScheme> quotaTranSchemes = sysSchemes.values();
		if(CollectionUtil.isEmpty(quotaTranSchemes)) {
			return;
		}
		for (QuotaTranScheme quotaTranScheme : quotaTranSchemes) {
			// When is17Quota is false, only names without 17 or starting with it (indexOf 0) are
			// kept. For example, 17A is kept and A17 is skipped.
			if(!(is17Quota ? true : quotaTranScheme.getName().indexOf("17") <= 0)) {
				continue;
			}
			QuotaBacthReplaceScheme scheme = new QuotaBacthReplaceScheme();
			scheme.setScheme(quotaTranScheme);
			// With a project type, applied means the name contains that type; without one, applied
			// means the name lacks the literal 废弃.
			if(!StringUtil.isStringEmptyOrNull(unitProjectType)) {
				if(quotaTranScheme.getName().indexOf(unitProjectType) >= 0) {
					scheme.setApplied(true);
				} else {
					scheme.setApplied(false);
				}
			} else {
				if(quotaTranScheme.getName().indexOf("废弃") < 0) {
					scheme.setApplied(true);
				} else {
					scheme.setApplied(false);
				}
			}
			schemeList.add(scheme);
		}
	}

	/**
	 * The template sits under the system base folder, whatever kind of scheme is created from it.
	 */
	private File getTemplateFile() {
		String templateFolder = getQuotaFolderPath(TEMPLATE,true);
		return new File((new StringBuilder()).append(templateFolder).append(TEMPLATE_FILE).toString());
	}

	private File genUserSchemeFile(String schemeName) {
		String userSchemeFolder = getQuotaFolderPath("用户方案",false);
		return new File((new StringBuilder()).append(userSchemeFolder).append(schemeName).append(H2_SUB_FIX).toString());
	}

}
